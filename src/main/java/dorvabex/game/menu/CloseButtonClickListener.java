/*
 * Closes the game menu overlay on a click. It passes the dialog's onCloseButton callback, not the
 * onClose that the back button uses.
 */
package dorvabex.game.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class CloseButtonClickListener extends ClickListener {
	final DialogModel dialog;
	CloseButtonClickListener(DialogModel dialog) {
		this.dialog = dialog;
	}

	@Override
	public void clicked(InputEvent event, float x, float y) {
		GameMenuOverlay.close(dialog.onCloseButton);
	}
}
