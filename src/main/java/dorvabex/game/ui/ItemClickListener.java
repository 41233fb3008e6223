/*
 * Forwards a shelf tile click to the dialog's handler with the tile's index into the full
 * ingredient arrays, not its position in the filtered grid.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class ItemClickListener extends ClickListener {

    final BrewDialog dialog;
    final int index;

    ItemClickListener(BrewDialog dialog, int index) {
        this.dialog = dialog;
        this.index = index;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
         dialog.handler.shelfItemClicked(index);
    }
}
