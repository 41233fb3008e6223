/*
 * Shows the HUD's menu tooltip whenever its actor is clicked; building and placing the tooltip is
 * left to showMenuTooltip.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class MenuTooltipClickListener extends ClickListener {

    final GameHud window;
    
    MenuTooltipClickListener(final GameHud window)
    {
        
        this.window = window;
        
    }
    
    @Override
    public void clicked(InputEvent event, float x, float y) {
        window.showMenuTooltip();
    }
    
}
