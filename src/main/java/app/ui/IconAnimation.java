/*
 * Holds one looping icon animation: parallel arrays of regions, per-frame durations in seconds and
 * per-frame pixel offsets, plus a light size and color. getFrame and getOffset map a time onto a
 * frame index in the same way, so the region and the offset returned for equal times belong to the
 * same frame. The constructor keeps the caller's arrays rather than copying them, and every method
 * assumes at least one region and one offset.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class IconAnimation {
    private final int id;
    private final TextureRegion[] regions;
    private final float[] durations;
    private final int[] offsetsX;
    private final int[] offsetsY;
    private final int lightSize;
    private final Color lightColor;

    public IconAnimation(int id, TextureRegion[] regions, float[] durations, int[] offsetsX, int[] offsetsY,
                         int lightSize, Color lightColor) {
        this.id = id;
        this.regions = regions;
        this.durations = durations;
        this.offsetsX = offsetsX;
        this.offsetsY = offsetsY;
        this.lightSize = lightSize;
        this.lightColor = lightColor;
    }

    public TextureRegion getFrame(float time) {
        if (!isAnimated()) {
            return regions[0];
        }

        float total = 0f;
        for (float d : durations) total += d;
        // Wraps time into one cycle. With durations {0.1, 0.2} and time 0.42, t becomes 0.12,
        // which skips frame 0 (t drops to 0.02) and lands on frame 1.
        float t = time % total;
        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) {
                return regions[i];
            }
            t -= durations[i];
        }
        return regions[regions.length - 1];
    }

    public boolean isAnimated() {
        return regions.length > 1;
    }

    public int getLightSize() {
        return lightSize;
    }

    public Vector2 getOffset(float time) {
        if (!isAnimated()) {
            return new Vector2(offsetsX[0], offsetsY[0]);
        }
        float total = 0f;
        for (float d : durations) total += d;
        float t = time % total;
        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) {
                return new Vector2(offsetsX[i], offsetsY[i]);
            }
            t -= durations[i];
        }
        return new Vector2(offsetsX[offsetsX.length - 1], offsetsY[offsetsY.length - 1]);
    }

    public Color getLightColor() {
        return lightColor;
    }

    public float getTotalDuration() {
        float total = 0f;
        for (float d : durations) total += d;
        return total;
    }
}
