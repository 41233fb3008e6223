package dorvabex.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Behandelt das Durchblaettern zu naechsten Depot-Seiten
 */
class NextPageListener extends ClickListener {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;

    /** Erstellt einen neuen Naechste-Seite-Listener */
    NextPageListener(GameHud gameUi) {
        this.gameUi = gameUi;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        // Nicht durchblättern, wenn Depot nicht offen ist oder Request bereits läuft
        if(!gameUi.isDepotVisible() || gameUi.pageRequestPending) return;
        
        // Anfrage senden
        int target = gameUi.depotPage + 1;
        // This flag is shared with the previous-page button, so a pending request blocks both
        // directions.
        gameUi.pageRequestPending = true;
        try {
            gameUi.net.sendDepotPage(target);
        } catch(Exception ex) {
            // The flag is reset only when sending throws; the exception is logged.
            gameUi.pageRequestPending = false;
            Gdx.app.error("Depot", "RequestSwitchDepotPage (next)", ex);
        }
    }
}
