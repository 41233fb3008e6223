/*
 * Submits the password through PasswordScreen when the landscape layout's OK button fires a change
 * event.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/** Submit password for auto-login */
class SubmitListener extends ChangeListener {
    final PasswordScreen screen;

    SubmitListener(PasswordScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        screen.submitPassword();
    }
}
