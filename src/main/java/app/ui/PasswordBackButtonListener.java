/*
 * Handles the password screen's back button: it plays a click sound, then hands the switch to the
 * main menu to fadeOutThen.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/** Return to main menu on back button click */
class PasswordBackButtonListener extends ChangeListener {
    final PasswordScreen screen;

    PasswordBackButtonListener(PasswordScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        // A new MainMenu is built each time the callback runs; none is reused.
        screen.fadeOutThen(() -> screen.app.setScreen(new MainMenu(screen.app)));
    }
}
