/*
 * Builds the same payload and centred icon as the plain depot drag source, and also tracks whether
 * a drag is under way. dragStart sets the shared window.dragInProgress flag once a payload exists.
 * dragStop clears the flag whatever the target, including when no target accepted the drop.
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

class TrackingDepotDragSource extends DragAndDrop.Source {
    
    final GameHud window;

    final int slot;

    TrackingDepotDragSource(final GameHud window, final Actor actor, final int slot) {
        
        super(actor);

        this.window = window;

        this.slot = slot;
        
    }

    @Override
    public DragAndDrop.Payload dragStart(InputEvent event, float x, float y,
                                         int pointer)
    {
        if (!window.isDepotVisible()) return null;

        // The slot is 1-based. An empty slot (id 0) or a hidden depot returns null, which cancels
        // the drag and leaves dragInProgress untouched.
        int itemId = window.slotItems[slot - 1];
        if (itemId == 0) return null;

        DragAndDrop.Payload payload = new DragAndDrop.Payload();
        payload.setObject(new DragData(false, slot));

        float slotSize = window.player.getSlotSize();

        TextureRegion itemFrame = null;
        SpriteAnimation anim = Assets.itemLoaderRef.getItem(itemId);
        if (anim != null) itemFrame = anim.getFrameAt(0f);
        // Without an animation frame, the icon falls back to the empty-slot drawable at the full
        // slot size.
        float dragW = (itemFrame != null) ? itemFrame.getRegionWidth()  : slotSize;
        float dragH = (itemFrame != null) ? itemFrame.getRegionHeight() : slotSize;

        Image drawnIcon =
            new Image(
                itemFrame != null
                    ? new TextureRegionDrawable(itemFrame)
                    : window.emptySlotDrawable
            );
        drawnIcon.setScaling(Scaling.none);
        drawnIcon.setSize(dragW, dragH);
        payload.setDragActor(drawnIcon);

        // Example: slotSize 32, a 20 by 20 frame and a grab point at (8, 8) give an offset of (-(8
        // - 6), -(8 - 6)) = (-2, -2).
        window.dragAndDrop.setDragActorPosition(
            -(x - (slotSize - dragW) * 0.5f),
            -(y - (slotSize - dragH) * 0.5f)
        );
        // The flag is set only after a payload exists, so each time it is set a dragStop follows
        // to clear it.
        window.dragInProgress = true;
        return payload;
    }

    @Override
    public void dragStop(InputEvent event, float x, float y, int pointer,
                         DragAndDrop.Payload payload, DragAndDrop.Target target)
    {
        window.dragInProgress = false;
    }
    
}
