/*
 * Scene2d listener that runs a callback when the Back or Escape key is pressed.
 */
package dorvabex.game.menu;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class BackKeyListener extends InputListener {
	final Runnable action;

	BackKeyListener(Runnable action) {
		this.action = action;
	}

	@Override
	public boolean keyDown(InputEvent event, int keycode) {
		// Other keys return false so they pass on to other listeners; Back and Escape are consumed
		// even when action is null.
		if (keycode != Input.Keys.BACK && keycode != Input.Keys.ESCAPE) return false;
		if(action != null) action.run();
		return true;
	}
}
