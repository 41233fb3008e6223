/*
 * Submits the password when Enter or the numpad Enter key goes down on the field, after first
 * dropping keyboard focus and hiding the on-screen keyboard.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/** Handle Enter key to submit password */
class EnterKeyListener extends InputListener {
    final PasswordScreen screen;

    EnterKeyListener(PasswordScreen screen) {
        this.screen = screen;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
            screen.stage.setKeyboardFocus(null);
            Gdx.input.setOnscreenKeyboardVisible(false);
            screen.submitPassword();
            // True marks the key as handled. Other keys return false so they still reach the field
            // itself.
            return true;
        }
        return false;
    }
}
