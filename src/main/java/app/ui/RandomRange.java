/*
 * Draws a uniform float from min toward max, returning min exactly when both are equal.
 */
package app.ui;

import java.util.Random;

final class RandomRange {
  final float min;
  final float max;

  RandomRange(float min, float max) {
    this.min = min;
    this.max = max;
  }

  float sample(Random rnd) {
    if (min == max) {
      return min;
    }
    return min + rnd.nextFloat() * (max - min);
  }
}
