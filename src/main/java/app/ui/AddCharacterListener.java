/*
 * Plays the click sound, then replaces the menu with a CreateCharacterScreen built from the menu's
 * game, game client and login client.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class AddCharacterListener extends ChangeListener {
    final MainMenu menu;

    AddCharacterListener(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        menu.game.setScreen(new CreateCharacterScreen(menu.game, menu.gameClient, menu.loginClient));
    }
}
