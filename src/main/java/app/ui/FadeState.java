/*
 * Lists five playback phases: idle, fade-in, playing, crossfade and fade-out.
 */
package app.ui;

enum FadeState {
  IDLE,
  FADING_IN,
  PLAYING,
  CROSSFADE,
  FADING_OUT
}
