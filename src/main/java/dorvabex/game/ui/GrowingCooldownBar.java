/*
 * Draws a thin bar along the bottom of a slot button whose colored part grows from empty to full
 * over duration seconds. Each act call advances elapsed. Once elapsed reaches duration, the bar
 * removes itself, re-enables that slot's button and clears the slot's entry in slotCooldowns.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;

/**
 * Wächst mit der Zeit und zeigt einen Cooldown an
 */
class GrowingCooldownBar extends Actor {
    final GameHud gameUi;
    float elapsed = 0f;
    final int index;
    final Color backColor = new Color(0.5f, 0.5f, 0.5f, 1f);  // Grauer Hintergrund
    final Color color;
    final float duration;
    float barHeight;

    /** Erstellt neuen wachsenden Cooldown-Balken */
    public GrowingCooldownBar(GameHud gameUi, int index, Color color, float duration) {
        this.gameUi = gameUi;
        this.index = index;
        this.color = color;
        this.duration = duration;
        ImageButton button = gameUi.slotButtons[index];
        // The bar height is 8% of the button height, capped at 6 pixels: a 50-pixel button gives 4
        // and a 100-pixel button gives 6. The width and position leave a 2-pixel margin on each
        // side.
        barHeight = Math.min(6f, button.getHeight() * 0.08f);
        setSize(button.getWidth() - 4f, barHeight);
        setPosition(2f, 2f);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Clamping elapsed to duration keeps the fill fraction at no more than 1, even when a
        // frame's delta overshoots.
        elapsed = Math.min(elapsed + delta, duration);
        
        if(elapsed >= duration) {
            this.remove();
            gameUi.slotButtons[index].setDisabled(false);
            gameUi.slotCooldowns[index] = null;
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        float x = getX();
        float y = getY();
        float w = getWidth();
        float h = getHeight();

        // Schwarzer Rahmen
        batch.setColor(Color.BLACK);
        batch.draw(gameUi.whitePixel, x - 1, y - 1, w + 2, 1);
        batch.draw(gameUi.whitePixel, x - 1, y + h, w + 2, 1);
        batch.draw(gameUi.whitePixel, x - 1, y, 1, h);
        batch.draw(gameUi.whitePixel, x + w, y, 1, h);

        // Grauer Hintergrund
        batch.setColor(backColor.r, backColor.g, backColor.b, backColor.a * parentAlpha);
        batch.draw(gameUi.whitePixel, x, y, w, h);

        // Wachsender Anteil
        float t = elapsed / duration;
        // t runs from 0 to 1, so with duration 2 and elapsed 0.5 the fill covers a quarter of the
        // width.
        batch.setColor(color.r, color.g, color.b, parentAlpha);
        batch.draw(gameUi.whitePixel, x, y, w * t, h);

        batch.setColor(Color.WHITE);
    }
}
