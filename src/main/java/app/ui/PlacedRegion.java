/*
 * Immutable record of one drawable outfit part; every field is final and set only by the
 * constructor.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * One part of an outfit frame: its region, draw offset, layer (the ap "p" value), transform flags
 * and the "mo" order.
 */
class PlacedRegion {
    final TextureRegion region;
    final int x, y;
    final int layer;
    final String flags;
    /**
     * order is kept apart from layer, so two parts may share a layer and still differ in order.
     */
    final int order;

    PlacedRegion(TextureRegion region, int x, int y, int layer, String flags, int order) {
        this.region = region;
        this.x = x;
        this.y = y;
        this.layer = layer;
        this.flags = flags;
        this.order = order;
    }
}
