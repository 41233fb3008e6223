/*
 * Handles list item clicks: plays sound 3 and runs the item's action at once, without closing or
 * sliding the dialog out first.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class ItemClickListener extends ChangeListener {
    final DialogScreen screen;
    final MenuAction item;
    ItemClickListener(DialogScreen screen, MenuAction item) { this.screen = screen; this.item = item; }
    @Override public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        item.getAction().run();
    }
}
