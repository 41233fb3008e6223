/*
 * Handles a slot's delete icon on touch down by opening a confirmation dialog; its callback
 * removes the saved character at slot, saves settings, shifts the selection and rebuilds the menu.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class DeleteSlotListener extends InputListener {
    final MainMenu menu;
    final int slot;

    DeleteSlotListener(MainMenu menu, int slot) {
        this.menu = menu;
        this.slot = slot;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // Stopping the event keeps it from reaching the enclosing slot button, so the row is not
        // also selected.
        event.stop();
        Assets.playSound(3);
        menu.game.setScreen(SettingsScreens.createDeleteDialog(menu.game, () -> {
            menu.game.settings.getCharacters().remove(slot);
            ConfigManager.save(menu.game.settings);
            // Deleting the selected slot clears the selection; deleting slot 1 while 3 is selected
            // moves it to 2; lower selections stay.
            if (menu.selectedIndex == slot) menu.selectedIndex = -1;
            if (menu.selectedIndex > slot) menu.selectedIndex--;
            menu.reload();
        }));
        return true;
    }
}
