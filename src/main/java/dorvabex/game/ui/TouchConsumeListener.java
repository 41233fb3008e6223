/*
 * Claims every touch-down on its actor by returning true. The actor then keeps the press and its
 * later drag and release events instead of passing them to actors behind it.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Consome todo toque recebido. */
class TouchConsumeListener extends ClickListener {
    
    final GameHud window;
    
    TouchConsumeListener(final GameHud window)
    {
        
        this.window = window;
        
    }
    
    @Override
    public boolean touchDown(InputEvent event, float x, float y,
                             int pointer, int button)
    {
        return true;
    }
    
}
