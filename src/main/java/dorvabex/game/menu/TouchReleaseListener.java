/*
 * Runs an item's onClick callback when a touch that began on the actor is released.
 */
package dorvabex.game.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class TouchReleaseListener extends InputListener {
	final DialogItem item;

	TouchReleaseListener(DialogItem item) {
		this.item = item;
	}

	@Override
	public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
		return true;
	}

	@Override
	public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
		if (item.onClick != null) item.onClick.run();
	}
}
