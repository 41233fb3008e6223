/*
 * Stores an outfit animation as parallel per-frame tables and returns the row for a given play
 * time. Each getter returns an empty array for an absent or empty table and the sole row for a
 * one-row table. Otherwise it maps time through wrapTime and then findFrame, so every table is
 * read at the same index for the same time. The arrays are kept by reference, and totalDuration is
 * summed once in the constructor, so later edits to durations change which frame is picked but not
 * the total.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

/**
 * Parallel per-frame arrays. One frame index, chosen from durations, selects the row in each.
 * Every array with more than one row needs at least as many rows as durations has entries.
 */
public class OutfitFrameAnimation {

	private final TextureRegion[][] regions;
	private final Vector2[][] offsets;
	private final String[][] flags;
	private final int[][] ids;
	private final int[][] indices;
	private final float[] durations;
	private final boolean looping;
	private final boolean pingPong;
	private final int layer;
	private final Color tint;
	private float totalDuration;

	public OutfitFrameAnimation(TextureRegion[][] regions, Vector2[][] offsets, String[][] flags,
			int[][] ids, int[][] indices, float[] durations, boolean looping, boolean pingPong, int layer, Color tint) {
		this.regions = regions;
		this.offsets = offsets;
		this.flags = flags;
		this.ids = ids;
		this.indices = indices;
		this.durations = durations;
		this.looping = looping;
		this.pingPong = pingPong;
		this.layer = layer;
		this.tint = tint;
		// The total is the sum of the frame durations: {0.1, 0.2, 0.1} gives 0.4.
		this.totalDuration = 0;
		int len = durations.length;
		for (int index = 0; index < len; index++) {
			totalDuration += durations[index];
		}
	}

	/**
	 * Looping time wraps: 0.5 with a total of 0.4 gives 0.1. A zero total returns 0, avoiding the
	 * NaN of % 0. Non-looping time stops at the end.
	 */
	private float wrapTime(float time) {
		if (looping) {
			return totalDuration > 0 ? (time % totalDuration) : 0;
		} else {
			// Negative time passes through unchanged, and findFrame then returns frame 0.
			return Math.min(time, totalDuration);
		}
	}

	/**
	 * Walks the durations by subtracting each one. With {0.1, 0.2, 0.1}, 0.25 gives index 1. Time
	 * at or past the total gives the last frame. Negative time gives 0, and empty durations give
	 * -1.
	 */
	private int findFrame(float time) {
		int len = durations.length;
		for (int index = 0; index < len; index++) {
			float duration = durations[index];
			if (time < duration) {
				return index;
			}
			time -= duration;
		}
		return durations.length - 1;
	}

	public float getTotalDuration() {
		return totalDuration;
	}

	/**
	 * A single row is returned for any time. The stored row itself is returned, so changes to it
	 * affect the animation.
	 */
	public TextureRegion[] getRegions(float time) {
		if (regions == null || regions.length == 0) {
			return new TextureRegion[] {};
		}
		if (regions.length == 1) {
			return regions[0];
		}
		// With durations {0.1, 0.2, 0.1} and looping on, time 0.45 wraps to about 0.05 and gives
		// row 0. With looping off, 0.6 is capped at 0.4 and gives the last row, 2.
		int index = findFrame(wrapTime(time));
		return regions[index];
	}

	public int[] getIndices(float time) {
		if (indices == null || indices.length == 0) {
			return new int[] {};
		}
		if (indices.length == 1) {
			return indices[0];
		}
		// The selection matches getRegions, so for one time the index row matches the region row
		// whenever both tables have several rows.
		int index = findFrame(wrapTime(time));
		return indices[index];
	}

	public Vector2[] getOffsets(float time) {
		if (offsets == null || offsets.length == 0) {
			return new Vector2[] {};
		}
		if (offsets.length == 1) {
			return offsets[0];
		}
		// Offsets are returned as stored, so changing a returned Vector2 also moves that frame's
		// offset for later calls.
		int index = findFrame(wrapTime(time));
		return offsets[index];
	}

	public int[] getIds(float time) {
		if (ids == null || ids.length == 0) {
			return new int[] {};
		}
		// A one-row table applies to every frame, even when other tables of this animation vary by
		// frame.
		if (ids.length == 1) {
			return ids[0];
		}
		int index = findFrame(wrapTime(time));
		return ids[index];
	}

}
