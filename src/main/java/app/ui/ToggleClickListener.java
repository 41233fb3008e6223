package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Reage ao toque no botão da interface.
 */
class ToggleClickListener extends ClickListener {

   final ChatWindow owner;

   /**
    * Cria o listener associado à janela informada.
    */
   ToggleClickListener(ChatWindow owner) {
      this.owner = owner;
   }

   /**
    * Alterna o estado do chat quando o botão é tocado.
    */
   @Override
   public void clicked(InputEvent event, float x, float y) {
      // The flag flips before layoutAtStageSize so the new layout sees the new state.
      owner.toggled = !owner.toggled;
      owner.layoutAtStageSize();
   }
}
