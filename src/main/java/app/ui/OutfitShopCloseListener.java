/*
 * Closes the outfit shop whenever the actor this listener is attached to is clicked, by calling
 * the shop's leaveShop.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Leaves the shop on click.
 */
class OutfitShopCloseListener extends ClickListener {
    final OutfitShop owner;

    OutfitShopCloseListener(OutfitShop owner) {
        this.owner = owner;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        // Any completed click leaves the shop; the position is ignored.
        owner.leaveShop();
    }
}
