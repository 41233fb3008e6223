/*
 * Key handler for the login screen that reacts only to Escape or Back: it plays a sound, notifies
 * the client captured at construction, and slides to a new main menu.
 */
package app.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Handles Escape and Android Back. It tells the client that the connection failed
 * and returns to the main menu.
 */
class LoginBackKeyListener extends InputListener {
  private final LoginScreen screen;
  private final LoginClient listener;
  private final GameApp game;

  LoginBackKeyListener(LoginScreen screen, LoginClient listener, GameApp game) {
    this.screen = screen;
    this.listener = listener;
    this.game = game;
  }

  @Override
  public boolean keyDown(InputEvent event, int keycode) {
    if (keycode != Input.Keys.ESCAPE && keycode != Input.Keys.BACK) {
      // Other keys return false so they keep propagating to other listeners.
      return false;
    }
    Assets.playSound(3);
    // A null client, fixed at construction, is skipped.
    if (listener != null) {
      listener.onConnectionFailed();
    }
    screen.transitionOut(() -> game.setScreen(new MainMenu(game)));
    // Consumes the key so no other listener handles it.
    return true;
  }
}
