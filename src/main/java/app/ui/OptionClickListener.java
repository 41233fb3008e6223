/*
 * Handles footer button clicks: plays sound 3, then runs the item's action immediately; unlike
 * BackListener, the panel does not slide out first.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class OptionClickListener extends ChangeListener {
    final DialogScreen screen;
    final MenuAction item;
    OptionClickListener(DialogScreen screen, MenuAction item) { this.screen = screen; this.item = item; }
    @Override public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        item.getAction().run();
    }
}
