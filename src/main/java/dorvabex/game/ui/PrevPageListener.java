package dorvabex.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Behandelt das Durchblaettern zu vorherigen Depot-Seiten
 */
class PrevPageListener extends ClickListener {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;

    /** Erstellt einen neuen Vorherige-Seite-Listener */
    PrevPageListener(GameHud gameUi) {
        this.gameUi = gameUi;
    }

    /**
     * Page numbers start at 0, so page 0 has no previous page. A pending request blocks every page
     * click.
     */
    @Override
    public void clicked(InputEvent e, float x, float y) {
        // Nicht durchblättern, wenn Depot nicht offen ist oder Request bereits läuft
        if(!gameUi.isDepotVisible() || gameUi.pageRequestPending) return;
        
        // Bereits auf der ersten Seite?
        if(gameUi.depotPage <= 0) return;

        // Anfrage senden
        int target = gameUi.depotPage - 1;
        // This is set before sending so a second click during the request is ignored.
        gameUi.pageRequestPending = true;
        try {
            gameUi.net.sendDepotPage(target);
        } catch(Exception ex) {
            // This is cleared on failure only, so the page buttons are not left blocked.
            gameUi.pageRequestPending = false;
            Gdx.app.error("Depot", "RequestSwitchDepotPage (prev)", ex);
        }
    }
}
