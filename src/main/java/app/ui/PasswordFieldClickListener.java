/*
 * Makes a click anywhere on the field's wrapper act like a click on the field: the field takes
 * keyboard focus, the on-screen keyboard opens and the cursor moves to the end.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Focus input field when clicking anywhere in the field wrapper */
class PasswordFieldClickListener extends ClickListener {
    final PasswordScreen screen;
    final TextField field;

    PasswordFieldClickListener(PasswordScreen screen, TextField field) {
        this.screen = screen;
        this.field = field;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        // A click on an image button, or on an actor whose parent is one, does nothing here, so
        // such a click changes neither focus nor the keyboard.
        if (event.getTarget() instanceof ImageButton ||
            event.getTarget().getParent() instanceof ImageButton) {
            return;
        }
        screen.stage.setKeyboardFocus(field);
        Gdx.input.setOnscreenKeyboardVisible(true);
        // With text "abc" the cursor goes to 3, so typing appends.
        field.setCursorPosition(field.getText().length());
    }
}
