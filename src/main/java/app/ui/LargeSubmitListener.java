/*
 * Submits the password through PasswordScreen when the portrait layout's OK button fires a change
 * event.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/** Submit password for landscape */
class LargeSubmitListener extends ChangeListener {
    final PasswordScreen screen;

    LargeSubmitListener(PasswordScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        screen.submitPassword();
    }
}
