/*
 * Lets the player drag an item out of a HUD item slot while the depot is open. dragStart reads the
 * item id from window.slotItems and wraps the slot in a DragData marked as not from the depot. It
 * builds the drag icon from the item's first animation frame, or from the empty-slot drawable when
 * there is none, and centres it on the slot through the shared dragAndDrop.
 */
package dorvabex.game.ui;

import app.ui.Assets;
import app.ui.SpriteAnimation;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;

class DepotDragSource extends DragAndDrop.Source {
    
    final GameHud window;

    final int slot;
    
    DepotDragSource(final GameHud window, final Actor actor, final int slot) {
        
        super(actor);

        this.window = window;

        this.slot = slot;
        
    }

    @Override
    public DragAndDrop.Payload dragStart(InputEvent event, float x, float y,
                                         int pointer)
    {
        if (!window.isDepotVisible()) return null;

        // The slot is 1-based, so slot 1 reads slotItems[0]. An id of 0 marks an empty slot, and
        // returning null cancels the drag.
        int itemId = window.slotItems[slot - 1];
        if (itemId == 0) return null;

        DragAndDrop.Payload payload = new DragAndDrop.Payload();
        payload.setObject(new DragData(false, slot));

        float slotSize = window.player.getSlotSize();

        TextureRegion frame = null;
        SpriteAnimation anim = Assets.itemLoaderRef.getItem(itemId);
        if (anim != null) frame = anim.getFrameAt(0f);
        float dragW = (frame != null) ? frame.getRegionWidth()  : slotSize;
        float dragH = (frame != null) ? frame.getRegionHeight() : slotSize;

        Image drawnIcon =
            new Image(
                frame != null
                    ? new TextureRegionDrawable(frame)
                    : window.emptySlotDrawable
            );
        drawnIcon.setScaling(Scaling.none);
        drawnIcon.setSize(dragW, dragH);
        payload.setDragActor(drawnIcon);

        // The offset centres the icon in the slot under the grab point rather than pinning its
        // corner to the pointer.
        window.dragAndDrop.setDragActorPosition(
            -(x - (slotSize - dragW) * 0.5f),
            -(y - (slotSize - dragH) * 0.5f)
        );
        return payload;
    }
    
}
