package app.ui;

final class SoundCue {
  final int layer;
  final String sound;
  final RandomRange delay;
  final float retryDelay;
  final boolean sequential;

  /**
   * Immutable cue settings; every field is final and set only here.
   */
  SoundCue(int layer, String sound, RandomRange delay, float retryDelay, boolean sequential) {
    this.layer = layer;
    this.sound = sound;
    this.delay = delay;
    this.retryDelay = retryDelay;
    this.sequential = sequential;
  }
}
