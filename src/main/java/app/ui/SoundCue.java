/*
 * Holds a sound's id, name, the volume range to sample from, its fade length in seconds, and
 * whether it loops.
 */
package app.ui;

final class SoundCue {
  final int id;
  final String name;
  final RandomRange volumeRange;
  final float fadeSeconds;
  final boolean looping;

  SoundCue(int id, String name, RandomRange volumeRange, float fadeSeconds, boolean looping) {
    this.id = id;
    this.name = name;
    this.volumeRange = volumeRange;
    this.fadeSeconds = fadeSeconds;
    this.looping = looping;
  }
}
