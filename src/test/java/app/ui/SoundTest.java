/*
 * Tests sound playback with RecordingAudio in place of Gdx.audio. pack writes a temporary sound
 * pack folder, and the checks search the recorded call strings by prefix. The first test connects
 * a GameClient to a local TestPeer and sends it packets. Those packets are handled off the test
 * thread, so results are polled with waitFor. The second test calls SfxManager directly.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class SoundTest {

    /** A pack5-like folder: soundfx.xml and music.xml beside empty sound files. */
    static String pack(String sfx, String music, String... files) throws Exception {
        // Empty files are enough because the recorder never reads them. The returned path ends in
        // a separator, so file names can be appended straight to it.
        Path dir = Files.createTempDirectory("pack5");
        Files.writeString(dir.resolve("soundfx.xml"), "<settings>" + sfx + "</settings>");
        Files.writeString(dir.resolve("music.xml"), "<settings>" + music + "</settings>");
        for (String f : files) Files.write(dir.resolve(f), new byte[0]);
        return dir.toString() + File.separator;
    }

    static List<String> matching(RecordingAudio audio, String prefix) {
        List<String> out = new ArrayList<>();
        // The list is locked while it is walked, since the client thread may add calls during the
        // loop.
        synchronized (audio.calls) {
            for (String c : audio.calls) if (c.startsWith(prefix)) out.add(c);
        }
        return out;
    }

    static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, about 5 s, then checks once more, so a timeout
        // fails with the given message.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(what, done.getAsBoolean());
    }

    /** Server packets 192 and 193 and the event packet play through AudioManager; the frames fade the music. */
    @Test
    public void serverSoundMusicAndEventPacketsPlayAndMusicFadesEachFrame() throws Exception {
        GameApp game = new GameApp();
        HeadlessApplication app = GameStartTest.start(game);
        Audio before = Gdx.audio;
        RecordingAudio audio = new RecordingAudio();
        String dir = pack("<setting id=\"5\"><sound file=\"step\" pitch=\"80-120\"/></setting>",
                "<setting id=\"1\"><sound file=\"theme_a\" volume=\"60\" fadeInDuration=\"0.3\" repetitions=\"infinite\"/></setting>"
                        + "<setting id=\"2\"><sound file=\"theme_b\" volume=\"80\" fadeInDuration=\"0.3\"/></setting>",
                "step.ogg", "theme_a.ogg", "theme_b.ogg", "shortchange_start.ogg");
        try (TestPeer peer = new TestPeer()) {
            Gdx.audio = audio.create();
            GameStartTest.onGdx(() -> {
                AudioManager.initialize(dir);
                // Effects are set to 0.4 and music to 0.5; the expected values below are built on
                // these two.
                AudioManager.setEffectsVolume(0.4f);
                AudioManager.setMusicVolume(0.5f);
                return null;
            });
            GameClient client = new GameClient(game.settings, game, null);
            client.connect("127.0.0.1", peer.port());
            assertNotNull("login", peer.next(3, 10));

            // Packet 192 plays sound 5 and packet 193 starts music 1.
            peer.send(192, 5);
            peer.send(193, 1);
            waitFor("step sound", () -> !matching(audio, "step.ogg.play").isEmpty());
            // The logged play arguments are volume, pitch and pan. The volume must equal the
            // effects volume of 0.4, and the 80-120 pitch range means a pitch from 0.8 to 1.2.
            String[] play = matching(audio, "step.ogg.play").get(0).split(" ");
            assertEquals(0.4f, Float.parseFloat(play[1]), 1e-6);
            float pitch = Float.parseFloat(play[2]);
            assertTrue("pitch " + pitch, pitch >= 0.8f && pitch <= 1.2f);
            // Volume 60 at a music volume of 0.5 gives 0.6 x 0.5 = 0.3.
            waitFor("theme_a faded in to 60 % of 0.5", () -> Math.abs(audio.volume("theme_a.ogg") - 0.3f) < 1e-4);
            List<String> fade = matching(audio, "theme_a.ogg.setVolume");
            assertEquals("starts silent", "theme_a.ogg.setVolume 0.0", fade.get(0));
            assertTrue(matching(audio, "theme_a.ogg.setLooping").contains("theme_a.ogg.setLooping true"));

            // Music 2 at volume 80 must rise to 0.8 x 0.5 = 0.4, and the old theme must be
            // disposed once the crossfade ends.
            peer.send(193, 2);
            waitFor("crossfade to theme_b", () -> Math.abs(audio.volume("theme_b.ogg") - 0.4f) < 1e-4
                    && !matching(audio, "theme_a.ogg.dispose").isEmpty());
            assertEquals(0f, audio.volume("theme_a.ogg"), 0.15f);

            // Packet 199 with event 1 must play shortchange_start exactly once.
            peer.send(199, 1);
            waitFor("event stream", () -> matching(audio, "shortchange_start.ogg.play").size() == 1);
        } finally {
            GameStartTest.onGdx(() -> {
                AudioManager.stopAll();
                return null;
            });
            Gdx.audio = before;
            GameStartTest.stop(app);
        }
    }

    /** SfxManager: a sound whose file is missing is skipped, an unparseable pitch plays at 1. */
    @Test
    public void sfxSkipsAMissingFileAndPlaysAnUnparseablePitchAt1() throws Exception {
        HeadlessApplication app = GameStartTest.start(new GameApp());
        Audio before = Gdx.audio;
        RecordingAudio audio = new RecordingAudio();
        // The music file is empty, and only click.wav exists on disk, so sound 3 has no file.
        // Sound 4 sits inside a group and has the pitch "x".
        String dir = pack("<setting id=\"3\"><sound file=\"gone\"/></setting>"
                + "<setting id=\"4\"><group><sound file=\"click\" pitch=\"x\"/></group></setting>", "", "click.wav");
        try {
            Gdx.audio = audio.create();
            GameStartTest.onGdx(() -> {
                SfxManager sfx = new SfxManager();
                sfx.loadSettings(dir, "soundfx.xml");
                sfx.playSound(3);
                sfx.playSound(4);
                return null;
            });
            // Sound 4 plays once at volume 1.0, pitch 1.0 (the fallback for an unparseable pitch)
            // and pan 0.0.
            assertEquals(List.of("click.wav.play 1.0 1.0 0.0"), matching(audio, "click.wav.play"));
            // Sound 3 left no call of any kind, not even a failed load.
            assertTrue(matching(audio, "gone").isEmpty());
        } finally {
            Gdx.audio = before;
            GameStartTest.stop(app);
        }
    }
}
