/*
 * Lets the close button in the depot panel's header row end the depot view. GameHud.buildDepot
 * attaches it, and closeDepot hides the panel and its touch overlay and clears any pending page
 * request.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Behandelt das Schliessen des Depot-Panels
 */
class DepotCloseClickListener extends ClickListener {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;

    /** Erstellt einen neuen Depot-Schliessen-Listener */
    DepotCloseClickListener(GameHud gameUi) {
        this.gameUi = gameUi;
    }

    /**
     * A completed click closes the depot panel through closeDepot; the position is not used.
     */
    @Override
    public void clicked(InputEvent e, float x, float y) {
        gameUi.closeDepot();  // Depot-Panel schliessen
    }
}
