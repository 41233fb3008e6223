/*
 * Holds one atlas sub-image plus the pixel offset read with it from the pack XML.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

class FrameRegion {
    final TextureRegion region;
    final int offsetX, offsetY;
    FrameRegion(TextureRegion r, int ox, int oy) { this.region=r; this.offsetX=ox; this.offsetY=oy; }
}
