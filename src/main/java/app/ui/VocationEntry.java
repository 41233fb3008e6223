package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * An immutable value holder. SelectionStyleListener passes label to Assets.translate for the
 * description text.
 */
class VocationEntry {
    final int idx;
    final int node;
    final TextureRegion icon;
    final String label;

    VocationEntry(int idx, int node, TextureRegion icon, String label) {
        this.idx = idx;
        this.node = node;
        this.icon = icon;
        this.label = label;
    }
}
