package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** A texture region together with its x/y offset. */
class Frame {
  final TextureRegion region;
  final int offsetX;
  final int offsetY;

  /**
   * Offsets are whole numbers; the region reference is stored as given.
   */
  Frame(TextureRegion region, int offsetX, int offsetY) {
    this.region = region;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }
}
