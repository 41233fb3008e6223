/*
 * Sends one item request for a context-menu choice and then closes the popup, whether or not the
 * request went out. The action code picks the request: 0 uses, 1 drops and 2 previews the item at
 * itemIndex, and any other code sends nothing.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Behandelt Kontext-Menu-Option-Klicks
 */
class ContextMenuListener extends ClickListener {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;
    
    /** Aktionscode (0, 1 oder 2) */
    final int action;
    
    /** Item-Index */
    final int itemIndex;

    /** Erstellt neuen Kontext-Menu-Listener */
    ContextMenuListener(GameHud gameUi, int action, int itemIndex) {
        this.gameUi = gameUi;
        this.action = action;
        this.itemIndex = itemIndex;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        try {
            // Anfrage basierend auf Action-Code senden
            switch(action) {
                case 0 -> gameUi.net.sendUseItem(itemIndex);
                case 1 -> gameUi.net.sendDropItem(itemIndex);
                case 2 -> gameUi.net.sendPreviewItem(itemIndex);
                default -> { /* nichts */ }
            }
        } catch (Exception ex) {
            // A failed send is only logged, so the popup is still closed on the next line.
            Gdx.app.error("GameUI", "ContextMenu action " + action, ex);
        }
        gameUi.closePopup();
    }
}
