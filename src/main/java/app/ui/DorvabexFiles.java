package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.Locale;

/**
 * Wraps {@link FileHandle}s for files under {@code DORVABEX/} (audio files
 * excepted) in an {@link EncryptedFileHandle}; all other handles are
 * returned unchanged.
 */
public final class DorvabexFiles {

    /**
     * Returns null for null input; otherwise returns either the same handle or an
     * EncryptedFileHandle over the same file.
     */
    public static FileHandle wrap(FileHandle handle) {
        if (handle == null) return null;
        // An already wrapped handle is returned as is, so wrapping twice never nests.
        if (handle instanceof EncryptedFileHandle) return handle;
        String rel = toDorvabexRelative(handle.path());
        if (rel == null || isAudioPath(rel)) return handle;
        // The relative path is passed only when PackKeys reports it encrypted; otherwise null is
        // passed.
        return new EncryptedFileHandle(handle.file(), PackKeys.isEncrypted(rel) ? rel : null);
    }

    public static FileHandle fromAbsolutePath(String absolutePath) {
        return wrap(Gdx.files.absolute(absolutePath));
    }

    /**
     * Returns the path relative to the {@code DORVABEX} folder, an empty string
     * for the folder itself, or {@code null} when the path is not inside it.
     */
    static String toDorvabexRelative(String path) {
        if (path == null) return null;
        // Backslashes are normalised so Windows paths match; trailing slashes are dropped, but a
        // lone "/" is kept.
        String n = path.replace('\\', '/');
        while (n.length() > 1 && n.endsWith("/")) {
            n = n.substring(0, n.length() - 1);
        }
        // lastIndexOf makes the innermost DORVABEX folder win, e.g. "a/DORVABEX/b/DORVABEX/c" gives "c".
        int marker = n.lastIndexOf("/DORVABEX/");
        if (marker >= 0) return n.substring(marker + "/DORVABEX/".length());
        if (n.equals("DORVABEX") || n.endsWith("/DORVABEX")) return "";
        if (n.startsWith("DORVABEX/")) return n.substring("DORVABEX/".length());
        return null;
    }

    private static boolean isAudioPath(String rel) {
        String lower = rel.toLowerCase(Locale.ROOT);
        return lower.endsWith(".wav") || lower.endsWith(".ogg") || lower.endsWith(".mp3");
    }
}
