/*
 * Click handler for a text field area of the create-character screen: it gives the field keyboard
 * focus, shows the on-screen keyboard and moves the cursor after the last character.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class FieldClickListener extends ClickListener {

    final CreateCharacterScreen screen;
    final TextField field;

    FieldClickListener(CreateCharacterScreen screen, TextField field) {
        this.screen = screen;
        this.field = field;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        // Clicks on an ImageButton or a direct child of one, such as its image, are left to that
        // button.
        if (event.getTarget() instanceof ImageButton
                || event.getTarget().getParent() instanceof ImageButton) {
            return;
        }
        screen.stage.setKeyboardFocus(field);
        Gdx.input.setOnscreenKeyboardVisible(true);
        field.setCursorPosition(field.getText().length());
    }
}
