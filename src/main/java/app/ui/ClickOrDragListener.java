/*
 * Runs a click action only when the pointer stayed near its press point. touchDown records the
 * press position and clears the drag flag. touchDragged sets the flag once movement passes the
 * threshold. clicked reads the flag before running the action, so the three callbacks share state
 * for one press at a time.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Tracks press vs drag so a drag does not trigger the click action.
 */
class ClickOrDragListener extends ClickListener {
    final OutfitShop owner;
    final Runnable action;
    private boolean dragged = false;
    private float pressX;
    private float pressY;

    ClickOrDragListener(OutfitShop owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        if (!this.dragged && this.action != null) {
            this.action.run();
        }
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        this.dragged = false;
        // Stage coordinates are used, so the measured distance does not change if the listening
        // actor moves during the gesture.
        this.pressX = event.getStageX();
        this.pressY = event.getStageY();
        return super.touchDown(event, x, y, pointer, button);
    }

    @Override
    public void touchDragged(InputEvent event, float x, float y, int pointer) {
        if (!this.dragged) {
            float dx = Math.abs(event.getStageX() - this.pressX);
            float dy = Math.abs(event.getStageY() - this.pressY);
            // The test is per axis, not a true distance. A press at (100,100) dragged to (105,112)
            // gives dx 5 and dy 12, so the press counts as a drag and the click is ignored.
            if (dx > 10.0f || dy > 10.0f) {
                this.dragged = true;
            }
        }
    }
}
