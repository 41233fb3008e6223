package dorvabex.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Envia a solicitação de take ao servidor ao pressionar a opção e fecha o popup. */
class TakeItemClickListener extends ClickListener {
    
    final GameHud window;
    
    final int slot;
    
    TakeItemClickListener(final GameHud window, final int slot)
    {
        
        this.window = window;
        
        this.slot = slot;
        
    }
    
    @Override
    public void clicked(InputEvent event, float x, float y)
    {
        
        // A send failure is only logged. The popup closes either way, and the request is not
        // retried.
        try {
            window.net.sendTakeItem(slot);
        } catch (Exception e) {
            Gdx.app.error("GameUI", "Falha ao enviar RequestTake", e);
        }
        window.closePopup();
    }
    
}
