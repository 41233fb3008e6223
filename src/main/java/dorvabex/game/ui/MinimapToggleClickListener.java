/*
 * Toggles the HUD's minimap panel when its actor is clicked with the left mouse button.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class MinimapToggleClickListener extends ClickListener {
    
    final GameHud window;
    
    MinimapToggleClickListener(final GameHud window)
    {
        
        this.window = window;
        
    }
    
    @Override
    public void clicked(InputEvent event, float x, float y) {
        // Only the left button toggles the minimap; other buttons do nothing.
        if(event.getButton() != Buttons.LEFT) return;
        // Whether this opens or closes the panel is decided inside toggleMinimapPanel, from the
        // panel's current state.
        window.toggleMinimapPanel();
    }
    
}
