/*
 * Records the tile ids stacked at one cell, given by column, row and layer, in four ordered slots:
 * one primary id and three lists. Adding an id fills the primary slot first and then appends to
 * the third list. getAllTileIds flattens the slots in order, while getTileIdAt reads one slot and
 * takes the most recent id from a list. The value -1 marks an empty slot.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public class TileSlots {
    public boolean debugEnabled = false;
    private int column, row, layer;
    private int primaryTileId;
    private List<Integer> secondaryIds;
    private List<Integer> tertiaryIds;
    private List<Integer> quaternaryIds;
    private int flags;
    private Marker attachment;
    private String label;
    private String comment;

    public TileSlots(int column, int row, int layer) {
        this.column = column;
        this.row = row;
        this.layer = layer;
        // -1 means no primary tile, so getAllTileIds skips it.
        this.primaryTileId = -1;
        this.secondaryIds = new ArrayList<>();
        this.tertiaryIds = new ArrayList<>();
        this.quaternaryIds = new ArrayList<>();
        this.flags = 0;
        this.attachment = null;
        this.label = null;
        this.comment = null;
    }

    public List<Integer> getAllTileIds() {
        List<Integer> all = new ArrayList<>();
        if (primaryTileId != -1) all.add(primaryTileId);
        all.addAll(secondaryIds);
        all.addAll(tertiaryIds);
        all.addAll(quaternaryIds);
        return all;
    }

    public void addTileId(int id) {
        if (debugEnabled) {
            // Index 2 of the stack trace is normally the caller of addTileId, since 0 is
            // getStackTrace and 1 is this method.
            System.out.println("[CHANGE-MUT] addTileId(" + id + ") from " +
                Thread.currentThread().getStackTrace()[2].getMethodName());
        }
        // Example: adding 5 and then 9 to a fresh cell sets the primary to 5 and the third list to
        // [9].
        if (primaryTileId == -1) primaryTileId = id;

        else tertiaryIds.add(id);
    }

    public void addTileId(short id) {
        if (primaryTileId == -1) primaryTileId = id;

        else tertiaryIds.add((int) id);
    }

    public int getTileIdAt(int index) {
        switch (index) {
            case 0: return primaryTileId;
            // Returns the last-added id, so a list [4, 7] gives 7.
            case 1: return secondaryIds.isEmpty() ? -1 : secondaryIds.get(secondaryIds.size() - 1);
            case 2: return tertiaryIds.isEmpty() ? -1 : tertiaryIds.get(tertiaryIds.size() - 1);
            case 3: return quaternaryIds.isEmpty() ? -1 : quaternaryIds.get(quaternaryIds.size() - 1);
            default: return -1;
        }
    }
}
