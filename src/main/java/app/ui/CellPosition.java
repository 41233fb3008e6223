/*
 * Holds a cell's three coordinates as public final ints, with both x()-style and getX()-style
 * accessors and equality over all three, so two separately built positions for the same cell find
 * the same map entry.
 */
package app.ui;

/**
 * One map cell (x, y, floor z). Immutable with value equality, so it can key a HashMap.
 */
public final class CellPosition {
    public final int x;
    public final int y;
    public final int z;

    public CellPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CellPosition)) return false;
        CellPosition p = (CellPosition) o;
        return x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        // Mixes the coordinates with 31; (1, 2, 3) gives (1 * 31 + 2) * 31 + 3 = 33 * 31 + 3 =
        // 1026.
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
