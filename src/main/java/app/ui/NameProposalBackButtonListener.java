/*
 * Handles the name proposal screen's back button by playing a sound and then leaving through the
 * screen's transitionOut.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class NameProposalBackButtonListener extends ChangeListener {

    final NameProposalScreen owner;

    NameProposalBackButtonListener(NameProposalScreen owner) {
        this.owner = owner;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        // Sound id 3 is also the one the password screen's back actions play.
        Assets.playSound(3);
        // This leaves without a choice: target's name is not changed. With a null target the
        // main menu is shown instead.
        owner.transitionOut(() -> owner.game.setScreen(owner.target != null ? owner.target : new MainMenu(owner.game)));
    }
}
