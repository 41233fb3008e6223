package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CrashTest {

    /** The crash folder as CrashReporter finds it off Android, under the given home. */
    static File crashDir(File home) {
        String xdg = System.getenv("XDG_DATA_HOME");
        return new File((xdg != null && !xdg.isEmpty() ? xdg : home + "/.local/share") + "/DorvaBex/crashes");
    }

    /** CrashReporter keeps process-wide once-flags; a test that uses one puts it back. */
    static AtomicBoolean flag(String name) throws Exception {
        Field f = CrashReporter.class.getDeclaredField(name);
        f.setAccessible(true);
        return (AtomicBoolean) f.get(null);
    }

    static String[] names(File dir) {
        String[] n = dir.list();
        if (n == null) return new String[0];
        Arrays.sort(n);
        return n;
    }

    @Test
    public void exceptionInAScreenSavesTheReportAndShowsCrashScreen() throws Exception {
        String home = System.getProperty("user.home");
        File tmp = Files.createTempDirectory("home").toFile();
        GameApp game = new GameApp();
        HeadlessApplication app = GameStartTest.start(game);
        System.setProperty("user.home", tmp.getPath());
        try {
            GameStartTest.onGdx(() -> {
                game.settings.setZone(1016, 1012, 7);
                game.setScreen(new ScreenAdapter() {
                    @Override
                    public void render(float delta) {
                        throw new IllegalStateException("broken screen 4711");
                    }
                });
                return null;
            });
            for (int i = 0; i < 100 && !(game.getScreen() instanceof CrashScreen); i++) Thread.sleep(50);
            assertTrue(String.valueOf(game.getScreen()), game.getScreen() instanceof CrashScreen);
            String shown = ((CrashScreen) game.getScreen()).details;
            assertTrue(shown, shown.contains("broken screen 4711") && shown.startsWith("=== DORVABEX CRASH REPORT ==="));
            // The viewport's offset is its top-left cell.
            assertTrue(shown, shown.contains("offset=" + (1016 - game.settings.getViewX() / 2) + "," + (1012 - game.settings.getViewY() / 2)));
            File dir = crashDir(tmp);
            List<String> saved = new ArrayList<>();
            for (String n : names(dir)) {
                if ((n.startsWith("crash_") || n.startsWith("sent_")) && n.endsWith(".log")
                        && new String(Files.readAllBytes(new File(dir, n).toPath()), StandardCharsets.UTF_8).equals(shown)) {
                    saved.add(n);
                    new File(dir, n).delete();
                }
            }
            assertEquals(1, saved.size());
        } finally {
            System.setProperty("user.home", home);
            flag("handlingCrash").set(false);
            GameStartTest.stop(app);
        }
    }

    /**
     * On game entry the reports left over are sent as 206 through GameClient, oldest first and at
     * most five; reports older than 30 days are deleted unsent, sent ones stay.
     */
    @Test
    public void gameEntryUploadsOldReportsThroughGameClient() throws Exception {
        String home = System.getProperty("user.home");
        File tmp = Files.createTempDirectory("home").toFile();
        File dir = crashDir(tmp);
        dir.mkdirs();
        for (int i = 1; i <= 6; i++) Files.writeString(new File(dir, "crash_2026010" + i + "_000000_1.log").toPath(), "report " + i);
        File stale = new File(dir, "crash_20250101_000000_1.log");
        Files.writeString(stale.toPath(), "stale report");
        stale.setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        Files.writeString(new File(dir, "sent_20260101_000000_1.log").toPath(), "sent before");
        Files.writeString(new File(dir, "crash_20260100_000000_1.log").toPath(), "  ");

        GameApp game = new GameApp();
        HeadlessApplication app = GameStartTest.start(game);
        System.setProperty("user.home", tmp.getPath());
        ShortTable dictionary = Assets.dictionaryRef;
        try (TestPeer peer = new TestPeer()) {
            Assets.dictionaryRef = new ShortTable(Files.readAllBytes(new File("stubs/packs/pack3/dictionary040.cli").toPath()));
            GameClient client = new GameClient(game.settings, game, null);
            client.connect("127.0.0.1", peer.port());
            assertNotNull("login", peer.next(3, 10));
            flag("uploadStarted").set(false);
            // The server's 13 (no tokens: tile 0's code is the bits 1, 0; no sprites, no segments) enters the world.
            peer.send(13, 1, 0, 0);
            assertNotNull("entered", peer.next(14, 10));
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                byte[] f = peer.next(206, 10);
                assertNotNull("upload " + (i + 1), f);
                assertEquals(36, (f[1] & 0xFF) | (f[2] & 0xFF) << 8);
                texts.add(new String(f, 4, f[3] & 0xFF, StandardCharsets.UTF_8));
            }
            assertEquals(List.of("report 1", "report 2", "report 3", "report 4", "report 5"), texts);
            assertNull(peer.next(206, 1));
            for (int i = 0; i < 50 && new File(dir, "crash_20260105_000000_1.log").exists(); i++) Thread.sleep(50);
            assertEquals(List.of("crash_20260106_000000_1.log", "sent_20260101_000000_1.log"), Arrays.asList(names(dir)));
        } finally {
            Assets.dictionaryRef = dictionary;
            System.setProperty("user.home", home);
            GameStartTest.stop(app);
        }
    }
}
