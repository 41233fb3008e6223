package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

class DrawEntry {
    TextureRegion region;
    Vector2 offset;
    int layer;
    int order;
    int rank;

    /**
     * Ids missing from the order get rank length + 1, so they sort after every listed id.
     */
    private int findRank(int l, int[] o) {
        for (int i = 0; i < o.length; i++) if (o[i] == l) return i;
        return o.length+1;
    }

    void init(TextureRegion r, Vector2 off, int l, int pos, int k, int[] order) {
        region = r;
        offset = off;
        layer = pos;
        this.order = k;
        rank = findRank(l, order);
    }
}
