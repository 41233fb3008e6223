package app.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Dismisses the popup on the escape or back key.
 */
class MenuBackKeyListener extends InputListener {
    final DialogPopup owner;

    MenuBackKeyListener(DialogPopup owner) {
        this.owner = owner;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        // Other keys return false, leaving the event unhandled for other listeners.
        if (keycode != Input.Keys.ESCAPE && keycode != Input.Keys.BACK) {
            return false;
        }
        this.owner.notifyDismissed();
        // Stopped, so the HUD's Escape on the stage root does not ask to log out as well.
        event.stop();
        // Returning true marks the key event handled.
        return true;
    }
}
