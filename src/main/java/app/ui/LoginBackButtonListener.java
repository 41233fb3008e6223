/*
 * Click handler for the login screen's back button. It reads the client from the owning screen at
 * click time, so a client set or cleared later is honoured.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/**
 * Same as the back key: plays sound 3, tells the client the connection failed, then slides out to
 * the main menu.
 */
class LoginBackButtonListener extends ChangeListener {
  private final LoginScreen owner;

  LoginBackButtonListener(LoginScreen owner) {
    this.owner = owner;
  }

  @Override
  public void changed(ChangeEvent event, Actor actor) {
    Assets.playSound(3);
    LoginClient listener = owner.client;
    // A null client is skipped, and the screen still leaves.
    if (listener != null) {
      listener.onConnectionFailed();
    }
    owner.transitionOut(() -> owner.game.setScreen(new MainMenu(owner.game)));
  }
}
