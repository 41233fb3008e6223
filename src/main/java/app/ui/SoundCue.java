package app.ui;

final class SoundCue {
  final int layer;
  final String name;
  final RandomRange volumeRange;
  final float fadeSeconds;
  final boolean looping;

  /**
   * Immutable cue settings; every field is final and set only here.
   */
  SoundCue(int layer, String name, RandomRange volumeRange, float fadeSeconds, boolean looping) {
    this.layer = layer;
    this.name = name;
    this.volumeRange = volumeRange;
    this.fadeSeconds = fadeSeconds;
    this.looping = looping;
  }
}
