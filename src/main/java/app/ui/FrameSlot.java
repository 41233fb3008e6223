/*
 * Holds one frame's region, position and grid cell, plus a priority rank taken from where its
 * frame index sits in a priority list.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

class FrameSlot {
    TextureRegion frame;
    Vector2 position;

    int column, row;

    int prioIndex; 

    /**
     * Linear search. For frames {4, 2, 7}, index 2 scores 1, while an unlisted index 9 scores 4
     * (length + 1), so every listed frame ranks ahead of every unlisted one.
     */
    private static int scoreFor(int frameIndex, int[] frames) {
        for (int i = 0; i < frames.length; i++) if (frames[i] == frameIndex) return i; // earlier = higher prio
        return frames.length + 1; // others lowest
    }

    void setFrame(TextureRegion frame, Vector2 position, int index, int column, int row, int[] pri) {
        this.frame = frame;
        this.position = position;
        this.column = column;
        this.row = row;
        prioIndex = scoreFor(index, pri);
    }
}
