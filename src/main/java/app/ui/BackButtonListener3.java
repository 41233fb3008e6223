package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/** Return to main menu on back button click */
class BackButtonListener3 extends ChangeListener {
    final PasswordScreen screen;

    BackButtonListener3(PasswordScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        screen.fadeOutThen(() -> screen.app.setScreen(new MainMenu(screen.app)));
    }
}
