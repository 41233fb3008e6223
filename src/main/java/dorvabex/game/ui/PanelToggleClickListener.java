/*
 * Chooses by the chat panel's current visibility on each click, so repeated clicks alternate
 * between showChat and hideChat.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class PanelToggleClickListener extends ClickListener {
    
    final GameHud window;
    
    PanelToggleClickListener(final GameHud window)
    {
        
        this.window = window;
        
    }
    
    @Override
    public void clicked(InputEvent event, float x, float y) {

        if (!window.chatPanel.isVisible()) {

            window.showChat();

        } else {

            window.hideChat();

        }
        
    }
    
}
