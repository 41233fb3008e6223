/*
 * Draws a fixed bar on a slot button, showing a given fraction in fillColor over a gray base
 * inside a black one-pixel frame. Unlike the cooldown bars, it does not override act, so nothing
 * here changes the fill or removes the bar.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;

/**
 * Statischer Fortschrittsbalken
 */
class StaticProgressBar extends Actor {
    final GameHud gameUi;
    final Color backColor = new Color(0.5f, 0.5f, 0.5f, 1f);  // Grauer Hintergrund
    final Color fillColor;
    final float fraction;
    float barHeight;

    /** Erstellt neuen statischen Fortschrittsbalken */
    public StaticProgressBar(GameHud gameUi, int index, Color fillColor, float fraction) {
        this.gameUi = gameUi;
        this.fillColor = fillColor;
        this.fraction = fraction;
        // The index is used only here, to size the bar from that slot's button, and it is not
        // stored.
        ImageButton button = gameUi.slotButtons[index];
        barHeight = Math.min(6f, button.getHeight() * 0.08f);
        setSize(button.getWidth() - 4f, barHeight);
        setPosition(2f, 2f);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        float x = getX();
        float y = getY();
        float w = getWidth();
        float h = getHeight();

        // Schwarzer Rahmen (1px)
        batch.setColor(Color.BLACK);
        batch.draw(gameUi.whitePixel, x - 1, y - 1, w + 2, 1);
        batch.draw(gameUi.whitePixel, x - 1, y + h, w + 2, 1);
        batch.draw(gameUi.whitePixel, x - 1, y, 1, h);
        batch.draw(gameUi.whitePixel, x + w, y, 1, h);

        // Grauer Hintergrund
        batch.setColor(backColor.r, backColor.g, backColor.b, backColor.a * parentAlpha);
        batch.draw(gameUi.whitePixel, x, y, w, h);

        // Ausgefüllter Anteil
        batch.setColor(fillColor.r, fillColor.g, fillColor.b, parentAlpha);
        // fraction scales the width directly, so 0.3 on a 60-pixel-wide bar fills 18 pixels.
        batch.draw(gameUi.whitePixel, x, y, w * fraction, h);
        batch.setColor(Color.WHITE);
    }
}
