/*
 * Robolectric tests of how AndroidLauncher starts. With no host in the intent or the preferences
 * it starts ServerActivity and finishes. With a host it trims it, saves it, publishes it as a
 * system property, seeds the packs and runs GameApp. One test drives libGDX's Android graphics by
 * hand to get a frame drawn, and another checks that only a finishing launcher kills the process
 * on destroy.
 */
package com.torvatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import app.ui.FakeGl;
import app.ui.GameApp;
import app.ui.MainMenu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {

    /**
     * The host property and Robolectric's record of killed processes outlive a test, so both are
     * cleared to keep one test's state out of the next.
     */
    @After
    public void clearHost() {
        System.clearProperty("dorvabex.host");
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void withoutAHostItOpensTheServerFormAndFinishes() {
        ActivityController<AndroidLauncher> controller = Robolectric.buildActivity(AndroidLauncher.class).create();
        AndroidLauncher launcher = controller.get();

        // Reads and removes the next intent the activity started; null would mean it started
        // nothing.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ServerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // Its end leaves the process, and with it the form just started, alive.
        controller.destroy();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void withAHostItSavesItSeedsThePacksAndStartsTheGame() {
        // The padding around the address checks that the launcher trims it before saving and
        // publishing it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidLauncher.class)
                .putExtra(AndroidLauncher.KEY_HOST, " 127.0.0.1 ");
        // Shown, so that its window has the insets libGDX reads.
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class, intent).create().visible().get();

        assertEquals("127.0.0.1", launcher.getSharedPreferences(AndroidLauncher.PREFS, Context.MODE_PRIVATE)
                .getString(AndroidLauncher.KEY_HOST, null));
        assertEquals("127.0.0.1", System.getProperty("dorvabex.host"));
        assertTrue(new File(launcher.getFilesDir(), "DORVABEX/pack3/dictionary040.cli").isFile());

        GameApp game = (GameApp) launcher.getApplicationListener();
        assertEquals("127.0.0.1", game.getSettings().getHostAddress());
        // Robolectric gives the GL view no surface: the test hands libGDX's graphics one, and the
        // game draws with FakeGl in place of the GL that libGDX sets up on a device.
        AndroidGraphics graphics = (AndroidGraphics) launcher.getGraphics();
        // Answers glGetString with a version string and every other GL10 call with null; it only
        // has to get through the surface callbacks.
        GL10 surface = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString") ? "OpenGL ES 2.0" : null);
        graphics.onSurfaceCreated(surface, null);
        // Assigned only after onSurfaceCreated, so FakeGl replaces whatever GL that call set up
        // before the resize and the frame below.
        Gdx.gl = Gdx.gl20 = FakeGl.create();
        graphics.onSurfaceChanged(surface, 1280, 720);
        // One drawn frame is enough for the game to reach MainMenu; the screen's text becomes the
        // failure message.
        graphics.onDrawFrame(surface);
        assertTrue(String.valueOf(game.getScreen()), game.getScreen() instanceof MainMenu);
    }

    @Test
    public void withOnlyASavedHostItStartsTheGame() {
        // commit writes synchronously, so the value is in place before the launcher reads it in
        // onCreate.
        RuntimeEnvironment.getApplication().getSharedPreferences(AndroidLauncher.PREFS, Context.MODE_PRIVATE)
                .edit().putString(AndroidLauncher.KEY_HOST, "saved.example").commit();
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).create().get();

        // No started intent and no finish: the saved host alone is enough to skip the form.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(launcher.isFinishing());
        assertEquals("saved.example", System.getProperty("dorvabex.host"));
    }

    @Test
    public void destroyKillsTheProcessOnlyWhenFinishing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidLauncher.class)
                .putExtra(AndroidLauncher.KEY_HOST, "127.0.0.1");
        Robolectric.buildActivity(AndroidLauncher.class, intent).create().destroy();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        ActivityController<AndroidLauncher> finishing = Robolectric.buildActivity(AndroidLauncher.class, intent).create();
        // finish() before destroy is the only case here in which the process is killed.
        finishing.get().finish();
        finishing.destroy();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
