/*
 * Handles the header back button: it plays a sound, slides the new-game panel out, and switches to
 * a VocationScreen built from the screen's game and clients only after the slide ends.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class BackButtonListener extends ChangeListener {

    final NewGameScreen screen;

    BackButtonListener(NewGameScreen screen) {
        this.screen = screen;
    }

    @Override public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        screen.transitionOut(() ->
                screen.game.setScreen(new VocationScreen(screen.game, screen.gameClient, screen.loginClient)));
    }

}
