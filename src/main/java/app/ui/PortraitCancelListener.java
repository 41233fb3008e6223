/*
 * When the portrait Cancel button changes, tells the client the connection failed if a client
 * exists, then slides the login dialog out and opens MainMenu once the slide ends.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class PortraitCancelListener extends ChangeListener {
  private final LoginScreen owner;

  PortraitCancelListener(LoginScreen owner) {
    this.owner = owner;
  }

  @Override
  public void changed(ChangeEvent event, Actor actor) {
    LoginClient listener = owner.client;
    if (listener != null) {
      listener.onConnectionFailed();
    }
    owner.transitionOut(() -> owner.game.setScreen(new MainMenu(owner.game)));
  }
}
