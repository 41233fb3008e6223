/*
 * Gives the password screen's Escape and Back keys the same effect as its back button: sound 3,
 * then a fade that hands over to a new main menu.
 */
package app.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/** Return to main menu when Back key is pressed */
class PasswordBackKeyListener extends InputListener {
    final PasswordScreen screen;
    final GameApp app;

    PasswordBackKeyListener(PasswordScreen screen, GameApp app) {
        this.screen = screen;
        this.app = app;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
            Assets.playSound(3);
            screen.fadeOutThen(() -> app.setScreen(new MainMenu(app)));
            return true;
        }
        // Other keys are left unhandled. A handled key is not stopped here, unlike in the outfit
        // shop's key listener.
        return false;
    }
}
