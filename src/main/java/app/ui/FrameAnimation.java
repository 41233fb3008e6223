/*
 * Stores an animation's regions, durations and offsets and maps a time to one frame index through
 * findFrame, which getFrame and getPosition share, so a region and its offset stay paired. The
 * total duration is summed once in the constructor, and looping decides whether time wraps or
 * holds on the last frame. The light id and tint are only kept for callers to read.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

/**
 * One creature animation: a region and an offset per frame, chosen from durations. The loader has
 * already applied the frames' transforms (flips) to the regions. The one-layer counterpart of
 * OutfitFrameAnimation.
 */
public class FrameAnimation {

	private final TextureRegion[] regions;
	private final float[] durations;
	private final Vector2[] offsets;
	private final boolean looping;
	/** Light source id; 0 means no light. */
	private final int layer;
	private final Color tint;
	private final float totalDuration;

	public FrameAnimation(TextureRegion[] regions, float[] durations, Vector2[] offsets, String[] transforms,
			boolean looping, boolean flip, int layer, Color tint) {
		this.regions = regions;
		this.durations = durations;
		this.offsets = offsets;
		this.looping = looping;
		this.layer = layer;
		this.tint = tint;
		float total = 0;
		for (float d : durations) total += d;
		this.totalDuration = total;
	}

	/**
	 * Looping time wraps over the total; a zero total gives 0. Non-looping time stops at the end.
	 */
	private int findFrame(float time) {
		// With durations {0.1, 0.2}: looping time 0.45 wraps to 0.15, passes frame 0 with 0.05
		// left and gives frame 1; non-looping time 5 clamps to 0.3, runs past both frames and
		// falls to the last index.
		float t = looping ? (totalDuration > 0 ? time % totalDuration : 0) : Math.min(time, totalDuration);
		for (int i = 0; i < durations.length; i++) {
			if (t < durations[i]) return i;
			t -= durations[i];
		}
		return durations.length - 1;
	}

	/** Returns null when the animation has no frames. */
	public TextureRegion getFrame(float time) {
		if (regions == null || regions.length == 0) return null;
		if (regions.length == 1) return regions[0];
		// The index is clamped to the regions' length, so durations longer than regions can't
		// index past the end.
		return regions[Math.max(0, Math.min(findFrame(time), regions.length - 1))];
	}

	/** The offset of the frame shown at this time; a zero vector when there is none. */
	public Vector2 getPosition(float time) {
		if (offsets == null || offsets.length == 0) return new Vector2();
		Vector2 o = offsets.length == 1 ? offsets[0] : offsets[Math.max(0, Math.min(findFrame(time), offsets.length - 1))];
		// Returns a copy, so a caller may change the result without touching the stored offset.
		return o != null ? new Vector2(o) : new Vector2();
	}

	/** Sum of the frame durations in seconds. */
	public float getDuration() {
		return totalDuration;
	}

	public int getLayer() {
		return layer;
	}

	public Color getTint() {
		return tint;
	}
}
