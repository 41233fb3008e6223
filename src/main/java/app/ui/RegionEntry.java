/*
 * Holds one region of a loaded texture together with its x and y drawing offset, fixed at
 * construction.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

class RegionEntry {
    final TextureRegion region;
    final int offsetX, offsetY;
    RegionEntry(TextureRegion region, int offsetX, int offsetY) {
        this.region = region;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
