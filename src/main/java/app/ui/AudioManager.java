/*
 * Static front for game audio: effects go to one SfxManager, music to one MusicManager, and a
 * single streamed clip is kept here. initialize loads both managers' XML settings from a root
 * folder and sets the flag that the play, stop and fade methods check first. stopAll disposes the
 * effects, resets music, ends the stream and clears that flag, so those calls do nothing until
 * initialize runs again. The volume setters work at any time.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AudioManager {

    private static boolean initialized;

    private static final SfxManager soundEffects = new SfxManager();
    private static final MusicManager music = new MusicManager();

    // Local throttle state: ids listed here are never throttled
    private static boolean throttling = true;
    /**
     * Minimum gap between accepted plays of one throttled id: with 1500, a play accepted at t=1000
     * makes requests up to t=2499 drop, and a request at t=2500 plays.
     */
    private static long throttleMillis = 1500;
    /**
     * Ids 1 to 4 skip the throttle and are never written into lastPlayedMillis.
     */
    private static final Set<Integer> unthrottledIds = new HashSet<>(Arrays.asList(1, 2, 3, 4));
    private static final Map<Integer, Long> lastPlayedMillis = new HashMap<>();

    // Event stream local state
    private static String rootPath = null;
    private static Music currentStream = null;

    public static void stopAll() {
        soundEffects.dispose();
        music.reset();
        if (currentStream != null) {
            try { currentStream.stop(); currentStream.dispose(); } catch (Exception ignored) {}
            currentStream = null;
        }
        initialized = false;
        lastPlayedMillis.clear();
    }

    public static void setEffectsVolume(float volume) {
        soundEffects.setVolume(volume);
    }

    public static void playSound(int id) {
        if (!initialized) return;

        // Single fast throttle: drop only if too soon since last played
        if (!unthrottledIds.contains(id) && throttling && throttleMillis > 0) {
            final long now = TimeUtils.millis();
            Long last = lastPlayedMillis.get(id);
            // A dropped request leaves the stored time unchanged, so the gap counts from the last
            // accepted play, not the last request.
            if (last != null && (now - last) < throttleMillis) return; // drop immediately
            // Allow playing: update timestamp now
            lastPlayedMillis.put(id, now);
        }

        soundEffects.playSound(id);
    }

    // Initialize with a single root; load sound and music XMLs from this folder
    public static void initialize(String rootAbsolute) {
        Gdx.files.absolute(rootAbsolute).exists();
        // playEventStream appends baseName and an extension to this string with no separator, so
        // the root must end with one for files inside the folder to be found.
        rootPath = rootAbsolute;
        soundEffects.loadSettings(rootAbsolute, "soundfx.xml");
        music.load(rootAbsolute, "music.xml");
        initialized = true;
        // Starting a session with an empty map lets every id play at once.
        lastPlayedMillis.clear();
    }

    public static void stopEffects() {
        if (initialized) soundEffects.stopLoops();
    }

    public static void setMusicVolume(float volume) {
        music.setMasterVolume(volume);
    }

    public static void playMusic(int id) {
        if (!initialized) return;
        music.play(id);
    }

    // Searches root for baseName with .wav/.ogg/.mp3 and plays it
    public static void playEventStream(String baseName) {
        if (!initialized || rootPath == null) return;
        if (baseName == null) return;
        try {
			// The first existing extension wins, so with both name.wav and name.ogg present the
			// .wav plays.
			String[] exts = new String[] { ".wav", ".ogg", ".mp3" };
            FileHandle fh = null;
            for (String ext : exts) {
                FileHandle candidate = Gdx.files.absolute(rootPath + baseName + ext);
                if (candidate.exists()) { fh = candidate; break; }
            }
            if (fh == null) {
                Gdx.app.error("Audio", "Event stream not found: " + baseName);
                // Returning here leaves any current stream playing; the old one is stopped only
                // once a new file has been found.
                return;
            }

            // Stop existing stream
            if (currentStream != null) {
                try { currentStream.stop(); currentStream.dispose(); } catch (Exception ignored) {}
                currentStream = null;
            }

            Music m = Gdx.audio.newMusic(fh);
            currentStream = m;
            m.setOnCompletionListener(stream -> {
                try { stream.dispose(); } catch (Exception ignored) {}
                // Clears the field only if it still holds this stream, so a newer stream set
                // meanwhile is kept.
                if (currentStream == stream) currentStream = null;
            });
            m.setVolume(1f);
            m.play();
        } catch (Exception e) {
            Gdx.app.error("Audio", "playEventStream failed: " + baseName, e);
        }
    }

    // Stop the current music
    public static void stopMusic() {
        if (!initialized) return;
        music.stop();
    }

    public static void fadeMusic(float dtSeconds) {
        if (!initialized) return;
        music.update(dtSeconds);
    }
}
