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
        
        // Every change refreshes the chat hint and then the chat style.
        window.refreshChatHint();
        window.refreshChatStyle();
        
    }
    
}
