/*
 * Plays background music by cue id, with fades and crossfades. load reads the cues from a settings
 * XML into cues, each holding a file name, a sampled volume range, a fade time and a looping flag.
 * play(cueId) then starts a fade-in when nothing plays, a crossfade when something does, or a
 * fade-out for an unknown id, and update(delta) advances the state each frame. The effective
 * volume is always the cue's base volume times masterVolume times the current fade factor. load
 * must run before play can find any cue, and update must be called regularly or fades never
 * progress.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Controlador de música do jogo.
 */
final class MusicManager {
    /**
     * Lets each failing path be logged once, because Set.add returns false on repeats.
     */
    private final Set<String> failedPaths = new HashSet<>();
    private final Map<Integer, SoundCue> cues = new HashMap<>();
    private final Random random = new Random();

    /**
     * currentMusic is the track being heard; nextMusic exists only while a crossfade is running.
     */
    private Music currentMusic;
    private Music nextMusic;
    private float masterVolume = 1f;

    /**
     * Sampled once from the cue's range each time a track starts and kept for its whole playback.
     */
    private float currentBaseVolume = 1f;
    /**
     * fadeRemaining and fadeDuration, in seconds, serve both fade-in and fade-out; the crossfade
     * pair below is separate.
     */
    private float fadeRemaining = 0f;
    private float fadeDuration = 0f;

    private float nextBaseVolume = 1f;
    private float crossfadeRemaining = 0f;
    private float crossfadeDuration = 0f;
    private FadeState state = FadeState.IDLE;

    /**
     * Concatenated directly with cue names and extensions, so it must already end with a path
     * separator.
     */
    String basePath;

    /**
     * Values are percentages. "40-80" gives 0.4 to 0.8, "80-40" is reordered the same way, and
     * "150" clamps to 1. A leading '-' is not a separator, so "-20" parses as one number and
     * clamps to 0. Blank or unparsable text uses the fallback, which is not clamped.
     */
    private static RandomRange parseVolume(String volume, float fallbackVolumePercent) {
        if (volume == null || volume.trim().isEmpty()) {
            float fallback = fallbackVolumePercent / 100f;
            return new RandomRange(fallback, fallback);
        }

        String normalized = volume.trim();
        int separator = normalized.indexOf('-');
        try {
            if (separator > 0) {
                float min = Float.parseFloat(normalized.substring(0, separator).trim()) / 100f;
                float max = Float.parseFloat(normalized.substring(separator + 1).trim()) / 100f;
                return new RandomRange(clampUnit(Math.min(min, max)), clampUnit(Math.max(min, max)));
            }

            float fixed = clampUnit(Float.parseFloat(normalized) / 100f);
            return new RandomRange(fixed, fixed);
        } catch (Exception ignored) {
            float fallback = fallbackVolumePercent / 100f;
            return new RandomRange(fallback, fallback);
        }
    }

    /**
     * Returns null instead of throwing for a missing file or any creation failure.
     */
    private Music loadMusic(FileHandle handle) {
        if (handle == null || !handle.exists()) {
            return null;
        }
        try {
            return Gdx.audio.newMusic(handle);
        } catch (GdxRuntimeException ex) {
            if (failedPaths.add(handle.path())) {
                Gdx.app.error("MusicManager", "Failed creating Music: " + handle.path(), ex);
            }
            return null;
        } catch (Throwable ex) {
            if (failedPaths.add(handle.path())) {
                Gdx.app.error("MusicManager", "Unexpected error: " + handle.path(), ex);
            }
            return null;
        }
    }

    /**
     * Tries the given file first, then basePath + cueName with .mp3, .wav and .ogg, skipping the
     * path already tried.
     */
    private Music findMusic(FileHandle original, String cueName) {
        Music music = loadMusic(original);
        if (music != null) {
            return music;
        }
        for (String ext : new String[] {".mp3", ".wav", ".ogg"}) {
            FileHandle candidate = Gdx.files.absolute(basePath + cueName + ext);
            if (!candidate.exists() || (original != null && candidate.path().equals(original.path()))){
                continue;
            }
            music = loadMusic(candidate);
            if (music != null) {
                return music;
            }
        }
        return null;
    }

    /**
     * Depth-first and pre-order: it returns the element itself when it is "sound", otherwise the
     * first match among its children in document order.
     */
    static XmlReader.Element findSoundElement(XmlReader.Element root) {
        if ("sound".equals(root.getName())) {
            return root;
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            XmlReader.Element found = findSoundElement(root.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Starts at volume 0 so that update raises it to the sampled base volume over the fade. When
     * no music loads, it returns to IDLE silently.
     */
    private void playFadingIn(FileHandle handle, SoundCue cue, float fadeInSeconds) {
        try {
            Music music = findMusic(handle, cue.name);
            if (music == null) {
                this.state = FadeState.IDLE;
                return;
            }
            this.currentMusic = music;
            this.currentMusic.setLooping(cue.looping);
            this.currentBaseVolume = clampUnit(cue.volumeRange.sample(this.random));
            this.state = FadeState.FADING_IN;
            // A floor of 0.01 s keeps the fade fraction finite for a zero or negative time.
            this.fadeDuration = Math.max(0.01f, fadeInSeconds);
            this.fadeRemaining = this.fadeDuration;
            this.currentMusic.setVolume(0f);
            this.currentMusic.play();
        } catch (Throwable ex) {
            Gdx.app.error("MusicManager", "Failed playing: " + handle.path(), ex);
            stopAndDispose(this.currentMusic);
            this.currentMusic = null;
            this.state = FadeState.IDLE;
        }
    }

    /**
     * Tries .ogg, then .mp3, then .wav, and returns the first file that exists or null.
     */
    static FileHandle findFile(String basePath, String name) {
        String[] exts = new String[] {".ogg", ".mp3", ".wav"};
        for (String ext : exts) {
            FileHandle candidate = Gdx.files.absolute(basePath + name + ext);
            if (candidate.exists()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Replaces any pending next track. When the new one fails to load, the current track continues
     * at its full base volume.
     */
    private void startCrossfade(FileHandle handle, SoundCue cue, float crossfadeSeconds) {
        if (this.nextMusic != null) {
            stopAndDispose(this.nextMusic);
            this.nextMusic = null;
        }

        try {
            Music music = findMusic(handle, cue.name);
            if (music == null) {
                this.state = FadeState.PLAYING;
                updateVolumes();
                return;
            }
            this.nextMusic = music;
            this.nextMusic.setLooping(cue.looping);
            this.nextBaseVolume = clampUnit(cue.volumeRange.sample(this.random));
            // A crossfade lasts at least 0.05 s.
            this.crossfadeDuration = Math.max(0.05f, crossfadeSeconds);
            this.crossfadeRemaining = this.crossfadeDuration;
            this.state = FadeState.CROSSFADE;
            this.nextMusic.setVolume(0f);
            this.nextMusic.play();
        } catch (Throwable ex) {
            Gdx.app.error("MusicManager", "Crossfade failed: " + handle.path(), ex);
            stopAndDispose(this.nextMusic);
            this.nextMusic = null;
            this.state = FadeState.PLAYING;
            updateVolumes();
        }
    }

    /**
     * Recomputes volumes immediately, outside update, after a master volume change or a failed
     * crossfade.
     */
    private void updateVolumes() {
        if (this.state == FadeState.CROSSFADE && this.currentMusic != null && this.nextMusic != null) {
            // Example: duration 2 s and 0.5 s left give progress 0.75, so the old track plays at
            // 0.25 of its base volume and the new one at 0.75.
            float progress = 1f - (this.crossfadeRemaining / nonZero(this.crossfadeDuration));
            applyVolume(this.currentMusic, this.currentBaseVolume, 1f - progress);
            applyVolume(this.nextMusic, this.nextBaseVolume, progress);
            return;
        }

        if (this.currentMusic == null) {
            return;
        }
        if (this.state == FadeState.FADING_IN) {
            float progress = 1f - (this.fadeRemaining / nonZero(this.fadeDuration));
            applyVolume(this.currentMusic, this.currentBaseVolume, progress);
            return;
        }
        if (this.state == FadeState.FADING_OUT) {
            float factor = this.fadeRemaining / nonZero(this.fadeDuration);
            applyVolume(this.currentMusic, this.currentBaseVolume, factor);
            return;
        }
        applyVolume(this.currentMusic, this.currentBaseVolume, 1f);
    }

    private void applyVolume(Music music, float baseVolume, float fadeFactor) {
        if (music == null) {
            return;
        }
        try {
            // Example: base 0.8, master 0.5 and fade 0.5 give 0.2; each factor is clamped to 0..1
            // first.
            music.setVolume(clampUnit(baseVolume) * clampUnit(this.masterVolume) * clampUnit(fadeFactor));
        } catch (Exception ignored) {
        }
    }

    /**
     * Only sets the state and timer; update lowers the volume and disposes the track when the time
     * runs out. An unfinished crossfade is dropped first.
     */
    private void fadeOut(float fadeOutSeconds) {
        if (this.currentMusic == null) {
            this.state = FadeState.IDLE;
            return;
        }
        if (this.nextMusic != null) {
            stopAndDispose(this.nextMusic);
            this.nextMusic = null;
        }
        this.state = FadeState.FADING_OUT;
        this.fadeDuration = Math.max(0.05f, fadeOutSeconds);
        this.fadeRemaining = this.fadeDuration;
    }

    static float clampUnit(float value) {
        if (value < 0f) {
            return 0f;
        }
        return Math.min(value, 1f);
    }

    /**
     * Avoids division by zero in the fade fractions.
     */
    private static float nonZero(float value) {
        return value <= 0.0001f ? 0.0001f : value;
    }

    void stop() {
        stopAndDispose(this.currentMusic);
        stopAndDispose(this.nextMusic);
        this.currentMusic = null;
        this.nextMusic = null;
        this.state = FadeState.IDLE;
    }

    void setMasterVolume(float volume) {
        this.masterVolume = clampUnit(volume);
        updateVolumes();
    }

    /**
     * An unknown id fades out the current track over 0.45 s. A cue whose file is missing logs and
     * leaves whatever is playing untouched.
     */
    void play(int cueId) {
        SoundCue cue = this.cues.get(cueId);
        float fallbackFade = 0.45f;

        if (cue == null) {
            fadeOut(fallbackFade);
            return;
        }

        FileHandle handle = findFile(this.basePath, cue.name);
        if (handle == null) {
            Gdx.app.error("MusicManager", "Music file not found: " + cue.name);
            return;
        }

        // A cue fade time of zero or less falls back to the same 0.45 s.
        float crossfadeSeconds = cue.fadeSeconds > 0f ? cue.fadeSeconds : fallbackFade;
        if (this.currentMusic == null) {
            playFadingIn(handle, cue, crossfadeSeconds);
        } else {
            startCrossfade(handle, cue, crossfadeSeconds);
        }
    }

    /**
     * Replaces the cue table but does not stop the music already playing.
     */
    void load(String basePath, String xmlName) {
        this.basePath = basePath;
        this.cues.clear();
        readSettings(Gdx.files.absolute(basePath + xmlName), "MusicManager", (cueId, sound) -> {
            float defaultVolume = 100f;
            RandomRange volume = parseVolume(sound.getAttribute("volume", "100"), defaultVolume);
            float fade = sound.getFloatAttribute("fadeInDuration", 0f);
            // Only repetitions="infinite", in any letter case, makes a cue loop; any other value
            // plays once.
            boolean looping = "infinite".equalsIgnoreCase(sound.getAttribute("repetitions", ""));
            this.cues.put(cueId, new SoundCue(cueId, sound.getAttribute("file"), volume, fade, looping));
        });
    }

    /**
     * Hands each setting's id and first <sound> that names a file to the reader, in file order. A
     * missing file reads nothing; a parse error is logged under tag and keeps what was read.
     */
    static void readSettings(FileHandle xml, String tag, BiConsumer<Integer, XmlReader.Element> reader) {
        if (!xml.exists()) {
            return;
        }

        try {
            String raw = xml.readString("UTF-8");
            if (!raw.isEmpty() && raw.charAt(0) == '\uFEFF') {
                raw = raw.substring(1);
            }
            XmlReader.Element root = new XmlReader().parse(raw);
            for (XmlReader.Element setting : root.getChildrenByName("setting")) {
                String id = setting.getAttribute("id", null);
                if (id == null) {
                    continue;
                }
                // A non-numeric id throws into the catch below, which ends reading at that
                // setting.
                int cueId = Integer.parseInt(id);
                XmlReader.Element sound = findSoundElement(setting);
                if (sound == null) {
                    continue;
                }
                String file = sound.getAttribute("file", null);
                if (file == null || file.isEmpty()) {
                    continue;
                }
                reader.accept(cueId, sound);
            }
        } catch (Exception ex) {
            Gdx.app.error(tag, "Failed parsing " + xml.path(), ex);
        }
    }

    /**
     * Unlike load, this also stops and disposes any playing tracks.
     */
    void reset() {
        stop();
        this.cues.clear();
    }

    /**
     * A delta of zero or less changes nothing. Example fade-in: duration 1 s, delta 0.25 s leaves
     * 0.75 s, so the factor is 0.25.
     */
    void update(float delta) {
        if (delta <= 0f) {
            return;
        }

        switch (this.state) {
            case FADING_IN:
                if (this.currentMusic == null) {
                    this.state = FadeState.IDLE;
                    return;
                }
                this.fadeRemaining -= delta;
                if (this.fadeRemaining <= 0f) {
                    this.fadeRemaining = 0f;
                    this.state = FadeState.PLAYING;
                    applyVolume(this.currentMusic, this.currentBaseVolume, 1f);
                    return;
                }
                applyVolume(this.currentMusic, this.currentBaseVolume, 1f - (this.fadeRemaining / nonZero(this.fadeDuration)));
                return;
            case FADING_OUT:
                if (this.currentMusic == null) {
                    this.state = FadeState.IDLE;
                    return;
                }
                this.fadeRemaining -= delta;
                if (this.fadeRemaining <= 0f) {
                    stopAndDispose(this.currentMusic);
                    this.currentMusic = null;
                    this.state = FadeState.IDLE;
                    return;
                }
                applyVolume(this.currentMusic, this.currentBaseVolume, this.fadeRemaining / nonZero(this.fadeDuration));
                return;
            case CROSSFADE:
                // A crossfade that lost one of its tracks settles to PLAYING with the remaining
                // current track, or to IDLE when there is none.
                if (this.currentMusic == null || this.nextMusic == null) {
                    stopAndDispose(this.nextMusic);
                    this.nextMusic = null;
                    this.state = this.currentMusic == null ? FadeState.IDLE : FadeState.PLAYING;
                    updateVolumes();
                    return;
                }
                this.crossfadeRemaining -= delta;
                // At the end of a crossfade the old track is disposed and the new one takes its
                // place and its base volume at full fade factor.
                if (this.crossfadeRemaining <= 0f) {
                    stopAndDispose(this.currentMusic);
                    this.currentMusic = this.nextMusic;
                    this.currentBaseVolume = this.nextBaseVolume;
                    this.nextMusic = null;
                    this.state = FadeState.PLAYING;
                    applyVolume(this.currentMusic, this.currentBaseVolume, 1f);
                    return;
                }
                float progress = 1f - (this.crossfadeRemaining / nonZero(this.crossfadeDuration));
                applyVolume(this.currentMusic, this.currentBaseVolume, 1f - progress);
                applyVolume(this.nextMusic, this.nextBaseVolume, progress);
                return;
            default:
                return;
        }
    }

    /**
     * Each step swallows its own exception, so dispose is still attempted when stop fails.
     */
    private void stopAndDispose(Music music) {
        if (music == null) {
            return;
        }
        try {
            music.stop();
        } catch (Exception ignored) {
        }
        try {
            music.dispose();
        } catch (Exception ignored) {
        }
    }
}
