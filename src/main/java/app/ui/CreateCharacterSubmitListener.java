/*
 * Connects a change event, such as a button click, to the screen's submit(); unlike the Enter key
 * listener it does no focus or keyboard handling of its own.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/**
 * Change handler that submits the character form. It has the same effect as ConfirmListener.
 */
class CreateCharacterSubmitListener extends ChangeListener {

    final CreateCharacterScreen screen;

    CreateCharacterSubmitListener(CreateCharacterScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        screen.submit();
    }
}
