/*
 * Holds one queued download: its kind, pack id, tile size and expected byte size.
 */
package app.ui;

class PackTask {
    final PackType type;
    final int packId, tileSize;
    final long size;
    PackTask(PackType type, int packId, int tileSize, int xorVersion, String name, long size) {
        this.type = type;
        this.packId = packId;
        this.tileSize = tileSize;
        this.size = size;
    }
}
