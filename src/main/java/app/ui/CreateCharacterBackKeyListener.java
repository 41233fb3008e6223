/*
 * Key listener on the character-creation screen that leaves it for the main menu; unlike the back
 * button listener it keeps the game in its own field and uses that to set the next screen.
 */
package app.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class CreateCharacterBackKeyListener extends InputListener {
  final CreateCharacterScreen host;
  final GameApp game;

  CreateCharacterBackKeyListener(CreateCharacterScreen host, GameApp game) {
    this.host = host;
    this.game = game;
  }

  @Override
  public boolean keyDown(InputEvent e, int keycode) {
    // ESCAPE or BACK plays sound 3, then opens a new MainMenu after transitionOut; returning true
    // marks the key handled.
    if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
      Assets.playSound(3);
      host.transitionOut(() -> game.setScreen(new MainMenu(game)));
      return true;
    }
    // Any other key returns false, leaving the event unhandled by this listener.
    return false;
  }
}
