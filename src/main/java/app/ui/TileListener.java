package app.ui;

/**
 * Receives rectangle changes and slot placements as integer coordinates.
 */
public interface TileListener {
    void onRectChanged(int x, int y, int width, int height);

    void onSlotPlaced(int slot, int x, int y);
}
