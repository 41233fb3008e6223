package app.ui;

import com.badlogic.gdx.math.Vector2;

/**
 * Tiny data wrapper: resolution plus tile size.
 */
public class ResolutionOption {
    public final Vector2 size;
    public final int tileSize;

    /**
     * The vector is stored by reference, so later changes to it show here.
     */
    public ResolutionOption(Vector2 size, int tileSize) {
        this.size = size;
        this.tileSize = tileSize;
    }
}
