/*
 * Confirms a dialog on Ctrl+Enter: it runs the dialog button's action and then closes the overlay.
 */
package dorvabex.game.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class CtrlEnterKeyListener extends InputListener {
	final DialogModel dialog;
	CtrlEnterKeyListener(DialogModel dialog) {
		this.dialog = dialog;
	}

	@Override
	public boolean keyDown(InputEvent event, int keycode) {
		// Modifier state is read from Gdx.input because keyDown only receives the keycode; either
		// Control key counts.
		boolean ctrl = Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
		if (!ctrl) return false;
		if (keycode != Input.Keys.ENTER && keycode != Input.Keys.NUMPAD_ENTER) return false;
		// Expects dialog.button to be non-null; the action runs before the overlay closes.
		if (dialog.button.action != null) dialog.button.action.run();
		GameMenuOverlay.close(null);
		return true;
	}
}
