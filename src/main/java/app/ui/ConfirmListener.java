package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/**
 * Change handler that calls submit. It is identical in effect to SubmitListener2.
 */
class ConfirmListener extends ChangeListener {

    final CreateCharacterScreen screen;

    ConfirmListener(CreateCharacterScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        screen.submit();
    }
}
