/*
 * Holds one queued floating label or icon: its start time for aging, its anchor point, its width
 * measured at scale 1 (0 for icons) and the icon region, or null for text.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

class FloatingText {

    final String text;
    final int colorCode;
    final float startTime;
    final float x, y; // Posição inicial do texto
    final float width; // Largura da string
    final TextureRegion icon;

    FloatingText(String text, int colorCode, float startTime, float x, float y, float width, TextureRegion icon) {
        this.icon = icon;
        this.text = text;
        this.colorCode = colorCode;
        this.startTime = startTime;
        this.x = x;
        this.y = y;
        this.width = width;
    }
}
