package app.ui;

import app.ui.util.ValueConsumer;
import app.ui.util.ValueSupplier;

/**
 * Immutable set of tween parameters; every field is final and set once in the constructor.
 */
public final class SliderItem extends MenuAction {
    private final String name;
    private final float delay;
    private final float scale;
    private final float speed;
    private final ValueSupplier<Float> interpolator;
    private final ValueConsumer<Float> curve;
    private final Runnable callback;

    public SliderItem(
        String name,
        float delay,
        float scale,
        float speed,
        ValueSupplier<Float> interpolator,
        ValueConsumer<Float> curve,
        Runnable callback
    ) {
        // The name goes to MenuAction along with a null second argument, and is also kept here for
        // getName.
        super(name, null);
        this.name = name;
        this.delay = delay;
        this.scale = scale;
        this.speed = speed;
        this.interpolator = interpolator;
        this.curve = curve;
        this.callback = callback;
    }

    public String getName() { return name; }
    public float getDelay() { return delay; }
    public float getScale() { return scale; }
    public float getSpeed() { return speed; }

    public ValueSupplier<Float> getInterpolator() { return interpolator; }
    public ValueConsumer<Float> getCurve() { return curve; }

    public Runnable getCallback() { return callback; }
}
