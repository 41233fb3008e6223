/*
 * Flips a check box when its row is clicked, plays a sound and reports the new state to the item's
 * toggle callback.
 */
package dorvabex.game.menu;

import app.ui.Assets;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class ToggleClickListener extends ClickListener {
	final ImageButton checkBox;
	final DialogItem item;

	ToggleClickListener(ImageButton checkBox, DialogItem item) {
		this.checkBox = checkBox;
		this.item = item;
	}

	@Override
	public void clicked(InputEvent event, float x, float y) {
		// The new state comes from the box, because item.checked is final and keeps its initial
		// value.
		boolean newValue = !checkBox.isChecked();
		checkBox.setChecked(newValue);
		Assets.playSound(4);
		if (item.onToggle != null) item.onToggle.accept(newValue);
	}
}
