/*
 * Gives the vocation screen a keyboard way back. ESCAPE or BACK plays the same sound and runs the
 * same transition to a new main menu as the back button. Every other key returns false and passes
 * on to the next listener.
 */
package app.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class VocationBackKeyListener extends InputListener {

    final VocationScreen screen;
	final GameApp game;

    VocationBackKeyListener(VocationScreen screen, GameApp game) {
        this.screen = screen;
		this.game = game;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        // ESCAPE covers desktop and BACK covers Android. Returning true marks the key as handled
        // so other listeners don't act on it.
        if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
            Assets.playSound(3);
            screen.transitionOut(() -> game.setScreen(new MainMenu(game)));
            return true;
        }
        return false;
    }
}
