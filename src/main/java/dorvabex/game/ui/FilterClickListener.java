/*
 * Clicking a filter tile stores its value as the dialog's selected filter and rebuilds the shelf,
 * so the grid, counts and tile highlight follow the choice.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class FilterClickListener extends ClickListener {

    final BrewDialog dialog;
    final int filterValue;

    FilterClickListener(BrewDialog dialog, int filterValue) {
        this.dialog = dialog;
        this.filterValue = filterValue;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        dialog.selectedFilter = filterValue;
        dialog.showShelf();
    }
}
