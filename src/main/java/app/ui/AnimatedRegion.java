/*
 * Holds parallel per-frame arrays of regions, durations and x/y offsets, and picks the frame and
 * offset for an elapsed time by looping over the summed durations. With a single frame, that frame
 * and its first offset are returned without any timing.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

/**
 * Container for an animated TextureRegion.
 * Centralizes texture, frame timing and offsets.
 */
public class AnimatedRegion {
  private final int id;
  private final TextureRegion[] frames;
  public final float[] durations;
  private final int[] offsetXs;
  private final int[] offsetYs;

  public AnimatedRegion(int id, TextureRegion[] frames, float[] durations,
      int[] offsetXs, int[] offsetYs) {
    this.id = id;
    this.frames = frames;
    this.durations = durations;
    this.offsetXs = offsetXs;
    this.offsetYs = offsetYs;
  }

  public boolean isAnimated() {
    return frames.length > 1;
  }

  public TextureRegion frameAt(float stateTime) {
    if (!isAnimated()) return frames[0];
    float total = 0f;
    for (float d : durations) total += d;
    // Wraps time into one cycle: durations 0.1 and 0.2 with time 0.35 give t 0.05, which selects
    // frame 0.
    float t = stateTime % total;
    for (int i = 0; i < durations.length; i++) {
      if (t < durations[i]) return frames[i];
      t -= durations[i];
    }
    // Reached only if float rounding leaves t at or past the last duration.
    return frames[frames.length - 1];
  }

  public Vector2 offsetAt(float stateTime) {
    if (!isAnimated()) {
      return new Vector2(offsetXs[0], offsetYs[0]);
    }
    float total = 0f;
    for (float d : durations) total += d;
    // Same time walk as frameAt, so the offset index always matches the frame index.
    float t = stateTime % total;
    for (int i = 0; i < durations.length; i++) {
      if (t < durations[i]) return new Vector2(offsetXs[i], offsetYs[i]);
      t -= durations[i];
    }
    return new Vector2(offsetXs[offsetXs.length - 1], offsetYs[offsetYs.length - 1]);
  }
}
