/*
 * Loads sound effects from a settings file and plays them by setting id, with a random pitch from
 * each cue's range. It also tracks looping plays, so their volume can follow setVolume and they
 * can be stopped. loadSettings fills entries, playSound reads entries and adds to activeLoops, and
 * dispose empties both. Loading again first disposes everything loaded before.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Sound effects read from a settings XML beside music.xml, in the same shape:
 * setting[@id] > sound[@file (no extension) @pitch "pct" or "min-max" @repetitions="infinite"
 * @priority].
 */
final class SfxManager {
    /**
     * Keyed by setting id; a later cue with the same id replaces an earlier one.
     */
    private final Map<Integer, SoundEntry> entries = new HashMap<>();
    private final Random random = new Random();
    /** Sound and play id of every loop started and not yet stopped. */
    private final List<Object[]> activeLoops = new ArrayList<>();
    /**
     * Starts at full volume until setVolume is called, and is applied to each sound when it
     * starts.
     */
    private float volume = 1f;

    /**
     * Pitches are percentages like music volumes: "90-110" gives 0.9–1.1 and "120" gives 1.2.
     * Empty or unparseable text plays at normal pitch.
     */
    private static FloatRange parsePitch(String pitch) {
        if (pitch == null || pitch.trim().isEmpty()) {
            return new FloatRange(1f, 1f);
        }
        String normalized = pitch.trim();
        int separator = normalized.indexOf('-');
        try {
            // The separator must follow at least one character, so "-50" is parsed as one signed
            // number. "110-90" gives min 0.9 and max 1.1, because the bounds are put in order.
            if (separator > 0) {
                float min = Float.parseFloat(normalized.substring(0, separator).trim()) / 100f;
                float max = Float.parseFloat(normalized.substring(separator + 1).trim()) / 100f;
                return new FloatRange(Math.min(min, max), Math.max(min, max));
            }
            float fixed = Float.parseFloat(normalized) / 100f;
            return new FloatRange(fixed, fixed);
        } catch (Exception ignored) {
            return new FloatRange(1f, 1f);
        }
    }

    /**
     * Releases the previous sounds, then reads the settings file. basePath is joined by plain
     * concatenation, so it needs its trailing separator. A missing file leaves no sounds; a cue
     * whose file is missing or cannot be decoded is logged and skipped.
     */
    void loadSettings(String basePath, String xmlName) {
        // Disposing first stops running loops and releases the old sounds before any new ones
        // load.
        dispose();
        MusicManager.readSettings(Gdx.files.absolute(basePath + xmlName), "SfxManager", (soundId, element) -> {
            String file = element.getAttribute("file");
            FileHandle handle = MusicManager.findFile(basePath, file);
            if (handle == null) {
                Gdx.app.error("SfxManager", "Sound file not found: " + file);
                return;
            }
            Sound sound;
            try {
                sound = Gdx.audio.newSound(handle);
            } catch (Throwable ex) {
                Gdx.app.error("SfxManager", "Failed creating Sound: " + handle.path(), ex);
                return;
            }
            // Only "infinite", in any letter case, makes a loop; a missing or different value
            // plays once.
            boolean loop = "infinite".equalsIgnoreCase(element.getAttribute("repetitions", ""));
            SoundEntry previous = this.entries.put(soundId, new SoundEntry(sound,
                    parsePitch(element.getAttribute("pitch", "")), loop, element.getIntAttribute("priority", 0)));
            // The replaced entry's sound is released at once, so a duplicate id does not keep two
            // sounds loaded.
            if (previous != null) {
                previous.sound.dispose();
            }
        });
    }

    /**
     * Plays the sound with this id at the current volume and a pitch from its range; a looping
     * sound keeps playing until stopLoops. Unknown ids play nothing.
     */
    void playSound(int id) {
        SoundEntry entry = this.entries.get(id);
        if (entry == null) {
            return;
        }
        // The pitch is sampled on each play, so repeats of one cue can differ in pitch.
        float pitch = entry.pitchRange.sample(this.random);
        try {
            if (entry.loop) {
                long playId = entry.sound.loop(this.volume, pitch, 0f);
                // -1 marks a failed start, so only loops that actually started are tracked.
                if (playId != -1) {
                    this.activeLoops.add(new Object[] {entry.sound, playId});
                }
            } else {
                // The play id of a one-shot is dropped, so setVolume and stopLoops do not reach
                // it.
                entry.sound.play(this.volume, pitch, 0f);
            }
        } catch (Exception ex) {
            Gdx.app.error("SfxManager", "Failed playing sound " + id, ex);
        }
    }

    /** Sets the volume for later sounds and for the loops playing now. */
    void setVolume(float volume) {
        this.volume = MusicManager.clampUnit(volume);
        // Each loop is changed on its own; a failure on one is ignored and the rest still update.
        for (Object[] loop : this.activeLoops) {
            try {
                ((Sound) loop[0]).setVolume((Long) loop[1], this.volume);
            } catch (Exception ignored) {
            }
        }
    }

    void stopLoops() {
        for (Object[] loop : this.activeLoops) {
            try {
                ((Sound) loop[0]).stop((Long) loop[1]);
            } catch (Exception ignored) {
            }
        }
        // Cleared after the pass even when a stop failed, so every loop is forgotten.
        this.activeLoops.clear();
    }

    /** Stops the loops and releases every loaded sound. */
    void dispose() {
        stopLoops();
        for (SoundEntry entry : this.entries.values()) {
            try {
                entry.sound.dispose();
            } catch (Exception ignored) {
            }
        }
        // With entries empty, playSound plays nothing until the next loadSettings.
        this.entries.clear();
    }
}
