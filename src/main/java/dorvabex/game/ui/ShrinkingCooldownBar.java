/*
 * Draws a thin cooldown bar on a slot button whose colored part starts full and shrinks to nothing
 * over duration seconds. Each act call advances elapsed. When elapsed reaches duration, the bar
 * removes itself from its parent, re-enables the slot button and clears the slot's entry in
 * slotCooldowns.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;

/**
 * Cooldown-Balken, dessen Füllung mit der Zeit schrumpft
 */
class ShrinkingCooldownBar extends Actor {
    final GameHud gameUi;
    float elapsed = 0f;
    final int index;
    final Color backColor = new Color(0.5f, 0.5f, 0.5f, 1f);  // Grauer Hintergrund
    final Color color;
    final float duration;
    float barHeight;

    /** Erstellt neuen schrumpfenden Cooldown-Balken */
    public ShrinkingCooldownBar(GameHud gameUi, int index, Color color, float duration) {        
        this.gameUi = gameUi;
        this.index = index;
        this.color = color;
        this.duration = duration;
        ImageButton button = gameUi.slotButtons[index];
        // The height is 8% of the button height, capped at 6 pixels, so a 40-pixel button gets
        // 3.2.
        barHeight = Math.min(6f, button.getHeight() * 0.08f);
        setSize(button.getWidth() - 4f, barHeight);  // 2px Rand
        setPosition(2f, 2f);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Clamping to duration keeps t within 0 to 1, so the fill width never goes negative.
        elapsed = Math.min(elapsed + delta, duration);
        
        // Wenn abgeschlossen, Actor entfernen und Button wieder aktivieren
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

        // Schwarzer Rahmen (1px)
        batch.setColor(Color.BLACK);
        batch.draw(gameUi.whitePixel, x - 1, y - 1, w + 2, 1);      // unten
        batch.draw(gameUi.whitePixel, x - 1, y + h, w + 2, 1);      // oben
        batch.draw(gameUi.whitePixel, x - 1, y, 1, h);             // links
        batch.draw(gameUi.whitePixel, x + w, y, 1, h);             // rechts

        // Grauer Hintergrund (fester Grundbalken)
        batch.setColor(backColor.r, backColor.g, backColor.b, backColor.a * parentAlpha);
        // The gray base covers the full width, so the part the shrinking fill leaves uncovered
        // shows as gray.
        batch.draw(gameUi.whitePixel, x, y, w, h);

        // Verkürzender Anteil basierend auf verstrichener Zeit
        float t = elapsed / duration;
        batch.setColor(color.r, color.g, color.b, parentAlpha);
        // With duration 4 and elapsed 1, t is 0.25 and the fill spans 75% of the width.
        batch.draw(gameUi.whitePixel, x, y, w * (1f - t), h);

        // Farbe zurücksetzen
        batch.setColor(Color.WHITE);
    }
}
