/*
 * When the landscape Cancel button changes, tells the client the connection failed if a client
 * exists, then slides the login dialog out and opens MainMenu once the slide ends.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class LandscapeCancelListener extends ChangeListener {
  private final LoginScreen owner;

  LandscapeCancelListener(LoginScreen owner) {
    this.owner = owner;
  }

  @Override
  public void changed(ChangeEvent event, Actor actor) {
    LoginClient client = owner.client;
    if (client != null) {
      client.onConnectionFailed();
    }
    owner.transitionOut(() -> owner.game.setScreen(new MainMenu(owner.game)));
  }
}
