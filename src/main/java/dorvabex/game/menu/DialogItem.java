package dorvabex.game.menu;

import app.ui.util.ValueConsumer;
import app.ui.util.ValueSupplier;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * One record for every item kind; each constructor fills its kind's fields and leaves the rest
 * null, false or zero.
 */
public final class DialogItem {
	/**
	 * Holds the caller's id.
	 */
	final int x;
	/**
	 * Holds the icon, color or index, or the fixed kind 3 or 4 for toggles and sliders.
	 */
	final int y;
	final String label;
	final String primaryText;
	final String secondaryText;
	final Runnable action;
	final boolean dismissOnClick;
	final TextureRegion icon;
	/**
	 * Boxed so null can mean no size; only the int-size constructors set width and height.
	 */
	final Integer width;
	final Integer height;
	final ButtonIcon button;
	final boolean checked;
	final ValueConsumer<Boolean> onToggle;
	final float sliderValue;
	final float sliderMin;
	final float sliderMax;
	final ValueSupplier<Float> valueSource;
	final ValueConsumer<Float> valueConsumer;
	final Runnable onClick;

	/**
	 * Icon items carry no caption or sub text.
	 */
	DialogItem(int x, int y, String label, Runnable action, int width, int height, boolean dismissOnClick) {
		this(x,y,label, null, null, action, dismissOnClick, null, width, height, null, false, null, 0f, 0f, 0f, null, null, null);
	}

	DialogItem(int x, int y, String label, String primaryText, String secondaryText, Runnable action, int width, int height, boolean dismissOnClick) {
		this(x,y,label, primaryText, secondaryText, action, dismissOnClick, null, width, height, null, false, null, 0f, 0f, 0f, null, null, null);
	}

	/**
	 * This and the ButtonIcon overload differ only by parameter type, so a bare null argument
	 * needs a cast to choose one.
	 */
	DialogItem(int x, int y, String label, String primaryText, String secondaryText, Runnable action, TextureRegion icon, boolean dismissOnClick) {
		this(x,y,label, primaryText, secondaryText, action, dismissOnClick, icon, null, null, null, false, null, 0f, 0f, 0f, null, null, null);
	}

	DialogItem(int x, int y, String label, String primaryText, String secondaryText, Runnable action, ButtonIcon button, boolean dismissOnClick) {
		this(x,y,label, primaryText, secondaryText, action, dismissOnClick, null, null, null, button, false, null, 0f, 0f, 0f, null, null, null);
	}

	// Slider items use kind 4
	DialogItem(int x, String label, float sliderValue, float min, float max, ValueSupplier<Float> valueSource, ValueConsumer<Float> valueConsumer, Runnable onClick) {
		this(x, 4, label, null, null, null, false, null, null, null, null, false, null, sliderValue, min, max, valueSource, valueConsumer, onClick);
	}

	// Toggle items use kind 3
	DialogItem(int x, String label, boolean checked, ValueConsumer<Boolean> onToggle) {
		this(x, 3, label, null, null, null, false, null, null, null, null, checked, onToggle, 0f, 0f, 0f, null, null, null);
	}

	/**
	 * Every other constructor delegates here.
	 */
	DialogItem(int x, int y, String label, String primaryText, String secondaryText, Runnable action, boolean dismissOnClick, TextureRegion icon,
			   Integer width, Integer height, ButtonIcon button, boolean checked, ValueConsumer<Boolean> onToggle, float sliderValue, float sliderMin, float sliderMax, ValueSupplier<Float> valueSource, ValueConsumer<Float> valueConsumer, Runnable onClick) {
		this.x = x;
		this.y = y;
		this.label = label;
		this.primaryText = primaryText;
		this.secondaryText = secondaryText;
		this.action = action;
		this.dismissOnClick = dismissOnClick;
		this.icon = icon;
		this.width = width;
		this.height = height;
		this.button = button;
		this.checked = checked;
		this.onToggle = onToggle;
		this.sliderValue = sliderValue;
		this.sliderMin = sliderMin;
		this.sliderMax = sliderMax;
		this.valueSource = valueSource;
		this.valueConsumer = valueConsumer;
		this.onClick = onClick;
	}
}
