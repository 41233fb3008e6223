/*
 * Orders placed regions by ascending layer, so lower layer values sort first.
 */
package app.ui;

import java.util.Comparator;

class SpriteOrderComparator implements Comparator<PlacedRegion> {
    @Override
    public int compare(PlacedRegion a, PlacedRegion b) {
        return Integer.compare(a.layer, b.layer);
    }
}
