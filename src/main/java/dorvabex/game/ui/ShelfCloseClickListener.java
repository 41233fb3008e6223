package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class ShelfCloseClickListener extends ClickListener {
    
    final BrewDialog panel;
    
    ShelfCloseClickListener(final BrewDialog panel)
    {
        
        this.panel = panel;
        
    }
    
    @Override
    public void clicked(InputEvent event,
                                   float x, float y)
    {

        // Hides the dialog before telling its handler, so the handler runs with the dialog
        // already hidden.
        panel.hide();
        panel.handler.shelfClosed();

    }
    
}
