/*
 * Input listener that claims every touch-down on an OutfitShop actor it is attached to.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Touch consumer.
 */
class TouchConsumer extends InputListener {
    final OutfitShop owner;

    TouchConsumer(OutfitShop owner) {
        this.owner = owner;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // Returning true marks the event handled and keeps later events for that pointer here.
        return true;
    }
}
