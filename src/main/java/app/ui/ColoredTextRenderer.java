/*
 * Queues short-lived floating labels and icons and draws them each frame. addFloatingText measures
 * and stores an entry; render ages each entry from its start time, lifting it with an ease-out
 * curve, briefly enlarging it, fading it near the end and removing it after 1.1 seconds. Text gets
 * a shadow and an eight-way outline under a locally flipped projection, while icons are drawn with
 * negative height. The queue empties whenever the zone Z from Settings changes, and render leaves
 * the shared font at scale 1 and white.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ColoredTextRenderer {
    // Cores para textos flutuantes
    private static final Color orangeColor = new Color(1.0f, 0.35f, 0.12f, 1f);
    private static final Color blueColor   = new Color(0.35f, 0.7f, 1.0f, 1f);
    private static final Color yellowColor = new Color(1.0f, 0.9f, 0.2f, 1f);
    private static final Color paleYellowColor = new Color(1.0f, 0.96f, 0.6f, 1f);
    private static final Color purpleColor = new Color(0.72f, 0.45f, 1.0f, 1f);
    private static final Color goldColor   = new Color(1.0f, 0.78f, 0.16f, 1f);

    private final List<FloatingText> pending = new ArrayList<FloatingText>();
    private final GlyphLayout layout = new GlyphLayout();
    /**
     * Starts at Integer.MIN_VALUE, so the first render always counts as a zone change, clearing
     * the queue and storing the real value.
     */
    private int lastZoneZ = Integer.MIN_VALUE;
    private final BitmapFont font;

    /**
     * Scratch objects are reused on every frame to avoid allocation; drawColor carries the fill
     * colour with the entry's current alpha.
     */
    private final Color drawColor = new Color(Color.WHITE);
    private final Color outlineColor = new Color(0f, 0f, 0f, 1f);
    private final Color shadowColor = new Color(0f, 0f, 0f, 1f);
    private final Matrix4 flipProjection = new Matrix4();
    private final Matrix4 baseProjection = new Matrix4();

    /**
     * Sets the timing in seconds: entries live for 1.1 s, finish rising at 0.65 s and finish the
     * scale pop at 0.16 s, which peaks at 18% larger.
     */
    private static final float FLOAT_DURATION = 1.1f;
    private static final float FLOAT_RISE_TIME = 0.65f;
    private static final float FLOAT_POP_TIME = 0.16f;
    private static final float FLOAT_POP_AMOUNT = 0.18f;

    public ColoredTextRenderer(BitmapFont font) {
        this.font = font;
        this.font.getData().setScale(1f);
        this.font.setUseIntegerPositions(true);
    }

    private static float clamp01(float value) {
        if (value < 0f) return 0f;
        if (value > 1f) return 1f;
        return value;
    }

    /**
     * Codes 2 to 9 pick a colour; 0, 1 and any other value fall back to white.
     */
    private Color colorForCode(int colorCode) {
        switch (colorCode) {
            case 2:
                return Color.RED;
            case 3:
                return Color.GREEN;
            case 4:
                return orangeColor;
            case 5:
                return blueColor;
            case 6:
                return yellowColor;
            case 7:
                return paleYellowColor;
            case 8:
                return purpleColor;
            case 9:
                return goldColor;
            case 0:
            case 1:
            default:
                return Color.WHITE;
        }
    }

    /**
     * Recognises a three-character text whose first two characters match a fixed marker. The third
     * character's code minus 129 indexes iconSymbolRegions, so code 130 picks index 1;
     * out-of-range indexes or missing regions give null, and the text is then drawn as plain text.
     */
    private static TextureRegion iconForCode(String text) {
        if (text != null && text.length() == 3
                && text.charAt(0) == '\u00ee' && text.charAt(1) == '\u0080') {
            int index = text.charAt(2) - 129;
            if (Assets.iconSymbolRegions != null && index >= 0 && index < Assets.iconSymbolRegions.length) {
                return Assets.iconSymbolRegions[index];
            }
        }
        return null;
    }

    /**
     * Makes ten draws per label: a 55%-alpha shadow offset by one pixel, eight 90%-alpha outline
     * copies at the surrounding one-pixel offsets, then the fill on top.
     */
    private void drawOutlinedText(SpriteBatch batch, String text, float x, float y, Color fillColor, float alpha) {
        shadowColor.a = 0.55f * alpha;
        this.font.setColor(shadowColor);
        this.font.draw(batch, text, x + 1f, y - 1f);

        outlineColor.a = 0.9f * alpha;
        this.font.setColor(outlineColor);
        this.font.draw(batch, text, x - 1f, y);
        this.font.draw(batch, text, x + 1f, y);
        this.font.draw(batch, text, x, y - 1f);
        this.font.draw(batch, text, x, y + 1f);
        this.font.draw(batch, text, x - 1f, y - 1f);
        this.font.draw(batch, text, x + 1f, y - 1f);
        this.font.draw(batch, text, x - 1f, y + 1f);
        this.font.draw(batch, text, x + 1f, y + 1f);

        this.font.setColor(fillColor);
        this.font.draw(batch, text, x, y);
    }

    /**
     * Takes the progress clamped to 0..1, so 0.5 maps to 1 - 0.5^3 = 0.875 and the motion slows
     * toward its end.
     */
    private static float easeOutCubic(float progress) {
        float inverted = 1f - clamp01(progress);
        return 1f - inverted * inverted * inverted;
    }

    private static float roundToPixel(float value) {
        return Math.round(value);
    }

    /**
     * Adiciona um texto flutuante, ou um ícone quando o texto é um código de símbolo.
     */
    public void addFloatingText(float x, float y, int colorCode, String text, float nowSeconds) {
        if (text == null || text.isEmpty()) return;
        TextureRegion icon = iconForCode(text);
        if (icon != null) {
            // Icon entries store width 0 because they are centred by their drawn size instead.
            pending.add(new FloatingText(text, colorCode, nowSeconds, x, y, 0, icon));
            return;
        }
        // Measures at scale 1 so the stored width does not depend on whatever scale the font
        // currently has, then restores that scale.
        float savedScaleX = this.font.getData().scaleX;
        float savedScaleY = this.font.getData().scaleY;
        this.font.getData().setScale(1f);
        this.layout.setText(this.font, text);
        float w = this.layout.width;
        this.font.getData().setScale(savedScaleX, savedScaleY);
        pending.add(new FloatingText(text, colorCode, nowSeconds, x, y, w, null));
    }

    public void render(SpriteBatch batch, OrthographicCamera cam, Settings settings, float nowSeconds) {
        int zoneZ = settings.getZoneZ();
        if (zoneZ != lastZoneZ) {
            pending.clear();
            lastZoneZ = zoneZ;
        }
        // Saves the batch projection so it can be restored after each flipped text draw.
        baseProjection.set(batch.getProjectionMatrix());
        Iterator<FloatingText> it = pending.iterator();
        while (it.hasNext()) {
            FloatingText ft = it.next();
            float age = nowSeconds - ft.startTime;
            // Removes expired entries through the iterator, which is the only way to drop them
            // during the loop.
            if (age >= FLOAT_DURATION) {
                it.remove();
                continue;
            }
            float life = clamp01(age / FLOAT_DURATION);
            // Rises up to 45% of a tile, so a 32-pixel tile gives 14.4 pixels, mostly covered
            // early and reached in full at 0.65 s.
            float rise = easeOutCubic(clamp01(age / FLOAT_RISE_TIME)) * (settings.getTileSize() * 0.45f);
            // Fades over the last 20% of life: age 0.99 s gives life 0.9 and alpha 0.5.
            float alpha = life > 0.8f ? 1f - clamp01((life - 0.8f) / 0.19999999f) : 1f;
            float popT = clamp01(age / FLOAT_POP_TIME);
            // Follows half a sine wave over the first 0.16 s, so scale peaks at 1.18 at 0.08 s and
            // is exactly 1 afterwards.
            float pop = popT < 1f ? (float) Math.sin(popT * Math.PI) * FLOAT_POP_AMOUNT : 0f;
            float scale = 1f + pop;

            if (ft.icon != null) {
                // Sizes icons at 32% of a tile times the pop scale, centres them horizontally and
                // draws them with negative height, which mirrors them vertically.
                float size = settings.getTileSize() * 0.32f * scale;
                float drawX = roundToPixel(ft.x - size * 0.5f);
                float drawY = roundToPixel(ft.y - rise);
                batch.setColor(1f, 1f, 1f, alpha);
                batch.draw(ft.icon, drawX, drawY + size, size, -size);
                batch.setColor(Color.WHITE);
                continue;
            }

            float w = ft.width * scale;
            float baseX = roundToPixel(ft.x - w * 0.5f);
            float baseY = roundToPixel(ft.y - rise);
            Color fillColor = colorForCode(ft.colorCode);
            drawColor.set(fillColor.r, fillColor.g, fillColor.b, alpha);

            this.font.getData().setScale(scale);
            // Mirrors the y axis around (baseX, baseY) so the anchor stays put while the glyphs
            // are inverted vertically, matching the icon path's negative height.
            flipProjection.set(baseProjection);
            flipProjection.translate(baseX, baseY, 0f);
            flipProjection.scale(1f, -1f, 1f);
            flipProjection.translate(-baseX, -baseY, 0f);
            batch.setProjectionMatrix(flipProjection);
            drawOutlinedText(batch, ft.text, baseX, baseY, drawColor, alpha);
            // Restores the saved projection after each entry so icons and later entries use the
            // unflipped matrix.
            batch.setProjectionMatrix(baseProjection);
        }
        // restaura
        this.font.getData().setScale(1f);
        // Resets the font's colour to white after the outline and fill colours were applied.
        this.font.setColor(Color.WHITE);
    }
}
