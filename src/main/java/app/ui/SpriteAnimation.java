/*
 * Holds one looping animation as parallel arrays of frames, per-frame durations and pixel offsets,
 * plus a priority and tint that are only stored and returned. getFrameAt and getOffsetAt map an
 * elapsed time to a frame index in the same way, so calls with the same stateTime return matching
 * frame and offset.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class SpriteAnimation {
    private final int spriteId;
    private final TextureRegion[] frames;
    private final float[] durations;
    private final int[] offsetsX;
    private final int[] offsetsY;
    private final int priority;
    private final Color tint;

    public SpriteAnimation(int spriteId, TextureRegion[] frames, float[] durations,
                          int[] offsetsX, int[] offsetsY, int priority, Color tint) {
        this.spriteId = spriteId;
        this.frames = frames;
        this.durations = durations;
        this.offsetsX = offsetsX;
        this.offsetsY = offsetsY;
        this.priority = priority;
        this.tint = tint;
    }
   
    /**
     * Retorna o frame correto para o tempo atual
     */
    public TextureRegion getFrameAt(float stateTime) {
        // A single frame ignores durations, so they may be empty; frames must hold at least one
        // entry.
        if (!isAnimated()) return frames[0];
       
        float total = 0f;
        for (float d : durations) total += d;
       
        // Wraps the time into one cycle: with durations 0.1 and 0.2 (total 0.3), a time of 0.45
        // becomes 0.15, which passes frame 0 and lands in frame 1 at 0.05.
        stateTime %= total; // Loop infinito
       
        for (int i = 0; i < durations.length; i++) {
            if (stateTime < durations[i]) {
                return frames[i];
            }
            stateTime -= durations[i];
        }
       
        // Fallback when no duration bracket matched, for example float rounding at the cycle end
        // or a zero total giving NaN.
        return frames[frames.length - 1];
    }
   
    /**
     * Verifica se tem múltiplos frames
     */
    public boolean isAnimated() {
        return frames.length > 1;
    }
   
    public int getPriority() {
        return priority;
    }
   
    /**
     * Retorna o offset correto para o tempo atual
     */
    public Vector2 getOffsetAt(float stateTime) {
        if (!isAnimated()) {
            return new Vector2(offsetsX[0], offsetsY[0]);
        }
       
        float total = 0f;
        for (float d : durations) total += d;
       
        stateTime %= total; // Loop infinito
       
        for (int i = 0; i < durations.length; i++) {
            if (stateTime < durations[i]) {
                return new Vector2(offsetsX[i], offsetsY[i]);
            }
            stateTime -= durations[i];
        }
       
        return new Vector2(offsetsX[offsetsX.length - 1], offsetsY[offsetsY.length - 1]);
    }
   
    public Color getTint() {
        return tint;
    }
}
