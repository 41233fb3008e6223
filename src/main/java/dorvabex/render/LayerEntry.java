/*
 * One sprite part: region, offset, the kind that sets its draw position, its color slot and its
 * source layer.
 */
package dorvabex.render;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

// One sprite part with its draw order keys and color slot
class LayerEntry {
    final TextureRegion region;
    final Vector2 offset;
    final int kind;
    final int colorSlot;
    final int layer;

    LayerEntry(TextureRegion region, Vector2 offset, int kind, int colorSlot, int layer) {
        this.region = region;
        this.offset = offset;
        this.kind = kind;
        this.colorSlot = colorSlot;
        this.layer = layer;
    }

    /**
     * Index of kind in order; unlisted kinds get order.length + 1, so they sort after every listed
     * kind.
     */
    int rankIn(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == kind) return i;
        }
        return order.length + 1;
    }
}
