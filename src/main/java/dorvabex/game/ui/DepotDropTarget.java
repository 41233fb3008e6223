/*
 * Accepts a drop onto a HUD item slot of an item dragged out of the depot, and asks the server to
 * move it there. drag allows the drop only when the depot is shown, this slot is empty in
 * slotItems, and the source depot slot is in range, unlocked and holds an item. drop then sends
 * the source depot slot and this 1-based slot through window.net.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;

class DepotDropTarget extends DragAndDrop.Target {
    
    final GameHud window;
    
    final int slot;
    
    DepotDropTarget(final GameHud window, final Actor actor, final int slot) {
        
        super(actor);

        this.window = window;
        
        this.slot = slot;
        
    }

    @Override
    public boolean drag(DragAndDrop.Source source, DragAndDrop.Payload payload,
                        float x, float y, int pointer)
    {
        // Verificar se o depósito está visível
        boolean depotVisible = window.isDepotVisible();
        if (!depotVisible) return false;
        
        // Verificar se o slot visual está vazio
        boolean slotEmpty = (window.slotItems[slot - 1] == 0);
        
        // Verificar o payload
        if (payload == null) return false;
        
        Object obj = payload.getObject();
        Integer srcSlot = null;
        
        // The payload may carry either a bare Integer depot slot or a DragData. A DragData that
        // did not come from the depot is refused.
        if (obj instanceof Integer) {
            srcSlot = (Integer) obj;
        } else if (obj instanceof DragData) {
            DragData dg = (DragData) obj;
            if (!dg.fromDepot) return false;
            srcSlot = dg.slot;
        }
        
        // Verificar o slot do depósito
        boolean depotSrcValid = (srcSlot != null)
                                && srcSlot >= 1
                                && srcSlot <= window.depotSlots.length
                                && !window.depotLocked[srcSlot - 1]
                                && window.depotItems[srcSlot - 1] != 0;
        
        // Depot slots are 1-based here, so srcSlot 1 checks depotLocked[0] and depotItems[0]. Any
        // other payload type leaves srcSlot null, which makes the result false.
        return slotEmpty && depotSrcValid;
    }

    @Override
    public void drop(DragAndDrop.Source source, DragAndDrop.Payload payload,
                     float x, float y, int pointer)
    {
        if (payload == null) return;
        Object obj = payload.getObject();

        int srcDepotSlot;
        if (obj instanceof Integer) {
            srcDepotSlot = (Integer) obj;
        } else if (obj instanceof DragData) {
            srcDepotSlot = ((DragData) obj).slot;
        } else {
            return;
        }

        // A failed send is only logged, and drop itself changes no local slot or depot arrays.
        try {
            window.net.sendTakeDepotItem(srcDepotSlot, slot);
        } catch (Exception e) {
            Gdx.app.error("Depot/DnD", "RequestTakeDepotItem falhou", e);
        }
    }
    
}
