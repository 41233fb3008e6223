/*
 * Handles Escape on the HUD by closing one thing per press, in a fixed priority order: minimap,
 * then depot, then popup, then the busy callback. Only when none of these applies, and the game
 * menu overlay is not showing, does it ask to confirm logout.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import dorvabex.game.menu.GameMenuOverlay;

class EscapeKeyListener extends InputListener {

    final GameHud window;
    
    EscapeKeyListener(final GameHud window)
    {
        
        this.window = window;
        
    }
    
    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        
        if(keycode != Keys.ESCAPE) return false;

        // An active modal consumes Escape without acting on it, so nothing behind the modal
        // closes.
        if (window.modal && window.active) {

            return true;

        }

        if (window.isMinimapOpen()) {

            window.hideMinimapPanel();

            return true;

        }

        if (window.isDepotVisible()) {

            window.closeDepot();

            return true;

        }

        if (window.popupGroup != null) {

            window.closePopup();

            return true;

        }

        if (window.busy) {

            window.fireCloseCallback();

            return true;

        }

        // Returning false leaves the event unhandled while the game menu overlay is showing.
        if (GameMenuOverlay.isShowing()) return false;

        window.confirmLogout();

        return true;

    }
    
}
