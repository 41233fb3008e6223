/*
 * Picks the frame and pixel offset of an effect animation for a given time. getFrame and getOffset
 * each sum the durations on every call, wrap the time by that sum, and walk the frames until the
 * remainder falls inside one, so a region and its offset always come from the same index. A
 * single-region effect skips the walk and always uses index 0.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class EffectAnimation {
    private final int id;
    private final TextureRegion[] regions;
    public final float[] durations;
    private final int[] offsetsX;
    private final int[] offsetsY;

    public EffectAnimation(int id, TextureRegion[] regions, float[] durations, int[] offsetsX, int[] offsetsY) {
        this.id = id;
        this.regions = regions;
        this.durations = durations;
        this.offsetsX = offsetsX;
        this.offsetsY = offsetsY;
    }

    public TextureRegion getFrame(float stateTime) {
        if (!isAnimated()) return regions[0];

        float total = 0;
        for (float d : durations) total += d;

        // Loops over the summed durations; with {0.1, 0.2} and stateTime 0.35, t = 0.05 gives
        // frame 0. A zero total makes t NaN, so the last frame is returned. Durations, regions and
        // offsets must be the same length.
        float t = stateTime % total;
        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) return regions[i];
            t -= durations[i];
        }
        return regions[regions.length - 1];
    }

    public boolean isAnimated() {
        return regions.length > 1;
    }

    public Vector2 getOffset(float stateTime) {
        // A static effect still reads offsetsX[0] and offsetsY[0], so both arrays need at least
        // one entry.
        if (!isAnimated()) return new Vector2(offsetsX[0], offsetsY[0]);

        float total = 0;
        for (float d : durations) total += d;

        // Same walk as getFrame, so each offset stays paired with its frame.
        float t = stateTime % total;
        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) return new Vector2(offsetsX[i], offsetsY[i]);
            t -= durations[i];
        }
        // Reached only when the walk runs past every duration, as in the zero-total case; it pairs
        // with getFrame's last region.
        return new Vector2(offsetsX[offsetsX.length - 1], offsetsY[offsetsY.length - 1]);
    }
}
