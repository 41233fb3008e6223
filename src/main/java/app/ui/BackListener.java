/*
 * Handles the header back button: plays sound 3, then slides the dialog out and runs the back
 * item's action only after that.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class BackListener extends ChangeListener {
    final DialogScreen screen;
    BackListener(DialogScreen screen) { this.screen = screen; }
    @Override public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        screen.close(() -> screen.backItem.getAction().run());
    }
}
