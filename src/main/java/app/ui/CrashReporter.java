package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.TimeUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Global crash handler for DORVABEX.
 *
 * <p>Every step is wrapped in its own {@code try/catch(Throwable)} so that a failure in one
 * step cannot prevent the others from running.
 *
 * <h3>Flow</h3>
 * <ol>
 *   <li>Build the full report (platform, display, settings, memory, stack trace).</li>
 *   <li>Pass it to the client's disconnect call on a helper thread (2.5 s cap).</li>
 *   <li>Save it to the crash directory, prefixed {@code sent_} or {@code crash_}.</li>
 *   <li>Display the in-game CrashScreen; if that is not possible, show a fallback dialog or
 *       log entry and exit.</li>
 * </ol>
 */
public final class CrashReporter {
    /**
     * Never reset, so only the first uncaught throwable per process gets a report; any later one
     * is printed and the process exits.
     */
    private static final AtomicBoolean handlingCrash = new AtomicBoolean(false);
    /**
     * Keeps scheduleUpload to one background pass per process.
     */
    private static final AtomicBoolean uploadStarted = new AtomicBoolean(false);

    /** Class-load time, used to compute uptime. */
    private static final long startTimeMillis = TimeUtils.millis();

    public static void install(final GameApp game) {
        // Replaces the process-wide default handler, so every thread without its own handler
        // reports here.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            handleUncaught(game, thread, error);
        });
    }

    public static void handleUncaught(final GameApp game, final Thread thread,
                                       final Throwable error) {
        // The first caller wins. A throwable raised later, including one from CrashScreen itself,
        // takes the print-and-exit branch.
        if (!handlingCrash.compareAndSet(false, true)) {
            // A crash is already being handled: just print this one and exit.
            printQuietly(error);
        } else {
            // 1 — Build the full report first so every subsequent step works with the same data.
            String details = buildReport(game, thread, error);
            // Logged before the upload and the file write, so the report reaches the log even if
            // those steps fail.
            logError(details, error);

            // 2 — Best-effort delivery, capped at 2.5 s.
            boolean uploaded = uploadNow(details);

            // 3 — Always save locally; the prefix records whether delivery succeeded.
            saveCrashFile(details, uploaded ? "sent_" : "crash_");

            // 4 — Display the visual CrashScreen. Fall back to a dialog and exit if anything fails.
            try {
                if (Gdx.app != null) {
                    Gdx.app.postRunnable(() -> {
                        try {
                            game.setScreen(new CrashScreen(game, details));
                        } catch (Throwable uiError) {
                            printQuietly(uiError);
                            showFallbackDialog(details);
                            // Last-ditch: still try to exit cleanly.
                            attemptExit();
                        }
                    });
                    // Returning skips attemptExit so the process stays alive for CrashScreen. Exit
                    // then comes from its Close button, Escape, or the catch above.
                    return;
                }
            } catch (Throwable ignored) {
            }
            // Reached when Gdx.app is null or posting the runnable threw.
            showFallbackDialog(details);
        }
        // Also reached by the second-crash branch, which skips the report, the upload and the
        // file.
        attemptExit();
    }

    /**
     * Each exit is tried independently. System.exit(1) runs even after Gdx.app.exit(), so the
     * process ends with status 1.
     */
    private static void attemptExit() {
        try {
            if (Gdx.app != null) Gdx.app.exit();
        } catch (Throwable ignored) {
        }
        try {
            System.exit(1);
        } catch (Throwable ignored) {
        }
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    /**
     * Returns the crash-file directory as a {@link FileHandle}.
     *
     * <ul>
     *   <li><strong>Android</strong> — local {@code crashes} directory.</li>
     *   <li><strong>Other platforms</strong> — OS-appropriate application-data directory:
     *       {@code %LOCALAPPDATA%\DorvaBex\crashes} on Windows,
     *       {@code ~/Library/Application Support/DorvaBex/crashes} on macOS,
     *       {@code ~/.local/share/DorvaBex/crashes} (or under {@code XDG_DATA_HOME}) elsewhere.</li>
     * </ul>
     */
    private static FileHandle crashDirectory() {
        // Android: app-local storage
        try {
            // A failing type check falls through to the desktop paths below.
            if (Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Android) {
                return Gdx.files.local("crashes");
            }
        } catch (Throwable ignored) {
        }
        // Other platforms: the per-user application-data directory.
        String home = System.getProperty("user.home", ".");
        // A missing os.name becomes "" and takes the XDG branch.
        String os = System.getProperty("os.name", "").toLowerCase();
        String appDataRoot;
        // Fallback order is LOCALAPPDATA, then APPDATA, then home/AppData/Local. An empty value
        // counts as missing.
        if (os.contains("win")) {
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData == null || localAppData.isEmpty()) {
                localAppData = System.getenv("APPDATA");
            }
            appDataRoot = (localAppData != null && !localAppData.isEmpty())
                    ? localAppData + "/DorvaBex"
                    : home + "/AppData/Local/DorvaBex";
        } else if (os.contains("mac") || os.contains("darwin")) {
            appDataRoot = home + "/Library/Application Support/DorvaBex";
        } else {
            String xdg = System.getenv("XDG_DATA_HOME");
            appDataRoot = (xdg != null && !xdg.isEmpty())
                    ? xdg + "/DorvaBex"
                    : home + "/.local/share/DorvaBex";
        }
        // Forward slashes are accepted by Java on Windows too.
        return Gdx.files.absolute(appDataRoot + "/crashes");
    }

    /**
     * Saves the crash report to the crash directory.
     *
     * @param prefix file-name prefix: {@code "crash_"} for unsent crashes,
     *               {@code "sent_"} for crashes already delivered.
     */
    private static void saveCrashFile(final String details, final String prefix) {
        try {
            // With no file access, the report is neither saved nor printed here.
            if (Gdx.files == null) return;  // file access not initialised
            final String ts = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // Gives names like crash_yyyyMMdd_HHmmss_<millis>.log. The millis suffix separates two
            // reports within one second. The name sorts chronologically within one prefix.
            final String name = prefix + ts + "_" + TimeUtils.millis() + ".log";
            FileHandle dir = crashDirectory();
            dir.mkdirs();
            // false means overwrite, not append.
            dir.child(name).writeString(details, false, "UTF-8");
        } catch (Throwable ioError) {
            try {
                // Last-ditch: print to stdout so the event is never completely lost.
                System.out.println("[CrashReporter] could not save crash file: " + ioError);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void logError(final String details, final Throwable error) {
        try {
            if (Gdx.app != null) {
                Gdx.app.error("CrashReporter", details, error);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void printQuietly(final Throwable error) {
        try {
            error.printStackTrace();
        } catch (Throwable ignored) {
        }
    }

    /** Passes the report to the client's disconnect call on a helper thread, waiting at most 2.5 s; returns its result. */
    private static boolean uploadNow(final String details) {
        GameClient uploader = GameClient.getInstance();
        if (uploader == null) return false;
        // Stays false if the helper throws, times out or gets false from disconnect.
        final AtomicBoolean done = new AtomicBoolean(false);
        try {
            final Thread t = new Thread(() -> {
                try {
                    boolean sent = uploader.disconnect(details);
                    done.set(sent);
                } catch (Throwable ignored) {
                }
            }, "CrashShutdown");
            // A daemon, so a hung disconnect cannot keep the JVM alive once exit is requested.
            t.setDaemon(true);
            t.start();
            // After 2.5 s the helper keeps running but its result is no longer read. The report is
            // then saved as crash_ and retried by uploadPending.
            t.join(2500);
        } catch (Throwable ignored) {
        }
        return done.get();
    }

    /**
     * Builds the full diagnostic report. Every section is individually guarded so that
     * a single failure (e.g. {@code Gdx.app} already disposed) can never abort the rest.
     */
    private static String buildReport(final GameApp game, final Thread thread,
                                      final Throwable error) {
        StringWriter buffer = new StringWriter(8192);
        PrintWriter writer = new PrintWriter(buffer);

        writer.println("=== DORVABEX CRASH REPORT ===");
        writer.println("Time: " + new Date());

        // thread may be null → "?"
        writer.println("Thread: " + (thread == null ? "?" : thread.getName()));

        // JVM / OS — never touches libGDX
        try {
            String os = System.getProperty("os.name");
            String ver = System.getProperty("os.version");
            String arch = System.getProperty("os.arch");
            writer.println("OS: " + os + " " + ver + " (" + arch + ")");
        } catch (Throwable ignored) {
        }
        try {
            writer.println("Java: " + System.getProperty("java.version"));
        } catch (Throwable ignored) {
        }

        // Build identity
        try {
            writer.println("LibGDX: 1.12.1");
        } catch (Throwable ignored) {
        }
        try {
            writer.println("Client: build 36");
        } catch (Throwable ignored) {
        }

        // Platform type — Android / Desktop / iOS / WebGL
        try {
            // If Gdx.app is null, the NPE is caught and the Platform line is omitted.
            writer.println("Platform: " + Gdx.app.getType());
        } catch (Throwable ignored) {
        }

        // Device / client identity from settings
        try {
            writer.println("Device: " + game.settings.getClientId());
        } catch (Throwable ignored) {
        }
        try {
            String hw = Settings.getHardwareInfo();
            if (hw != null && !hw.isEmpty()) writer.println("Hardware: " + hw);
        } catch (Throwable ignored) {
        }
        try {
            writer.println("Account: " + game.settings.getName());
        } catch (Throwable ignored) {
        }

        writer.println();

        // Screen / display info
        try {
            final int lw = Gdx.graphics.getWidth();
            final int lh = Gdx.graphics.getHeight();
            final int bbW = Gdx.graphics.getBackBufferWidth();
            final int bbH = Gdx.graphics.getBackBufferHeight();
            // A square screen reports landscape.
            final boolean landscape = lw >= lh;
            writer.println("Screen: " + lw + "x" + lh + " logical, "
                    + bbW + "x" + bbH + " backbuffer"
                    + (landscape ? " (landscape)" : " (portrait)"));
        } catch (Throwable ignored) {
        }

        // Pixel density
        try {
            // Unlike most sections, a failure here and for Fullscreen is recorded as "unavailable"
            // rather than dropped.
            writer.println("Density: " + Gdx.graphics.getDensity() + "  ppi=" + Gdx.graphics.getPpiX() + "x" + Gdx.graphics.getPpiY());
        } catch (Throwable densityError) {
            writer.println("Density: unavailable (" + densityError + ")");
        }

        // Fullscreen state
        try {
            writer.println("Fullscreen: " + Gdx.graphics.isFullscreen());
        } catch (Throwable fullscreenError) {
            writer.println("Fullscreen: unavailable (" + fullscreenError + ")");
        }

        // Player-controlled display settings.
        try {
            Settings s = game.settings;
            writer.println("LandscapeMode: " + s.isLandscapeMode() + "  mirroredHud=" + s.isHudOnRight());
            writer.println("Zoom: " + s.getScalePercent() + "%   tileSize=" + s.getTileSize());
            writer.println("Viewport: " + s.getViewX() + "x" + s.getViewY()
                    + " tiles   offset=" + (s.getZoneX() - s.getViewX() / 2) + "," + (s.getZoneY() - s.getViewY() / 2));
            writer.println("Language: " + s.getLanguage());
        } catch (Throwable ignored) {
        }

        // GL info
        try {
            String gl = Assets.getGlInfo();
            if (gl != null) writer.println("GL: " + gl);
        } catch (Throwable ignored) {
        }

        // Memory + uptime
        try {
            Runtime rt = Runtime.getRuntime();
            // Bytes to whole MB by integer division. For example, 300,000,000 bytes gives 286.
            long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024L * 1024L);
            long maxMb = rt.maxMemory() / (1024L * 1024L);
            // Shares the try with the Java heap figures, so a native-heap failure drops the whole
            // Heap line.
            long nativeMb = Gdx.app.getNativeHeap() / (1024L * 1024L);
            writer.println("Heap: " + usedMb + "MB used / " + maxMb + "MB max   native=" + nativeMb + "MB");
        } catch (Throwable ignored) {
        }
        try {
            // Measured from CrashReporter class load, not process start, and truncated to whole
            // seconds.
            long uptimeSec = (TimeUtils.millis() - startTimeMillis) / 1000L;
            writer.println("Uptime: " + uptimeSec + "s   frames=" + Gdx.graphics.getFrameId() + "   fps=" + Gdx.graphics.getFramesPerSecond());
        } catch (Throwable ignored) {
        }

        writer.println();
        try {
            // The stack trace always comes last, after a blank line.
            error.printStackTrace(writer);
        } catch (Throwable ignored) {
        }
        writer.flush();
        return buffer.toString();
    }

    /** Starts, at most once, a background thread that uploads crash files left in the crash directory. */
    public static void scheduleUpload(final GameClient uploader) {
        // Returns before taking the once flag, so a later call with a real uploader can still
        // start the pass.
        if (uploader == null) return;
        if (!uploadStarted.compareAndSet(false, true)) return;
        Thread t = new Thread(() -> {
            try {
                // Short delay before uploading.
                Thread.sleep(3000);
                uploadPending(uploader);
            } catch (InterruptedException ignored) {
            } catch (Throwable ignored) {
            }
        }, "CrashReportUpload");
        // A daemon, so a pending sleep or upload never delays process exit.
        t.setDaemon(true);
        t.start();
    }

    /** Deletes a file, ignoring any error. */
    private static void deleteQuietly(final FileHandle file) {
        try {
            file.delete();
        } catch (Throwable ignored) {
        }
    }

    /** Uploads pending crash_*.log files in the crash directory (at most 5), deleting stale or empty ones. */
    private static void uploadPending(final GameClient uploader) {
        if (Gdx.files == null) return;
        FileHandle dir = crashDirectory();
        if (!dir.exists() || !dir.isDirectory()) return;
        FileHandle[] files = dir.list();
        if (files == null || files.length == 0) return;
        // sorted by name, i.e. oldest first
        Arrays.sort(files, (a, b) -> a.name().compareTo(b.name()));
        // 30 days = 2,592,000,000 ms.
        final long maxAgeMs = 30L * 24L * 60L * 60L * 1000L; // 30 days
        final long now = System.currentTimeMillis();
        int uploaded = 0;
        for (FileHandle f : files) {
            if (f.isDirectory()) continue;
            String name = f.name();
            // sent_ files are never uploaded or deleted here, not even when stale.
            if (!name.startsWith("crash_") || !name.endsWith(".log")) continue;
            // delete stale files
            long age = f.lastModified() > 0L ? now - f.lastModified() : 0L;
            if (age > maxAgeMs) {
                deleteQuietly(f);
                continue;
            }
            // Checked after the staleness test, but breaking ends the pass. Stale files past the
            // fifth upload wait for a later session.
            if (uploaded >= 5) break; // cap per session
            String details;
            try {
                details = f.readString("UTF-8");
            } catch (Throwable ioErr) {
                // An unreadable file is deleted, not retried.
                deleteQuietly(f);
                continue;
            }
            if (details == null || details.trim().isEmpty()) {
                deleteQuietly(f);
                continue;
            }
            // cap size to avoid massive uploads
            if (details.length() > 15000) details = details.substring(0, 15000);
            try {
                uploader.sendText(details);
            } catch (Throwable netErr) {
                // stop and keep all remaining files for later
                System.out.println("[CrashReporter] upload failed, keeping " + f.name() + ": " + netErr);
                // The failed file and all later ones stay for the next session.
                break;
            }
            // Deleted only after upload() returns normally.
            deleteQuietly(f);
            uploaded++;
            System.out.println("[CrashReporter] uploaded " + f.name());
        }
    }

    /**
     * Fallback display of the report: logged via {@code Gdx.app.error} on Android and iOS,
     * otherwise shown in a Swing dialog, or printed to stderr if that is not possible.
     */
    private static void showFallbackDialog(final String details) {
        // Mobile: log the report.
        try {
            // Mobile gets a log entry only, never a dialog.
            if (Gdx.app != null && (Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS)) {
                Gdx.app.error("CrashReporter", details);
                return;
            }
        } catch (Throwable ignored) {
        }
        // Desktop: try swing dialog.
        try {
            // Swing is reached by reflection. When the classes are absent, Class.forName throws
            // and the report goes to stderr.
            Class<?> swingUtilities = Class.forName("javax.swing.SwingUtilities");
            // invokeAndWait returns once the dialog is closed, so the caller's attemptExit does not
            // end the process before the dialog is seen.
            swingUtilities.getMethod("invokeAndWait", Runnable.class).invoke(null, (Runnable) () -> {
                try {
                    Class<?> textArea = Class.forName("javax.swing.JTextArea");
                    Object area = textArea.getConstructor(String.class, int.class, int.class)
                            .newInstance(details, 25, 90);
                    textArea.getMethod("setEditable", boolean.class).invoke(area, false);
                    Class<?> pane = Class.forName("javax.swing.JScrollPane");
                    Object scroll = pane.getConstructor(Class.forName("java.awt.Component"))
                            .newInstance(area);
                    Class<?> opt = Class.forName("javax.swing.JOptionPane");
                    opt.getMethod("showMessageDialog", Class.forName("java.awt.Component"), Object.class,
                            String.class, int.class).invoke(null, null, scroll, "DORVABEX - Erro", 0);
                } catch (Throwable ignored) {
                    // headless or swing missing – print instead.
                    System.err.println(details);
                }
            });
        } catch (Throwable ignored) {
            System.err.println(details);
        }
    }
}
