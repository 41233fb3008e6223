package app.ui;

/** Pairs an animation with a scale value and sums the animation's frame durations. */
class WeightedTotal {
    final EffectAnimation weights;
    final float scale;
    WeightedTotal(EffectAnimation weights, float scale) { this.weights = weights; this.scale = scale; }
    /**
     * Sums the raw durations without applying scale; empty durations give 0.
     */
    float total() { float t = 0; for (float d : weights.durations) t += d; return t; }
}
