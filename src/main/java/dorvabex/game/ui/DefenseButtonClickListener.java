/*
 * Connects the HUD's defense skill button, functionButtons[1] in GameHud.buildControls, to the
 * network client. The client is read through the HUD's net field on every click.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class DefenseButtonClickListener extends ClickListener {
    
    final GameHud window;
    
    DefenseButtonClickListener(final GameHud window)
    {
        
        this.window = window;
        
    }
    
    @Override
    public void clicked(InputEvent event, float x, float y) {
            // Each click only calls sendMenuFooterChoice(0, 18); no local UI state changes.
            window.net.sendMenuFooterChoice(0, 18);
    }
    
}
