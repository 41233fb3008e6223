package app.ui;

import java.util.Random;

final class FloatRange {
    final float min;
    final float max;
    FloatRange(float min, float max) {
        this.min = min;
        this.max = max;
    }
    /**
     * Returns a value in [min, max); if min exceeds max it falls in (max, min] instead.
     */
    float sample(Random random) {
        // Equal bounds return min without drawing from random.
        if (this.min == this.max) {
            return this.min;
        }
        // random.nextFloat() is a uniform random float in [0,1).
        // nextFloat() * (max - min) scales it by the range width.
        // + min shifts the result so it starts from our lower bound,
        // giving a sample that is evenly distributed across [min, max).
        return this.min + random.nextFloat() * (this.max - this.min);
    }
}
