package app.ui;

/**
 * Temporário para queue de load
 */
class PendingTexture {
    /**
     * Absolute path used as the AssetManager key, and the coordinate ratio for that texture.
     */
    String path;
    float scale;
}
