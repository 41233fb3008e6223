/*
 * Tests the settings screens and the storage behind them. Menu entries are run through their
 * MenuAction actions, and the results are checked in two ways: in the XML string ConfigManager
 * keeps in libGDX preferences, and by loading that XML into a new Settings. Reflection helpers
 * read the private entry lists of DialogScreen, so tests can find an entry by the start of its
 * label. Several tests swap Gdx.audio, Gdx.graphics, Gdx.files or Gdx.input for proxies and put
 * the originals back in finally. A last test covers how RegionRouter picks a host from system
 * properties.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SettingsTest {

    /** Every entry of a menu screen: rows, sliders, buttons and Back. */
    @SuppressWarnings("unchecked")
    static List<MenuAction> entries(Object screen) throws Exception {
        List<MenuAction> out = new ArrayList<>();
        // The fields are read in a fixed order: the list fields add all their entries, a single
        // entry is added as it is, and a null field is skipped.
        for (String name : new String[] {"items", "sliderItems", "buttonItems", "backItem"}) {
            // Looked up on DialogScreen itself rather than on screen.getClass(), so subclasses
            // work; a missing field name throws NoSuchFieldException.
            Field f = DialogScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(screen);
            if (v instanceof List) out.addAll((List<MenuAction>) v);
            else if (v != null) out.add((MenuAction) v);
        }
        return out;
    }

    static MenuAction entry(Object screen, String labelStart) throws Exception {
        // The first match in entries order wins, and entries with a null label are skipped. The
        // failure message lists every label to show what was on screen.
        for (MenuAction a : entries(screen)) if (a.getLabel() != null && a.getLabel().startsWith(labelStart)) return a;
        throw new AssertionError("no entry " + labelStart + " in " + labels(screen));
    }

    static List<String> labels(Object screen) throws Exception {
        List<String> out = new ArrayList<>();
        for (MenuAction a : entries(screen)) out.add(a.getLabel());
        return out;
    }

    static String savedXml() {
        // Returns the empty string when nothing has been saved under that preferences key yet.
        return Gdx.app.getPreferences("DORVABEX_SETTINGS_CACHE").getString("settings_xml", "");
    }

    @Test
    public void settingsMenuTogglesCyclesRegionSetsVolumesSavesAndARestartReadsThem() throws Exception {
        GameApp game = new GameApp();
        HeadlessApplication app = GameStartTest.start(game);
        Audio before = Gdx.audio;
        RecordingAudio audio = new RecordingAudio();
        // Sound 9 loops without end, so it is still playing when the slider changes. Music 1 has a
        // very short fade-in, so it soon reaches its target volume.
        String pack = SoundTest.pack("<setting id=\"9\"><sound file=\"hum\" repetitions=\"infinite\"/></setting>",
                "<setting id=\"1\"><sound file=\"theme\" fadeInDuration=\"0.01\"/></setting>", "hum.ogg", "theme.ogg");
        try {
            // Swapped in after the app has started, so AudioManager.initialize below builds its
            // sounds and musics on the recorder.
            Gdx.audio = audio.create();
            GameStartTest.onGdx(() -> {
                AudioManager.initialize(pack);
                AudioManager.playSound(9);
                AudioManager.playMusic(1);
                game.setScreen(SettingsScreens.createSettingsMenu(game));
                // Flips every toggle once; the checks below expect showFps to end true and the
                // other three flags false.
                for (MenuAction a : entries(game.getScreen())) if (a instanceof ToggleItem) ((ToggleItem) a).toggle();
                entry(game.getScreen(), "Region").getAction().run();
                // Two presses on Region must land on North America, which is saved as NA.
                entry(game.getScreen(), "Region").getAction().run();
                assertTrue(labels(game.getScreen()).contains("Region: North America"));
                SliderItem sfx = (SliderItem) entry(game.getScreen(), Assets.translate("en", "id_sound_effect_volume"));
                SliderItem music = (SliderItem) entry(game.getScreen(), Assets.translate("en", "id_ambient_volume"));
                // Calls the slider consumers directly, as dragging would, with effects at 0.25 and
                // ambient at 0.5.
                sfx.getValueConsumer().accept(0.25f);
                music.getValueConsumer().accept(0.5f);
                // Save stores the settings and leaves for the main menu, which is checked once
                // onGdx returns.
                entry(game.getScreen(), Assets.translate("en", "id_save")).getAction().run();
                return null;
            });
            // The looping sound gets the new volume for its id 7, the id the recorder returns from
            // every play.
            assertTrue("the loop follows the slider", audio.calls.contains("hum.ogg.setVolume 7 0.25"));
            // The music's own volume is 1, so its level must settle at 1 x 0.5 = 0.5. The fade
            // runs over time, so the test polls for it.
            SoundTest.waitFor("music: base 1 x master 0.5", () -> Math.abs(audio.volume("theme.ogg") - 0.5f) < 1e-6);
            assertTrue(game.getScreen() instanceof MainMenu);
            String xml = savedXml();
            for (String key : new String[] {"<showFps>true<", "<circleBarsEnabled>false<", "<questIndicatorEnabled>false<",
                    "<showCreatureLevels>false<", "<proxyRegion>NA<", "<soundSfx>0.25<", "<soundMusic>0.5<"})
                assertTrue(key + " in " + xml, xml.contains(key));

            // A new Settings loaded from the same preferences stands for a restart of the game.
            Settings restarted = new Settings();
            GameStartTest.onGdx(() -> {
                ConfigManager.load(restarted);
                return null;
            });
            assertTrue(restarted.isShowFps());
            assertFalse(restarted.isCircularBars() || restarted.isQuestIndicator() || restarted.isShowCreatureLevels());
            assertEquals("NA", restarted.getRegion());
            assertEquals(0.25f, restarted.getSfxVolume(), 1e-6);
            assertEquals(0.5f, restarted.getAmbientVolume(), 1e-6);

            GameStartTest.onGdx(() -> {
                game.setScreen(SettingsScreens.createSettingsMenu(game));
                ((ToggleItem) entry(game.getScreen(), "Circular")).toggle();
                entry(game.getScreen(), Assets.translate("en", "id_back")).getAction().run();
                return null;
            });
            assertTrue(game.getScreen() instanceof MainMenu);
            assertTrue("a toggle that saves at once", savedXml().contains("<circleBarsEnabled>true<"));
        } finally {
            GameStartTest.onGdx(() -> {
                AudioManager.stopAll();
                return null;
            });
            Gdx.audio = before;
            GameStartTest.stop(app);
        }
    }

    @Test
    public void aTileSizeChangeClearsLocalDataReloadsAssetsAndReturnsToSettings() throws Exception {
        GameApp game = new GameApp();
        HeadlessApplication app = GameStartTest.start(game);
        // A temporary local storage holds the pack2 and pack5 folders and a packs.properties file,
        // so the test can see which ones the resolution change removes.
        File local = Files.createTempDirectory("local").toFile();
        new File(local, "DORVABEX/pack2").mkdirs();
        new File(local, "DORVABEX/pack5").mkdirs();
        Files.writeString(new File(local, "DORVABEX/packs.properties").toPath(), "pack2=1");
        Object files = Gdx.files;
        com.badlogic.gdx.Graphics graphics = Gdx.graphics;
        try {
            // An anonymous subclass is needed because the DisplayMode constructor is not public;
            // it reports a 1920 x 1080 monitor.
            com.badlogic.gdx.Graphics.DisplayMode monitor = new com.badlogic.gdx.Graphics.DisplayMode(1920, 1080, 60, 32) { };
            // Answers getDisplayMode with the fake monitor and hands every other call to the real
            // headless graphics.
            Gdx.graphics = (com.badlogic.gdx.Graphics) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {com.badlogic.gdx.Graphics.class}, (p, m, a) ->
                            m.getName().equals("getDisplayMode") ? monitor : m.invoke(graphics, a));
            com.badlogic.gdx.Files real = Gdx.files;
            // Points getLocalStoragePath at the temporary folder with a trailing separator; every
            // other call goes to the real Files.
            Gdx.files = (com.badlogic.gdx.Files) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {com.badlogic.gdx.Files.class}, (p, m, a) ->
                            m.getName().equals("getLocalStoragePath") ? local.getPath() + File.separator : m.invoke(real, a));
            List<ResolutionOption> options = List.of(new ResolutionOption(new com.badlogic.gdx.math.Vector2(720f, 1280f), 32));
            GameStartTest.onGdx(() -> {
                // Opens the resolution picker built from a single 720 x 1280 option with tile size
                // 32, then chooses that option.
                new ResolutionItem(game, options).getAction().run();
                entry(game.getScreen(), "720 x 1280").getAction().run();
                return null;
            });
            assertTrue(game.getScreen() instanceof DialogScreen);
            assertTrue(labels(game.getScreen()).contains("Resolution"));
            assertEquals(32, game.settings.getTileSize());
            assertEquals(720, game.settings.getWindowWidth());
            assertTrue(savedXml().contains("<res>32<") && savedXml().contains("<gameResolution>720x1280<"));
            // The change must delete pack2 and packs.properties but keep pack5.
            assertFalse(new File(local, "DORVABEX/pack2").exists() || new File(local, "DORVABEX/packs.properties").exists());
            assertTrue("the sound pack stays", new File(local, "DORVABEX/pack5").exists());
            // The assets must be loaded again, so a known texture is present after the reload.
            assertTrue(Assets.getAssetManager().isLoaded("pack1/news_1.png"));
            assertNotNull(Assets.settingsIdle);
            GameStartTest.onGdx(() -> {
                // Renders one frame to show that the returned settings screen draws with the
                // reloaded assets without throwing.
                game.getScreen().render(0.016f);
                return null;
            });
        } finally {
            Gdx.graphics = graphics;
            Gdx.files = (com.badlogic.gdx.Files) files;
            GameStartTest.stop(app);
        }
    }

    /** An Input that keeps its processor (the headless one drops it). */
    static Input keepingInput() {
        InputProcessor[] held = new InputProcessor[1];
        return (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[] {Input.class}, (p, m, a) -> {
            // Keeps whichever processor a screen installs and returns it from getInputProcessor,
            // so the test can send key presses to it directly.
            if (m.getName().equals("setInputProcessor")) held[0] = (InputProcessor) a[0];
            if (m.getName().equals("getInputProcessor")) return held[0];
            Class<?> r = m.getReturnType();
            return r == boolean.class ? false : r == int.class || r == long.class || r == float.class ? (Object) 0 : null;
        });
    }

    @Test
    public void controlsRebindAKeyEscapeCancelsAndResetRestores() throws Exception {
        GameApp game = new GameApp();
        HeadlessApplication app = GameStartTest.start(game);
        Input before = Gdx.input;
        // The static prefs field of KeyBindings is set to null through reflection both before and
        // after the test.
        Field prefs = KeyBindings.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        try {
            Gdx.input = keepingInput();
            prefs.set(null, null);
            GameStartTest.onGdx(() -> {
                game.setScreen(SettingsScreens.createControlsMenu(game));
                // Choosing the Chat entry starts a prompt that takes the next key from the
                // installed input processor, so pressing T rebinds Chat to T.
                entry(game.getScreen(), "Chat: [Enter]").getAction().run();
                Gdx.input.getInputProcessor().keyDown(Input.Keys.T);
                // Escape cancels the prompt for the attack skill, so that skill keeps Q.
                entry(game.getScreen(), "Use attack skill: [Q]").getAction().run();
                Gdx.input.getInputProcessor().keyDown(Input.Keys.ESCAPE);
                return null;
            });
            assertEquals(Input.Keys.T, KeyBindings.getKeyCode(GameKey.CHAT));
            assertEquals(Input.Keys.Q, KeyBindings.getKeyCode(GameKey.USE_SKILL_1));
            // The binding is stored in the keybinds preferences under the GameKey name; -1 would
            // mean nothing was written.
            assertEquals(Input.Keys.T, Gdx.app.getPreferences("dorvabex_keybinds").getInteger("CHAT", -1));
            assertTrue(labels(game.getScreen()).contains("Chat: [T]"));
            // Once the prompt has ended, the screen's Stage must be the input processor again.
            assertTrue("the prompt hands input back", Gdx.input.getInputProcessor() instanceof com.badlogic.gdx.scenes.scene2d.Stage);

            GameStartTest.onGdx(() -> {
                // Reset must bring Chat back to Enter, both in memory and in the stored
                // preferences.
                entry(game.getScreen(), "Reset").getAction().run();
                return null;
            });
            assertEquals(Input.Keys.ENTER, KeyBindings.getKeyCode(GameKey.CHAT));
            assertEquals(Input.Keys.ENTER, Gdx.app.getPreferences("dorvabex_keybinds").getInteger("CHAT", -1));
            assertTrue(labels(game.getScreen()).contains("Chat: [Enter]"));
        } finally {
            prefs.set(null, null);
            Gdx.input = before;
            GameStartTest.stop(app);
        }
    }

    /** The values the settings menu test leaves out come back under their XML keys, the saved characters included. */
    @Test
    public void configManagerRoundTrip() throws Exception {
        HeadlessApplication app = GameStartTest.start(new GameApp());
        try {
            Settings s = new Settings();
            s.setLanguage("pt");
            s.setLastNewsId(7);
            // A null region is written as AUTO and read back as AUTO.
            s.setRegion(null);
            s.setScalePercentValue(140);
            s.setMusicVolume(0.3f);
            s.setTileSize(32);
            s.setLandscapeMode(true);
            s.setHudOnRight(true);
            s.setJoystickOutsideHud(true);
            s.setHpMpShowPercent(true);
            s.addCharacter(new CharacterEntry("1.6", "Ana", "pw", 1, 12, "2026-01-02 10:00", "3", "1", "always"));
            s.addCharacter(new CharacterEntry("1.6", "Bo", "", 2, 0, "", "", "", "never"));
            Settings t = new Settings();
            // The target already holds a stale character, so the check for exactly two characters
            // shows that load replaces the list rather than adding to it.
            t.addCharacter(new CharacterEntry("1.6", "stale", "", 1, 0, "", "", "", "never"));
            GameStartTest.onGdx(() -> {
                ConfigManager.save(s);
                ConfigManager.load(t);
                return null;
            });
            String xml = savedXml();
            // Several XML keys differ from the setter names: setHudOnRight writes
            // landscapeHudMirrored, setScalePercentValue writes mobileZoomPercent, and
            // setLastNewsId writes lastMessageOfTheDayNumber.
            for (String key : new String[] {"<landscapeMode>true<", "<landscapeHudMirrored>true<", "<joystickOutsideHud>true<",
                    "<hpMpShowPercent>true<", "<proxyRegion>AUTO<", "<mobileZoomPercent>140<", "<lastMessageOfTheDayNumber>7<"})
                assertTrue(key + " in " + xml, xml.contains(key));
            assertEquals("pt", t.getLanguage());
            assertEquals(7, t.getLastNewsId());
            assertEquals("AUTO", t.getRegion());
            assertEquals(140, t.getScalePercent());
            assertEquals(32, t.getTileSize());
            assertEquals(0.3f, t.getMusicVolume(), 1e-6);
            assertTrue(t.isLandscapeMode() && t.isHudOnRight() && t.isJoystickOutsideHud() && t.isHpMpShowPercent());
            assertEquals(2, t.getCharacters().size());
            CharacterEntry a = t.getCharacters().get(0), b = t.getCharacters().get(1);
            assertEquals(List.of("Ana", "pw", "2026-01-02 10:00", "3", "1", "always"),
                    List.of(a.name, a.password, a.lastLogin, a.vocation, a.gender, a.savePassword));
            assertEquals(1, a.worldNr);
            assertEquals(12, a.levelNr);
            assertEquals("Bo", b.name);
            assertEquals(2, b.worldNr);

            GameStartTest.onGdx(() -> {
                // Stores a truncated XML document; load must then rewrite the cache from the
                // current values in t, so language pt shows up again.
                Gdx.app.getPreferences("DORVABEX_SETTINGS_CACHE").putString("settings_xml", "<settings><res>x</res>").flush();
                ConfigManager.load(t);
                return null;
            });
            assertTrue("a corrupt cache is replaced by the current values", savedXml().contains("<language>pt<"));
        } finally {
            GameStartTest.stop(app);
        }
    }

    @Test
    public void resolveHostRoutesOnlyAKnownRegionWithAHost() {
        Settings s = new Settings();
        try {
            // The EU host is padded with spaces, and the result must come back trimmed.
            System.setProperty("dorvabex.region.EU", " eu.example ");
            System.setProperty("dorvabex.region.XX", "xx.example");
            // With no region set, the given default host is returned unchanged.
            assertEquals("h", RegionRouter.resolveHost(s, "h"));
            s.setRegion("EU");
            assertEquals("eu.example", RegionRouter.resolveHost(s, "h"));
            // NA has no property set, so it falls back to the default host.
            s.setRegion("NA");
            assertEquals("h", RegionRouter.resolveHost(s, "h"));
            // XX has a host property but is not a known region, so it is not routed.
            s.setRegion("XX");
            assertEquals("h", RegionRouter.resolveHost(s, "h"));
            s.setRegion(null);
            assertEquals("h", RegionRouter.resolveHost(s, "h"));
        } finally {
            System.clearProperty("dorvabex.region.EU");
            System.clearProperty("dorvabex.region.XX");
        }
    }
}
