/*
 * Forwards an OK press in the landscape layout to LoginScreen.confirm(), which saves the shown
 * news and asks the client to enter the game.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class LandscapeOkListener extends ChangeListener {
  private final LoginScreen owner;

  LandscapeOkListener(LoginScreen owner) {
    this.owner = owner;
  }

  @Override
  public void changed(ChangeEvent event, Actor actor) {
    owner.confirm();
  }
}
