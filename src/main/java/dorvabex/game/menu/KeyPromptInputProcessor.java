/*
 * Takes over raw input while a key-rebinding prompt is open. The next key press rebinds the game
 * key, unless it is Escape. Input then goes back to the processor that was active before, the
 * prompt is removed, and the close callback runs.
 */
package dorvabex.game.menu;

import app.ui.GameKey;
import app.ui.KeyBindings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;

class KeyPromptInputProcessor extends InputAdapter {
	final KeyPromptTable owner;
	final GameKey keyAction;
	final InputProcessor previous;
	final Runnable onClose;

	KeyPromptInputProcessor(KeyPromptTable owner, GameKey keyAction, InputProcessor previous, Runnable onClose) {
		this.owner = owner;
		this.keyAction = keyAction;
		this.previous = previous;
		this.onClose = onClose;
	}

	@Override
	public boolean keyDown(int keycode) {
		// Escape closes the prompt without rebinding
		if (keycode != Input.Keys.ESCAPE) {
			KeyBindings.setKey(keyAction, keycode);
		}
		// This hands back the processor saved by KeyPromptTable, so this one gets no further keys.
		Gdx.input.setInputProcessor(previous);
		owner.remove();
		// The callback runs only after the prompt has left the stage.
		if (onClose != null) {
			onClose.run();
		}
		return true;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return true;
	}
}
