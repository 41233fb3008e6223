/*
 * Click listener that runs a supplied Runnable for a popup entry, without dismissing or otherwise
 * touching the popup itself.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Runs the given action on click.
 */
class MenuRunOnClick extends ClickListener {
    final DialogPopup owner;
    final Runnable action;

    MenuRunOnClick(DialogPopup owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        // A null action makes the click a no-op rather than throwing.
        if (this.action != null) {
            this.action.run();
        }
    }
}
