/*
 * A static-only holder whose private constructor blocks instances; entering the game only forwards
 * the client to CrashReporter's scheduled upload.
 */
package app.ui;

/**
 * Work that starts once the player has entered the game world.
 */
public final class GameEntryHooks {

    private GameEntryHooks() {}

    /** Called after packet 14 is sent; uploads crash reports left from earlier sessions. */
    public static void onGameEntered(GameClient client) {
        CrashReporter.scheduleUpload(client);
    }
}
