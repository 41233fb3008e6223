/*
 * Connects a dialog's back button to the game menu overlay. The listener keeps no state of its
 * own: at click time it reads the overlay's static tables. The dialog model only supplies the
 * callback that is passed to closeSlideOut.
 */
package dorvabex.game.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class BackButtonClickListener extends ClickListener {
	final DialogModel dialog;

	BackButtonClickListener(DialogModel dialog) {
		this.dialog = dialog;
	}

	@Override
	public void clicked(InputEvent event, float x, float y) {
		// Each click backs out one level: an open list first, then a selection, and only then the
		// dialog itself.
		if (GameMenuOverlay.listTable != null && GameMenuOverlay.listTable.isVisible()){
			GameMenuOverlay.showContentPanel();
			return;
		}

		if (GameMenuOverlay.secondaryTable != null && GameMenuOverlay.secondaryTable.isVisible()){
			GameMenuOverlay.resetSelection();
			return;
		}
		// Without onClose the final level does nothing.
		if (dialog.onClose != null) {
			GameMenuOverlay.closeSlideOut(dialog.onClose);
		}
	}
}
