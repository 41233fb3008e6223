/*
 * Describes a settings slider without holding its value: the current value is read through
 * valueSource and written through valueConsumer at the time of use.
 */
package app.ui;

import app.ui.util.ValueConsumer;
import app.ui.util.ValueSupplier;

/**
 * A slider row's settings: range, step, where its value comes from and goes to, and what runs on
 * release. Every field is final and set once in the constructor.
 */
public final class SliderItem extends MenuAction {
    private final String name;
    private final float min;
    /**
     * Nothing here checks that min is below max or that step is positive; they are passed on as
     * given.
     */
    private final float max;
    private final float step;
    /**
     * Only the references are kept; no value is read at construction.
     */
    private final ValueSupplier<Float> valueSource;
    private final ValueConsumer<Float> valueConsumer;
    private final Runnable callback;

    public SliderItem(
        String name,
        float min,
        float max,
        float step,
        ValueSupplier<Float> valueSource,
        ValueConsumer<Float> valueConsumer,
        Runnable callback
    ) {
        // The name goes to MenuAction along with a null second argument, and is also kept here for
        // getName.
        super(name, null);
        this.name = name;
        this.min = min;
        this.max = max;
        this.step = step;
        this.valueSource = valueSource;
        this.valueConsumer = valueConsumer;
        this.callback = callback;
    }

    /**
     * Returns the same name that was given to MenuAction.
     */
    public String getName() { return name; }
    public float getMin() { return min; }
    public float getMax() { return max; }
    public float getStep() { return step; }

    public ValueSupplier<Float> getValueSource() { return valueSource; }
    public ValueConsumer<Float> getValueConsumer() { return valueConsumer; }

    public Runnable getCallback() { return callback; }
}
