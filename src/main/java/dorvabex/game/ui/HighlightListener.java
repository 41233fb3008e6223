package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Zeigt beim Drücken eine Hervorhebung an und sendet beim Klick eine Anfrage
 */
class HighlightListener extends ClickListener {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;

    /** Erstellt einen neuen Highlight-Listener */
    HighlightListener(GameHud gameUi) {
        this.gameUi = gameUi;
    }

    private void showHighlight() {
        if(gameUi.menuButtonHighlight == null) return;
        
        // Highlight-Indikator sichtbar machen
        gameUi.menuButtonHighlight.clearActions();
        // clearActions stops running actions so they cannot change the alpha or visibility set
        // here.
        gameUi.menuButtonHighlight.getColor().a = 0.85f;
        gameUi.menuButtonHighlight.setVisible(true);
        // The highlight goes one below the button's z-index, not below 0. The button is then brought
        // to the front so it draws over the highlight.
        gameUi.menuButtonHighlight.setZIndex(Math.max(0, gameUi.mainMenuButton.getZIndex() - 1));
        gameUi.mainMenuButton.toFront();
    }

    private void hideHighlight() {
        if(gameUi.menuButtonHighlight == null) return;
        
        // Highlight-Indikator verstecken
        gameUi.menuButtonHighlight.clearActions();
        gameUi.menuButtonHighlight.setVisible(false);
        // Alpha returns to 1 while hidden, undoing the 0.85 set when shown.
        gameUi.menuButtonHighlight.getColor().a = 1f;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        // Aktion anfordern
        gameUi.net.sendMenuFooterChoice(0, 14);
    }

    @Override
    public boolean touchDown(InputEvent e, float x, float y, int pointer, int button) {
        showHighlight();
        // super keeps ClickListener's press tracking, which decides whether clicked fires.
        return super.touchDown(e, x, y, pointer, button);
    }

    @Override
    public void touchDragged(InputEvent e, float x, float y, int pointer) {
        if(gameUi.menuButtonHighlight == null) return;
        
        // Sichtbarkeit basierend auf Position aktualisieren
        boolean inside = x >= 0f && x <= gameUi.mainMenuButton.getWidth()
              && y >= 0f && y <= gameUi.mainMenuButton.getHeight();
        // The highlight shows only while the pointer stays inside mainMenuButton's width and
        // height.
        gameUi.menuButtonHighlight.setVisible(inside);
    }

    @Override
    public void touchUp(InputEvent e, float x, float y, int pointer, int button) {
        hideHighlight();
        // The highlight is hidden on every release, whether or not the click counts.
        super.touchUp(e, x, y, pointer, button);
    }
}
