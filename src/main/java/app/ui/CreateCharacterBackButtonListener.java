/*
 * Change listener that leaves the character-creation screen for a fresh MainMenu, built only
 * inside the transitionOut callback and on the screen's own game reference.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class CreateCharacterBackButtonListener extends ChangeListener {

    final CreateCharacterScreen screen;

    CreateCharacterBackButtonListener(CreateCharacterScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        // Plays the back sound, then switches to the main menu only once the slide-out has
        // finished.
        screen.transitionOut(() -> screen.game.setScreen(new MainMenu(screen.game)));
    }
}
