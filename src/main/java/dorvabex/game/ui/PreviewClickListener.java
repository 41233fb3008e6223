/*
 * When clicked, sends a preview request for its stored index and then closes the popup.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Behandelt Vorschau-Option-Klicks im Kontextmenü
 */
class PreviewClickListener extends ClickListener {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;
    
    /** Vorschau-Index */
    final int index;

    /** Erstellt neuen Vorschau-Klick-Listener */
    PreviewClickListener(GameHud gameUi, int index) {
        this.gameUi = gameUi;
        this.index = index;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        try {
            gameUi.net.sendPreviewItem(index);
        } catch (Exception ex) {
            Gdx.app.error("GameUI", "Preview click", ex);
        }
        gameUi.closePopup();
    }
}
