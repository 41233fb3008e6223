package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Lida com os toques dentro do chat.
 */
class ClickCallbackListener extends ClickListener {

   final ChatWindow owner;

   /**
    * Cria o listener associado à janela informada.
    */
   ClickCallbackListener(ChatWindow owner) {
      this.owner = owner;
   }

   /**
    * Atualiza a caixa de mensagens após um toque.
    */
   @Override
   public void clicked(InputEvent event, float x, float y) {
      // Any click on the actor refreshes the messages, wherever it lands.
      owner.refreshMessages(true);
   }
}
