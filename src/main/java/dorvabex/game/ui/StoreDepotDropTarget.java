/*
 * Accepts a drop onto a depot slot of an item dragged from the inventory, and asks the server to
 * store it there. drag allows the drop only while the depot is shown and the payload is a DragData
 * not from the depot. The 0-based depot slot must also be unlocked and empty. drop then sends the
 * dragged inventory slot and targetSlot through window.net.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;

class StoreDepotDropTarget extends DragAndDrop.Target {

    final GameHud window;
    
    final int slot;       // índice (0-based) do slot nos arrays do depósito
    final int targetSlot; // slot de destino enviado ao servidor
    
    StoreDepotDropTarget(final GameHud window, final Actor actor, 
                         final int slot, final int targetSlot) {
        
        super(actor);

        this.window = window;
        
        this.slot = slot;
        this.targetSlot = targetSlot;
        
    }

    @Override
    public boolean drag(DragAndDrop.Source source, DragAndDrop.Payload payload,
                        float x, float y, int pointer)
    {
        if (!window.isDepotVisible()) return false;
        if (payload == null) return false;
        if (!(payload.getObject() instanceof DragData)) return false;
        DragData dg = (DragData) payload.getObject();
        if (dg.fromDepot) return false; // só aceita itens do inventário

        // O slot de destino deve estar desbloqueado e vazio
        boolean dstEmpty   = (window.depotLocked == null || !window.depotLocked[slot])
                             && (window.depotItems != null && window.depotItems[slot] == 0);

        // A null depotLocked counts as unlocked, but a null depotItems refuses the drop.
        return dstEmpty;
    }

    @Override
    public void drop(DragAndDrop.Source source, DragAndDrop.Payload payload,
                     float x, float y, int pointer)
    {
        // The cast is unchecked because drop is reached only after drag has accepted a DragData
        // payload. Send failures are only logged.
        DragData dg = (DragData) payload.getObject();
        try {
            window.net.sendStoreDepotItem(dg.slot, targetSlot);
        } catch (Exception e) {
            Gdx.app.error("Depot/DnD", "RequestStoreDepotItem falhou", e);
        }
    }
    
}
