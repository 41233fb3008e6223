/*
 * Click listener that runs a supplied Runnable for an OutfitShop control whenever the actor is
 * clicked.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Run on click.
 */
class RunOnClick extends ClickListener {
    final OutfitShop owner;
    final Runnable action;

    RunOnClick(OutfitShop owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        // A null action turns the click into a no-op instead of a NullPointerException.
        if (this.action != null) {
            this.action.run();
        }
    }
}
