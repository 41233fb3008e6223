/*
 * Pairs a queued texture's asset key with its crop scale factor.
 */
package app.ui;

class TextureEntry {
    String path;
    float scale;
}
