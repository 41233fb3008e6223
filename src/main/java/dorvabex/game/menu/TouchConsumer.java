/*
 * Claims every touch-down; in scene2d this marks the event handled and makes this listener receive
 * that pointer's later drag and up events.
 */
package dorvabex.game.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class TouchConsumer extends InputListener {
	@Override
	public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
		return true;
	}
}
