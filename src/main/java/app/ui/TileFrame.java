package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** Um quadro de animação carregado de um pack: recorte da textura + offset na célula. */
class TileFrame {
    /**
     * Already inset 0.1 texel per edge; the offsets are pixels relative to the cell.
     */
    final TextureRegion region;
    final int offsetX, offsetY;

    TileFrame(TextureRegion region, int offsetX, int offsetY) {
        this.region = region;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
