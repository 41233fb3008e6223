/*
 * Calls startGame on the given vocation screen whenever its actor fires a change event.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class OkListener extends ChangeListener {

    final VocationScreen screen;

    OkListener(VocationScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        screen.startGame();
    }
}
