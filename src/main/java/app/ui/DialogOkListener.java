/*
 * OK button handler: plays sound 3, then has the dialog slide out and run its OK callback after
 * the animation.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class DialogOkListener extends ChangeListener {
    final MessageDialogScreen screen;
    DialogOkListener(MessageDialogScreen screen) { this.screen = screen; }
    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        screen.dismiss(screen.onOk);
    }
}
