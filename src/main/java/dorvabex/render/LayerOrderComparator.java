/*
 * Orders layer entries for drawing: first by the rank of each entry's kind in the given order
 * array, then by source layer, so a lower layer draws first on a tie.
 */
package dorvabex.render;

import java.util.Comparator;

class LayerOrderComparator implements Comparator<LayerEntry> {
    final SpriteStackActor spriteStackActor;

    final int[] order;

    LayerOrderComparator(SpriteStackActor spriteStackActor, int[] order) {
        this.spriteStackActor = spriteStackActor;
        this.order = order;
    }

    public int compareLayers(LayerEntry a, LayerEntry b) {
        int ra = a.rankIn(order), rb = b.rankIn(order);
        if (ra != rb) return Integer.compare(ra, rb);
        return Integer.compare(a.layer, b.layer);
    }

    @Override
    public int compare(LayerEntry a, LayerEntry b) {
        return this.compareLayers(a, b);
    }
}
