/*
 * Returns from the vocation screen to the main menu when the button's change event fires. It plays
 * a sound first, then hands the screen switch to the screen's outgoing transition.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class VocationBackButtonListener extends ChangeListener {

    final VocationScreen owner;

    VocationBackButtonListener(VocationScreen owner) {
        this.owner = owner;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        // MainMenu is created inside the callback, so it is built only when the transition runs
        // it.
        owner.transitionOut(() -> owner.game.setScreen(new MainMenu(owner.game)));
    }
}
