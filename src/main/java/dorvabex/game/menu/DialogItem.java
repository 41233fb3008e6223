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
	 * The caller's id; DialogRow.itemId refers to it.
	 */
	final int id;
	/**
	 * The row type: the panel style (1 highlighted, 2 dimmed and not tappable, otherwise plain),
	 * or the fixed type 3 or 4 for toggles and sliders.
	 */
	final int type;
	final String label;
	final String primaryText;
	final String secondaryText;
	final Runnable action;
	final boolean dismissOnClick;
	final TextureRegion icon;
	/**
	 * The icon's source (resolveIcon's type: 1 tile, 2 item, 3 creature, 4 icon, 5 effect, 6 skill,
	 * 7 region, 8 status symbol) and its id there. Boxed so null can mean no such icon; only the
	 * int constructors set them.
	 */
	final Integer iconType;
	final Integer iconId;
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
	DialogItem(int id, int type, String label, Runnable action, int iconType, int iconId, boolean dismissOnClick) {
		this(id,type,label, null, null, action, dismissOnClick, null, iconType, iconId, null, false, null, 0f, 0f, 0f, null, null, null);
	}

	DialogItem(int id, int type, String label, String primaryText, String secondaryText, Runnable action, int iconType, int iconId, boolean dismissOnClick) {
		this(id,type,label, primaryText, secondaryText, action, dismissOnClick, null, iconType, iconId, null, false, null, 0f, 0f, 0f, null, null, null);
	}

	/**
	 * This and the ButtonIcon overload differ only by parameter type, so a bare null argument
	 * needs a cast to choose one.
	 */
	DialogItem(int id, int type, String label, String primaryText, String secondaryText, Runnable action, TextureRegion icon, boolean dismissOnClick) {
		this(id,type,label, primaryText, secondaryText, action, dismissOnClick, icon, null, null, null, false, null, 0f, 0f, 0f, null, null, null);
	}

	DialogItem(int id, int type, String label, String primaryText, String secondaryText, Runnable action, ButtonIcon button, boolean dismissOnClick) {
		this(id,type,label, primaryText, secondaryText, action, dismissOnClick, null, null, null, button, false, null, 0f, 0f, 0f, null, null, null);
	}

	// Slider items use type 4
	DialogItem(int id, String label, float sliderValue, float min, float max, ValueSupplier<Float> valueSource, ValueConsumer<Float> valueConsumer, Runnable onClick) {
		this(id, 4, label, null, null, null, false, null, null, null, null, false, null, sliderValue, min, max, valueSource, valueConsumer, onClick);
	}

	// Toggle items use type 3
	DialogItem(int id, String label, boolean checked, ValueConsumer<Boolean> onToggle) {
		this(id, 3, label, null, null, null, false, null, null, null, null, checked, onToggle, 0f, 0f, 0f, null, null, null);
	}

	/**
	 * Every other constructor delegates here.
	 */
	DialogItem(int id, int type, String label, String primaryText, String secondaryText, Runnable action, boolean dismissOnClick, TextureRegion icon,
			   Integer iconType, Integer iconId, ButtonIcon button, boolean checked, ValueConsumer<Boolean> onToggle, float sliderValue, float sliderMin, float sliderMax, ValueSupplier<Float> valueSource, ValueConsumer<Float> valueConsumer, Runnable onClick) {
		this.id = id;
		this.type = type;
		this.label = label;
		this.primaryText = primaryText;
		this.secondaryText = secondaryText;
		this.action = action;
		this.dismissOnClick = dismissOnClick;
		this.icon = icon;
		this.iconType = iconType;
		this.iconId = iconId;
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
