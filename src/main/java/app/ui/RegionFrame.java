package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Agrupa uma região de textura com o seu deslocamento.
 */
class RegionFrame {

   /**
    * This region is shared by every animation that uses the frame. loadAll copies it before
    * flipping.
    */
   final TextureRegion region;
   /**
    * Origin from the "o" attribute, in pixels.
    */
   final int offsetX;
   final int offsetY;

   /**
    * Cria uma região de textura associada ao seu deslocamento.
    */
   RegionFrame(TextureRegion region, int offsetX, int offsetY) {
      this.region = region;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
   }
}
