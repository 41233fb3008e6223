package app.ui;

import java.util.HashMap;
import java.util.Map;

public class TileCache {
    private final Map<Long, short[]> tiles = new HashMap<>();

    // packs the three coordinates into a single long key, 30 bits each for x and y
    private long key(int x, int y, int z) {
        return ((y & 0x3FFFFFFFL) | (((long) z) << 60) | ((x & 0x3FFFFFFFL) << 30));
    }

    public void setTiles(int index, int length, int regionInfo, short[] stack) {
        long key = key(index, length, regionInfo);
        if (stack != null && stack.length != 0) {
            this.tiles.put(key, stack);
        } else {
            this.tiles.remove(key);
        }
    }

    public short[] getTiles(int index, int length, int regionInfo) {
        return this.tiles.get(key(index, length, regionInfo));
    }

    public void saveTiles(int index, int length, int regionInfo, short[] stack) {
        setTiles(index, length, regionInfo, stack);
    }

    public short[] loadTiles(int index, int length, int regionInfo) {
        return getTiles(index, length, regionInfo);
    }
}
