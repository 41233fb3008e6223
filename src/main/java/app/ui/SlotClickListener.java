/*
 * On a click, makes its slot the menu's selection, plays the click sound, checks only that slot's
 * button and updates the play button's enabled state.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class SlotClickListener extends ClickListener {
    final MainMenu menu;
    final int slot;

    SlotClickListener(MainMenu menu, int slot) {
        this.menu = menu;
        this.slot = slot;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        menu.selectedIndex = slot;
        Assets.playSound(3);
        // Every row is set explicitly, because a Button toggles its own checked state on click and
        // would otherwise leave several rows checked.
        for (int i = 0; i < menu.slotButtons.size(); i++) {
            menu.slotButtons.get(i).setChecked(i == menu.selectedIndex);
        }
        menu.updatePlayButton();
    }
}
