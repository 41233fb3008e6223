/*
 * Click listener for a TextButton that runs an action and then forces the button back to
 * unchecked.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Runs the action on click, then unchecks the button.
 */
class RunAndUncheckListener extends ClickListener {
    final OutfitShop owner;
    final Runnable action;
    final TextButton button;

    RunAndUncheckListener(OutfitShop owner, Runnable action, TextButton button) {
        this.owner = owner;
        this.action = action;
        this.button = button;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        if (this.action != null) {
            this.action.run();
        }
        // The uncheck runs even when the action is null, so the button is left unchecked after
        // every click.
        this.button.setChecked(false);
    }
}
