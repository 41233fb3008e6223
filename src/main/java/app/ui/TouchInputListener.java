package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Repassa toque, arraste e soltura à janela associada.
 */
class TouchInputListener extends InputListener {

   final ChatWindow owner;

   /**
    * Cria o listener associado à janela informada.
    */
   TouchInputListener(ChatWindow owner) {
      this.owner = owner;
   }

   /**
    * Inicia a interação assim que o toque começa.
    */
   @Override
   public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
      // Returning true makes this listener receive the drag and release events for this pointer.
      owner.joystickDirection = 0;
      // The bar follows the touch position from the first contact.
      owner.updateJoystickDirection(x, y);
      return true;
   }

   /**
    * Move a barra de status enquanto o toque é arrastado.
    */
   @Override
   public void touchDragged(InputEvent event, float x, float y, int pointer) {
      owner.updateJoystickDirection(x, y);
   }

   /**
    * Finaliza a interação ao soltar o toque.
    */
   @Override
   public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
      // The joystick direction is cleared on both press and release. The release callback is
      // optional.
      owner.joystickDirection = 0;
      if (owner.releaseCallback != null) owner.releaseCallback.run();
   }
}
