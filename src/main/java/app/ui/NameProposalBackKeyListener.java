package app.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class NameProposalBackKeyListener extends InputListener {

    final NameProposalScreen owner;
    final GameApp game;
    final NewGameScreen target;

    NameProposalBackKeyListener(NameProposalScreen owner, GameApp game, NewGameScreen target) {
        this.owner = owner;
        this.game = game;
        this.target = target;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        // ESCAPE and BACK both return to target without setting a name, or to the main menu when
        // there is no target. Returning true marks the key as handled; any other key passes on.
        if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
            Assets.playSound(3);
            owner.transitionOut(() -> game.setScreen(target != null ? target : new MainMenu(game)));
            return true;
        }
        return false;
    }
}
