/*
 * On press, an open popup is closed first and the touch is consumed. Otherwise a completed click
 * sends a menu footer choice to the server, unless low-resolution mode is on or the depot is
 * shown.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class MapClickListener extends ClickListener {
    
    final GameHud window;
    
    MapClickListener(final GameHud window)
    {
        
        this.window = window;
        
    }
    
    @Override
    public void clicked(InputEvent event, float x, float y) {
        if(!window.lowResMode && !window.isDepotVisible()) window.net.sendMenuFooterChoice(0, 118);
    }
    
    @Override
    public boolean touchDown(InputEvent event, float x, float y,
                             int pointer, int button) {
        // Returning true without calling super means this press never becomes a click, so closing
        // the popup does not also send the choice.
        if (window.popupGroup != null) {
            window.closePopup();
            return true;
        }
        return super.touchDown(event, x, y, pointer, button);
    }
    
}
