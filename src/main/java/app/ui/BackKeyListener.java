/*
 * Stage-wide key handler that treats the BACK key or ESCAPE like the header back button, sliding
 * the panel out before returning to a VocationScreen.
 */
package app.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class BackKeyListener extends InputListener {
    final NewGameScreen screen;
    final GameApp game;
    final GameClient account;
    final LoginClient connection;

    BackKeyListener(NewGameScreen screen, GameApp game, GameClient account, LoginClient connection) {
        this.screen = screen;
        this.game = game;
        this.account = account;
        this.connection = connection;
    }

    @Override public boolean keyDown(InputEvent event, int keycode) {
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            Assets.playSound(3);
            screen.transitionOut(() ->
                    game.setScreen(new VocationScreen(game, account, connection)));
            // Returning true marks the key as handled; every other key returns false so other
            // listeners still receive it.
            return true;
        }
        return false;
    }
}
