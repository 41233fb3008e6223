package dorvabex.game.ui;

/**
 * Hält Daten für Drag-and-Drop-Vorgänge im Depot
 */
class DragData {
    
    /** Ob das Item aus dem Depot stammt (true) oder nicht */
    final boolean fromDepot;
    
    /** Slot-Position im Depot */
    final int slot;

    /** Erstellt Drag-Daten für einen Slot */
    DragData(boolean fromDepot, int slot) {
        // slot receives whatever position the caller passes; ItemDragSource passes its position,
        // not its depot slot.
        this.fromDepot = fromDepot;
        this.slot = slot;
    }
}
