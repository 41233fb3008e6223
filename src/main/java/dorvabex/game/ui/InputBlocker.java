package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Input-Listener, der alle Scroll- und Mausklicks blockiert
 */
class InputBlocker extends InputListener {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;

    /** Erstellt einen neuen Input-Blocker */
    InputBlocker(GameHud gameUi) {
        this.gameUi = gameUi;
    }

    /**
     * Returning true marks scroll events as handled for the actor this listener is attached to.
     */
    @Override
    public boolean scrolled(InputEvent e, float x, float y, float ax, float ay) { 
        return true;  // Scroll-Events blockieren
    }
    
    /**
     * Returning true also makes this listener receive the matching touchUp and touchDragged
     * events.
     */
    @Override
    public boolean touchDown(InputEvent e, float x, float y, int pointer, int button) { 
        return true;  // Touch-Events blockieren
    }
}
