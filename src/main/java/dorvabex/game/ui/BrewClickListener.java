/*
 * Forwards a click on the brew dialog's brew button to the dialog's handler. It stores only the
 * dialog and reads panel.handler again on every click.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class BrewClickListener extends ClickListener {
    
    final BrewDialog panel;
    
    BrewClickListener(final BrewDialog panel)
    {
        
        this.panel = panel;
        
    }
    
    @Override
    public void clicked(InputEvent event,
                                   float x, float y)
    {

        // Only tells the handler; the dialog itself stays as it is.
        panel.handler.brewClicked();

    }
    
}
