/*
 * Plain data holder for an offset, an AnimatedRegion anchor and a tint colour.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;

public class Placement {
    public float offsetX, offsetY;
    public AnimatedRegion anchor;
    public Color tint;
}
