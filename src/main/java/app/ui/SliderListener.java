package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/**
 * Fires on every value change, including each step of a drag. It updates the percent label (0.25
 * becomes "25%") and passes the raw value to the value consumer each time.
 */
class SliderListener extends ChangeListener {
    final DialogScreen screen;
    final Slider slider;
    final Label valueLabel;
    final SliderItem item;
    SliderListener(DialogScreen screen, Slider slider, Label valueLabel, SliderItem item) {
        this.screen = screen; this.slider = slider; this.valueLabel = valueLabel; this.item = item;
    }
    @Override public void changed(ChangeEvent event, Actor actor) {
        float val = slider.getValue();
        int pct = Math.round(val * 100f);
        valueLabel.setText(pct + "%");
        if (item.getValueConsumer() != null) {
            item.getValueConsumer().accept(val);
        }
    }
}
