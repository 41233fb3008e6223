/*
 * Stores a sheet's column and row counts with four offsets and five byte layers packed into arrays
 * in constructor order; the layer arrays are kept by reference.
 */
package app.ui;

class SpriteSheetData {

    public final int columns;
    public final int rows;
    public final int[] offsets;
    public final byte[][] layers;

    public SpriteSheetData(int columns, int rows, int offsets0, int offsets1, int offsets2, int offsets3,
            byte[] layer0, byte[] layer1, byte[] layer2, byte[] layer3, byte[] layer4) {
        this.columns = columns;
        this.rows = rows;
        this.offsets = new int[]{offsets0, offsets1, offsets2, offsets3};
        this.layers = new byte[][]{layer0, layer1, layer2, layer3, layer4};
    }
}
