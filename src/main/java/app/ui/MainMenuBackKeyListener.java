/*
 * Exits the application from the main menu when Back or Escape is pressed, handing the exit call
 * to the menu's slide-out transition.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class MainMenuBackKeyListener extends InputListener {
    final MainMenu menu;

    MainMenuBackKeyListener(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        // Back on Android and Escape on desktop both slide the menu out, then exit the app.
        if (keycode != Input.Keys.BACK && keycode != Input.Keys.ESCAPE) return false;
        menu.transitionOut(Gdx.app::exit);
        // Returning true stops other listeners from also handling the key.
        return true;
    }
}
