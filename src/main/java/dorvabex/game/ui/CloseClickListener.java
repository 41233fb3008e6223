package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Schliesst das Minimap-Panel
 */
class CloseClickListener extends ClickListener {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;

    /** Erstellt einen neuen Schliess-Klick-Listener */
    CloseClickListener(GameHud gameUi) {
        this.gameUi = gameUi;
    }

    /**
     * A completed click hides the minimap panel; the click position is not used.
     */
    @Override
    public void clicked(InputEvent e, float x, float y) {
        gameUi.hideMinimapPanel();  // Minimap-Panel schliessen
    }
}
