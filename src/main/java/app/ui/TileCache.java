package app.ui;

import java.util.Map;

public class TileCache {
    private Map<Long, short[]> tiles;

    // packs the three coordinates into a single long key
    private long key(int x, int y, int z) {
        return (y | (((long) z) << 60) | (((long) x) << 30));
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
