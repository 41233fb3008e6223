/*
 * Click listener that asks its DialogPopup to dismiss itself through notifyDismissed on every
 * click of the actor it is attached to.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Dismisses the popup on click.
 */
class MenuClickListener extends ClickListener {
    final DialogPopup owner;

    MenuClickListener(DialogPopup owner) {
        this.owner = owner;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        this.owner.notifyDismissed();
    }
}
