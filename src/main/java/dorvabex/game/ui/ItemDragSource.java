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

/**
 * Erlaubt das Drag-and-Drop-Ziehen eines Items aus dem Depot
 */
class ItemDragSource extends DragAndDrop.Source {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;
    
    /** Slot-Index im Depot */
    final int slot;
    
    /** Position, die in die Drag-Daten übernommen wird */
    final int position;

    /** Erstellt neue Item-Drag-Source */
    ItemDragSource(GameHud gameUi, Actor source, int slot, int position) {
        super(source);
        this.gameUi = gameUi;
        this.slot = slot;
        this.position = position;
    }

    /**
     * Returning null makes DragAndDrop cancel the drag. Nothing is dragged while the depot is
     * hidden or the slot is flagged in marketSlots.
     */
    @Override
    public DragAndDrop.Payload dragStart(InputEvent event, float screenX, float screenY, int pointer) {
        // Ziehen verhindern, wenn Depot nicht offen ist oder der Slot markiert ist
        if(!gameUi.isDepotVisible() || (gameUi.marketSlots != null && gameUi.marketSlots[slot])) {
            return null;
        }
        
        // Sicherstellen, dass Slot ein Item hat
        int itemIndex = (gameUi.depotItems != null) ? gameUi.depotItems[slot] : 0;
        // Item index 0 marks an empty slot, so an empty slot or a null depotItems array starts no
        // drag.
        if(itemIndex == 0) {
            return null;
        }

        // Drag-Payload erstellen
        DragAndDrop.Payload payload = new DragAndDrop.Payload();
        // The payload carries position, not slot, and always sets fromDepot to true.
        payload.setObject(new DragData(true, position));

        // Drag-Actor-Icon erstellen
        float size = gameUi.player.getIconSize();
        // If no animation frame exists, the icon falls back to the empty-slot drawable at the
        // player's icon size.
        SpriteAnimation anim = Assets.itemLoaderRef.getItem(itemIndex);
        TextureRegion frame = (anim != null) ? anim.getFrameAt(0f) : null;
        
        // Größe des Drag-Icons berechnen
        float w = (frame != null) ? frame.getRegionWidth() : size;
        float h = (frame != null) ? frame.getRegionHeight() : size;
        Image dragIcon = new Image((frame != null) ? new TextureRegionDrawable(frame) : gameUi.emptySlotDrawable);
        dragIcon.setScaling(Scaling.none);
        dragIcon.setSize(w, h);

        // Drag-Actor und Position setzen
        payload.setDragActor(dragIcon);
        // Offsets centre the icon in a size-wide cell relative to the grabbed point. With size 32
        // and a 24-pixel frame, each axis shifts by 4.
        gameUi.dragAndDrop.setDragActorPosition(
            -(screenX - (size - w) * 0.5f), 
            -(screenY - (size - h) * 0.5f)
        );

        return payload;
    }
}
