/*
 * Lets either Enter key submit the character-creation form through the screen's submit(), the same
 * call the submit button's listener makes, after dropping keyboard focus.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class CreateCharacterEnterKeyListener extends InputListener {

    final CreateCharacterScreen screen;

    CreateCharacterEnterKeyListener(CreateCharacterScreen screen) {
        this.screen = screen;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
            // Drops focus and hides the on-screen keyboard before submitting, so the keyboard
            // doesn't stay up over whatever submit shows next.
            screen.stage.setKeyboardFocus(null);
            Gdx.input.setOnscreenKeyboardVisible(false);
            screen.submit();
            return true;
        }
        // Any other key returns false, so this listener leaves it unhandled.
        return false;
    }
}
