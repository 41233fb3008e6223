/*
 * Holder with final fields that pairs an atlas region with its integer draw offset; built by
 * IconLoader.parseTextures.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

class IconFrame {
    final TextureRegion region;
    final int offsetX;
    final int offsetY;

    IconFrame(TextureRegion region, int offsetX, int offsetY) {
        this.region = region;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
