/*
 * Starts the game on the vocation screen each time the actor it is attached to fires a change
 * event.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class OkButtonListener extends ChangeListener {

    final VocationScreen screen;

    OkButtonListener(VocationScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        screen.startGame();
    }
}
