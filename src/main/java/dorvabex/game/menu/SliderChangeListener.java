/*
 * Keeps a slider's percentage label in step with its value and forwards each change to the item's
 * value consumer.
 */
package dorvabex.game.menu;

import app.ui.Assets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class SliderChangeListener extends ChangeListener {
	final Slider slider;
	final Label valueLabel;
	final DialogItem item;

	SliderChangeListener(Slider slider, Label valueLabel, DialogItem item) {
		this.slider = slider;
		this.valueLabel = valueLabel;
		this.item = item;
	}

	@Override
	public void changed(ChangeEvent event, Actor actor) {
		float value = slider.getValue();
		// The value is shown as a whole percent: 0.555 gives round(55.5) = 56, shown as "56%", and
		// a value of 1 shows as "100%".
		String label = Math.round(value * 100f) + "%";
		Assets.setLabelText(valueLabel, label);
		valueLabel.setText(label);
		// The consumer gets the raw slider value, not the rounded percent.
		if (item.valueConsumer != null) item.valueConsumer.accept(value);
	}
}
