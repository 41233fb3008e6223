package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class RefreshChangeListener extends ChangeListener {

    final GameHud window;
    
    RefreshChangeListener(final GameHud window)
    {
        
        this.window = window;
        
    }
    
    @Override
    public void changed(ChangeListener.ChangeEvent event, Actor actor) {
        
        // Every change refreshes the send bubble and then the chat style.
        window.refreshSendBubble();
        window.refreshChatStyle();
        
    }
    
}
