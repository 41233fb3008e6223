/*
 * Flips the toggle item's state on each checkbox change, plays sound 4, then sets the checkbox
 * from the item so the image shows the item's state.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class ToggleListener extends ChangeListener {
    final DialogScreen screen;
    final ToggleItem item;
    final ImageButton button;
    ToggleListener(DialogScreen screen, ToggleItem item, ImageButton button) { this.screen = screen; this.item = item; this.button = button; }
    @Override public void changed(ChangeEvent event, Actor actor) {
        item.toggle();
        Assets.playSound(4);
        button.setChecked(item.isToggled());
    }
}
