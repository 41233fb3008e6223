/*
 * Declares four callbacks: pack number, size with offsets, offset arrays, name.
 */
package app.ui;

public interface PackListener {
    void onPack(int n);
    void onSize(int size, int offsetX, int offsetY);
    void onOffsets(int[] xS, int[] yS);
    void onName(String name);
}
