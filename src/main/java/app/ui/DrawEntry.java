/*
 * Holds one sprite piece queued for drawing: its region, offset, tint layer, slot and a rank taken
 * from its id's position in an order array.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

class DrawEntry {
    TextureRegion region;
    Vector2 offset;
    int layer;
    int order;
    int rank;

    private int findRank(int id, int[] order) {
        for (int i = 0; i < order.length; i++) if (order[i] == id) return i;
        // Unlisted ids rank after every listed one.
        return order.length+1;
    }

    void init(TextureRegion r, Vector2 off, int id, int layer, int slot, int[] order) {
        region = r;
        offset = off;
        this.layer = layer;
        this.order = slot;
        rank = findRank(id, order);
    }
}
