package app.ui;

/**
 * One queued download. Its size feeds the progress totals; xorVersion and name are not stored.
 */
class PackTask {
    final PackType type;
    final int packId, version;
    final long size;
    PackTask(PackType type, int packId, int version, int xorVersion, String name, long size) {
        this.type = type;
        this.packId = packId;
        this.version = version;
        this.size = size;
    }
}
