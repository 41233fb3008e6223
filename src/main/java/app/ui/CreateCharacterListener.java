/*
 * Plays the click sound, then replaces the menu with a VocationScreen built from the menu's game,
 * game client and login client.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class CreateCharacterListener extends ChangeListener {
    final MainMenu menu;

    CreateCharacterListener(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        menu.game.setScreen(new VocationScreen(menu.game, menu.gameClient, menu.loginClient));
    }
}
