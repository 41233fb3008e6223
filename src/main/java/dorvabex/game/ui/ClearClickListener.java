package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class ClearClickListener extends ClickListener {
    
    final BrewDialog panel;
    
    ClearClickListener(final BrewDialog panel)
    {
        
        this.panel = panel;
        
    }
    
    @Override
    public void clicked(InputEvent event,
                                   float x, float y)
    {

        // Only closes through the handler; the dialog itself is not hidden here.
        panel.handler.close();

    }
    
}
