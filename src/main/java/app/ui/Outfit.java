package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

/**
 * Representa um outfit composto por múltiplas texturas.
 */
public class Outfit {
    private final int id;
    private final TextureRegion[] regions;
    /**
     * Per-frame durations in seconds, parallel to regions, xs and ys.
     */
    public final float[] weights;
    private final int[] xs;
    private final int[] ys;
    private final int lightStrength;
    private final Color lightColor; // RGBA 0.0-1.0

    public Outfit(int id, TextureRegion[] regions, float[] weights, int[] xs, int[] ys, int lightStrength, Color lightColor) {
        this.id = id;
        this.regions = regions;
        this.weights = weights;
        this.xs = xs;
        this.ys = ys;
        this.lightStrength = lightStrength;
        this.lightColor = lightColor;
    }

    /**
     * Seleciona o frame correspondente ao tempo dado, ciclando pelas durações dos frames.
     * @param time Tempo decorrido, em segundos.
     * @return TextureRegion correspondente.
     */
    public TextureRegion pickRegion(float time) {
        // A single frame ignores weights. regions must be non-empty; the loader never builds an
        // empty one.
        if (!isAnimated()) {
            return regions[0];
        }

        // Sum of all frame durations
        float totalWeight = 0;
        for (float w : weights) totalWeight += w;

        // Wrap the time within the total weight range for proper looping
        float wrappedIndex = time % totalWeight;

        // Example: weights {0.1, 0.2}. Time 0.35 wraps to 0.05 and gives frame 0; time 0.25 leaves
        // 0.15 after frame 0 and gives frame 1.
        for (int i = 0; i < weights.length; i++) {
            float w = weights[i];
            if (wrappedIndex < w) return regions[i];
            wrappedIndex -= w;
        }
        // Fallback (should rarely happen if weights are non-empty and wrappedIndex is valid)
        return regions[regions.length - 1];
    }

    /**
     * Verifica se o outfit é animado (tem múltiplas texturas com delays).
     * @return true se animado.
     */
    public boolean isAnimated() {
        // More than one frame counts as animated, whatever the durations are.
        return regions.length > 1;
    }

    public int getLightStrength() { return lightStrength; }

    /**
     * Same time-to-frame mapping as pickRegion, so region and offset for one time come from the
     * same frame. A new Vector2 is returned on each call.
     */
    public Vector2 pickOffset(float time) {
        if (!isAnimated()) {
            return new Vector2(xs[0], ys[0]);
        }
        float totalWeight = 0;
        for (float w : weights) totalWeight += w;
        float targetWeight = time % totalWeight;
        for (int i = 0; i < weights.length; i++) {
            float w = weights[i];
            if (targetWeight < w) {
                return new Vector2(xs[i], ys[i]);
            }
            targetWeight -= w;
        }
        return new Vector2(xs[xs.length - 1], ys[ys.length - 1]);
    }

    public Color getLightColor() { return lightColor; }
}
