/*
 * Holds a private copy of an id-to-animation map and answers whether an id has an animation. The
 * copy is exposed through the public frames field, so any code that reads or changes it works on
 * the one map that every holder of this set shares.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of animations keyed by id.
 */
public class OutfitAnimationSet {

	private final int id;

	/** Map of ids to their corresponding OutfitFrameAnimation instances. */
	public final Map<Integer, OutfitFrameAnimation> frames;

	/**
	 * Constructs an OutfitAnimationSet with a copy of the given map.
	 *
	 * @param id     the outfit's key (pack id and slot id), stored but not used within this class
	 * @param frames the map of ids to their animations
	 */
	public OutfitAnimationSet(int id, Map<Integer, OutfitFrameAnimation> frames) {
		this.id = id;
		// Copying the map keeps later changes to the caller's map out of this set. The animation
		// objects themselves are shared.
		this.frames = new HashMap<>(frames);
	}

	/**
	 * Checks if an entry with the given ID exists in this set.
	 *
	 * @param id the ID to check
	 * @return true if the entry is present, false otherwise
	 */
	public boolean hasFrame(int id) {
		// The int is boxed for the lookup, and a key mapped to null still counts as present.
		return frames.containsKey(id);
	}

}
