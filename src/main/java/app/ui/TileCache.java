/*
 * Stores short arrays per x, y, z position in a HashMap keyed by one packed long; saveTiles and
 * loadTiles just call setTiles and getTiles.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;

public class TileCache {
    private final Map<Long, short[]> tiles = new HashMap<>();

    // packs the three coordinates into a single long key, 30 bits each for x and y
    private long key(int x, int y, int z) {
        // z is shifted to bit 60, so only its low 4 bits remain and z values 16 apart share a key;
        // x and y likewise match when they agree in their low 30 bits.
        return ((y & 0x3FFFFFFFL) | (((long) z) << 60) | ((x & 0x3FFFFFFFL) << 30));
    }

    /**
     * A null or empty stack removes the entry, so getTiles then returns null. Otherwise the array
     * itself is stored, not a copy, and later changes by the caller show through.
     */
    public void setTiles(int x, int y, int z, short[] stack) {
        long key = key(x, y, z);
        if (stack != null && stack.length != 0) {
            this.tiles.put(key, stack);
        } else {
            this.tiles.remove(key);
        }
    }

    public short[] getTiles(int x, int y, int z) {
        return this.tiles.get(key(x, y, z));
    }

    public void saveTiles(int x, int y, int z, short[] stack) {
        setTiles(x, y, z, stack);
    }

    public short[] loadTiles(int x, int y, int z) {
        return getTiles(x, y, z);
    }
}
