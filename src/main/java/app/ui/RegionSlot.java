/*
 * Holds one frame's texture region and its pixel offset, already scaled to the found image file.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

class RegionSlot {
    final TextureRegion region;
    final int offsetX, offsetY;

    RegionSlot(TextureRegion region, int ox, int oy) {
        this.region = region; this.offsetX = ox; this.offsetY = oy;
    }
}
