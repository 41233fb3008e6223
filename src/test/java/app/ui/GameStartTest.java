/*
 * Checks that GameApp, run under libGDX's headless backend with FakeGl, opens on MainMenu with
 * English labels, and that Assets.loadGraphics(null) still sets the dictionary. The helpers start
 * the app and return only once its loop has run a posted runnable. They run callables on the
 * render thread through onGdx and await, and read private fields by reflection. Each test pairs
 * start with stop in a finally block, because Assets holds static state that the next start
 * reuses.
 */
package app.ui;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class GameStartTest {

    /**
     * Walks the tree depth-first, so label texts come out in child order.
     */
    static void texts(Actor actor, List<String> out) {
        if (actor instanceof Label) out.add(((Label) actor).getText().toString());
        if (actor instanceof Group) for (Actor child : ((Group) actor).getChildren()) texts(child, out);
    }

    /** The first actor under root that has a listener of the type, or null. */
    public static Actor withListener(Actor root, Class<?> type) {
        // The root's own listeners are checked before its children, so a matching ancestor wins
        // over any descendant.
        for (com.badlogic.gdx.scenes.scene2d.EventListener l : root.getListeners()) if (type.isInstance(l)) return root;
        if (root instanceof Group) {
            for (Actor child : ((Group) root).getChildren()) {
                Actor found = withListener(child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts GameApp under the headless backend and returns it once its first screen is up. */
    public static HeadlessApplication start(GameApp game) throws Exception {
        // Both GL fields are set before the application is built, so nothing in startup meets a
        // null GL.
        Gdx.gl = Gdx.gl20 = FakeGl.create();
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        // Each start gets its own new temporary directory, so preferences written by one test
        // never reach the next.
        config.preferencesDirectory = Files.createTempDirectory("prefs").toString() + "/";
        HeadlessApplication app = new HeadlessApplication(game, config);
        CompletableFuture<Void> up = new CompletableFuture<>();
        // A posted runnable runs on the loop thread only after the game is created, so this
        // completing means the first screen exists; waiting longer than 60 s throws
        // TimeoutException.
        app.postRunnable(() -> up.complete(null));
        up.get(60, TimeUnit.SECONDS);
        return app;
    }

    /** Ends the application and waits for its thread: the assets are static, the next start must not meet them half disposed. */
    public static void stop(HeadlessApplication app) throws Exception {
        app.exit();
        // The loop thread is private, so it is read by reflection; if it is still alive after 30
        // s, stop returns anyway.
        Field loop = HeadlessApplication.class.getDeclaredField("mainLoopThread");
        loop.setAccessible(true);
        ((Thread) loop.get(app)).join(30000);
    }

    /** Waits until the check, run on the render thread, holds. */
    public static void await(java.util.concurrent.Callable<Boolean> check) throws Exception {
        // Polls every 20 ms, one round trip to the render thread per check, and fails once 15 s
        // have passed.
        long end = System.currentTimeMillis() + 15000;
        while (!onGdx(check)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field inherited from a superclass
        // is not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static <T> T onGdx(java.util.concurrent.Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void startsToTheMainMenuWithEnglishLabels() throws Exception {
        GameApp game = new GameApp();
        HeadlessApplication app = start(game);
        try {
            List<String> labels = onGdx(() -> {
                assertTrue(String.valueOf(game.getScreen()), game.getScreen() instanceof MainMenu);
                List<String> out = new ArrayList<>();
                texts(((Stage) field(game.getScreen(), "stage")).getRoot(), out);
                return out;
            });
            String create = Assets.translate("en", "id_create_character");
            // If translate returned the key itself, the contains check below would prove nothing
            // about English text.
            assertNotEquals("id_create_character", create);
            assertTrue(labels.toString(), labels.contains(create));
        } finally {
            stop(app);
        }
    }

    /** Graphics loaded without settings (the volumes stay) still go on to the dictionary in local storage. */
    @Test
    public void graphicsLoadedWithoutSettingsStillLoadTheDictionary() throws Exception {
        HeadlessApplication app = start(new GameApp());
        File local = Files.createTempDirectory("local").toFile();
        // The link makes the temporary local directory show stubs/packs under that name.
        Files.createSymbolicLink(new File(local, "DORVABEX").toPath(), new File("stubs/packs").getAbsoluteFile().toPath());
        com.badlogic.gdx.Files real = Gdx.files;
        // Saved here so the finally block can restore the shared static state.
        ShortTable before = Assets.dictionaryRef;
        try {
            assertNotNull(onGdx(() -> {
                Gdx.files = new LoginFlowTest.LocalIn(real, local);
                // Cleared first, so a non-null result can only come from this loadGraphics call.
                Assets.dictionaryRef = null;
                Assets.loadGraphics(null);
                return Assets.dictionaryRef;
            }));
        } finally {
            Gdx.files = real;
            Assets.dictionaryRef = before;
            stop(app);
        }
    }
}
