/*
 * Input listener that claims every touch-down on the popup.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Marks every touch-down on the popup handled.
 */
class MenuTouchConsumer extends InputListener {
    final DialogPopup owner;

    MenuTouchConsumer(DialogPopup owner) {
        this.owner = owner;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // Returning true marks the event handled, and scene2d then routes that pointer's later
        // drag and up events to this listener.
        return true;
    }
}
