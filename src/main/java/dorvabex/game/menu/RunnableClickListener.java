/*
 * Adapts a Runnable to a scene2d click: ClickListener decides what counts as a click, and clicked
 * runs the action, doing nothing when it is null.
 */
package dorvabex.game.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class RunnableClickListener extends ClickListener {
	final Runnable action;

	RunnableClickListener(Runnable action) {
		this.action = action;
	}

	@Override
	public void clicked(InputEvent event, float x, float y) {
		if (action != null) action.run();
	}
}
