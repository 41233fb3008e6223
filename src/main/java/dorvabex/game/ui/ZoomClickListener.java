package dorvabex.game.ui;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Behandelt die Zoom-Stufen-Schaltung im Minimap-Panel
 */
class ZoomClickListener extends ClickListener {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;

    /** Erstellt einen neuen Zoom-Klick-Listener */
    ZoomClickListener(GameHud gameUi) {
        this.gameUi = gameUi;
    }

    /**
     * The clamps to 5..60 and the ascending checks leave the levels at 25, 40 and 60. They keep
     * the order if the numbers change.
     */
    @Override
    public void clicked(InputEvent e, float x, float y) {
        // Zoom-Stufen: 25 (klein), 40 (mittel), 60 (gross)
        int zoomA = MathUtils.clamp(25, 5, 60);
        int zoomB = MathUtils.clamp(40, 5, 60);
        int zoomC = MathUtils.clamp(60, 5, 60);
        
        // Sicherstellen, dass die Zoom-Stufen aufsteigend sind
        if(zoomB < zoomA) {
            zoomB = zoomA;
        }
        if(zoomC < zoomB) {
            zoomC = zoomB;
        }

        // Nächste Zoom-Stufe auswählen
        int currentRadius = gameUi.minimapRadius;
        int nextZoom;
        // Cycle: a radius at or below 25 jumps to 60, above 40 drops to 40, and 26..40 drops to
        // 25.
        if(currentRadius <= zoomA) {
            nextZoom = zoomC;  // Von klein auf gross
        } else if(currentRadius > zoomB) {
            nextZoom = zoomB;  // Von gross auf mittel
        } else {
            nextZoom = zoomA;  // Von mittel auf klein
        }

        // Zoom-Radius setzen
        gameUi.setMinimapRadius(nextZoom);
    }
}
