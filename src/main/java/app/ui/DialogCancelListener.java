/*
 * Cancel button handler: plays sound 3, then has the dialog slide out and run its cancel callback
 * once the exit animation ends.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class DialogCancelListener extends ChangeListener {
    final MessageDialogScreen screen;
    DialogCancelListener(MessageDialogScreen screen) { this.screen = screen; }
    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        screen.dismiss(screen.onCancel);
    }
}
