/*
 * Calls the HUD's updatePlayerTracking on each stage act, so tracking refreshes every frame while
 * this actor is on the stage.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;

class UpdateActor extends Actor {
    
    final GameHud window;
    
    UpdateActor(final GameHud window)
    {
        
        this.window = window;
        
    }
    
    @Override
    public void act(float delta) {
        window.updatePlayerTracking();
    }
    
}
