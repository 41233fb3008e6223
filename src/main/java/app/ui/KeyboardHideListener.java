/*
 * Clears keyboard focus and hides the on-screen keyboard on any click. PasswordScreen attaches it
 * to the full-screen backdrop behind the dialog.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Hide keyboard when backdrop is clicked */
class KeyboardHideListener extends ClickListener {
    final PasswordScreen screen;

    KeyboardHideListener(PasswordScreen screen) {
        this.screen = screen;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        screen.stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
    }
}
