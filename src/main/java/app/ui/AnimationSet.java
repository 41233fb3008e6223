/*
 * Looks up a FrameAnimation by integer frame key and asks it for a texture region or a position at
 * a given progress, falling back to null or a zero vector when the key has no animation.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

import java.util.HashMap;
import java.util.Map;

public class AnimationSet {

    private final int id;
    public final Map<Integer, FrameAnimation> frames;

    public AnimationSet(int id, Map<Integer, FrameAnimation> frames) {
        this.id = id;
        // Copies the given map, so later changes to the caller's map do not alter this set.
        this.frames = new HashMap<>(frames);
    }

    public TextureRegion getRegion(int frame, float progress) {
        FrameAnimation animation = frames.get(frame);
        if(animation != null)
            return animation.getFrame(progress);
        else
            return null;
    }

    public Vector2 getPosition(int frame, float progress) {
        FrameAnimation animation = frames.get(frame);
        if(animation != null)
            return animation.getPosition(progress);
        else
            return new Vector2();
    }
}
