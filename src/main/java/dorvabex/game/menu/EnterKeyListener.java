/*
 * Confirms a dialog on Enter or numpad Enter, with or without modifiers: it runs the button's
 * action, then closes the overlay.
 */
package dorvabex.game.menu;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class EnterKeyListener extends InputListener {
	final DialogModel dialog;
	EnterKeyListener(DialogModel dialog) {
		this.dialog = dialog;
	}

	@Override
	public boolean keyDown(InputEvent event, int keycode) {
		// Other keys return false and reach other listeners.
		if (keycode != Input.Keys.ENTER && keycode != Input.Keys.NUMPAD_ENTER) return false;
		// Expects dialog.button to be non-null; the action runs before the overlay closes.
		if (dialog.button.action != null) dialog.button.action.run();
		GameMenuOverlay.close(null);
		return true;
	}
}
