package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class PlayListener extends ChangeListener {
    final MainMenu menu;

    PlayListener(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        // Does nothing without a valid selection, including the -1 used when nothing is chosen.
        if (menu.selectedIndex < 0 || menu.selectedIndex >= menu.characters.size())
            return;

        Assets.playSound(3);
        CharacterEntry entry = menu.characters.get(menu.selectedIndex);
        // Hands the selected entry's name and world to the password screen, along with the shared
        // clients.
        menu.game.setScreen(new PasswordScreen(menu.game, entry.name, entry.worldNr, menu.gameClient, menu.loginClient));
    }
}
