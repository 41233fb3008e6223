/*
 * Immutable description of one playable sound: the handle, a pitch range, a loop flag and a
 * priority.
 */
package app.ui;

import com.badlogic.gdx.audio.Sound;

final class SoundEntry {
    final Sound sound;
    final FloatRange pitchRange;
    final boolean loop;
    final int priority;
    SoundEntry(Sound sound, FloatRange pitchRange, boolean loop, int priority) {
        this.sound = sound;
        this.pitchRange = pitchRange;
        this.loop = loop;
        // Negative priorities are clamped, so -5 is stored as 0.
        this.priority = Math.max(0, priority);
    }
}
