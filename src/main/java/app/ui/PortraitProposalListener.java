/*
 * Handles a pick in the portrait proposal list by playing a sound, giving the name to the target
 * screen if one exists, and then sliding the panel out.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class PortraitProposalListener extends ChangeListener {

    final NameProposalScreen owner;
    final String proposal;

    PortraitProposalListener(NameProposalScreen owner, String proposal) {
        this.owner = owner;
        this.proposal = proposal;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        if (owner.target != null) owner.target.setName(proposal);
        // After the slide-out, the screen switches to the target, or to a new main menu when there
        // is no target.
        owner.transitionOut(() -> owner.game.setScreen(owner.target != null ? owner.target : new MainMenu(owner.game)));
    }
}
