package dorvabex.game.ui;

import app.ui.CellPosition;

import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Behandelt Ziehen und Zentrieren der Minimap-Ansicht
 */
class GridDragListener extends InputListener {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;

    /** Erstellt einen neuen Grid-Drag-Listener */
    GridDragListener(GameHud gameUi) {
        this.gameUi = gameUi;
    }

    @Override
    public boolean touchDown(InputEvent e, float x, float y, int pointer, int button) {
        // A left press starts a drag with tapPending set, marking the gesture as a possible tile
        // click.
        if(button == Buttons.LEFT) {
            // Linksklick: Ziehen starten
            gameUi.minimapDragging = true;
            gameUi.tapPending = true;
            // The drag anchor is kept in the minimap's local coordinates.
            gameUi.dragAnchorX = x;
            gameUi.dragAnchorY = y;
            return true;
        }
        
        // A middle press recentres on the player's tile and rebuilds the dots for the player's
        // floor.
        if(button == Buttons.MIDDLE) {
            // Mittelklick: Nach Position zentrieren
            gameUi.lastFloor = gameUi.player.getZoneZ();
            gameUi.lastX = gameUi.player.getZoneX();
            gameUi.lastY = gameUi.player.getZoneY();
            gameUi.rebuildMinimapDots(gameUi.lastFloor);
            gameUi.redrawMinimapBitmap();
            return true;
        }
        
        // Other buttons are not handled, so no drag or touchUp follows for them.
        return false;
    }

    @Override
    public void touchDragged(InputEvent e, float x, float y, int pointer) {
        if(!gameUi.minimapDragging) return;
        
        // Zellengrösse berechnen
        float size = gameUi.minimapContent.getWidth();
        if(size <= 1f) return;
        
        // The grid spans the radius on each side of the centre. Radius 25 gives 51 tiles, so 510
        // pixels of width gives 10-pixel tiles.
        int gridSize = gameUi.minimapRadius * 2 + 1;
        float tileSize = size / gridSize;
        
        // Bewegungsdifferenz berechnen
        float dragX = x - gameUi.dragAnchorX;
        float dragY = y - gameUi.dragAnchorY;
        
        // Klick verwerfen, wenn Bewegung ausreichend ist
        if(gameUi.tapPending && (Math.abs(dragX) > 8f || Math.abs(dragY) > 8f)) {
            // Moving more than 8 pixels on either axis turns the gesture into a drag, and touchUp
            // then selects no tile.
            gameUi.tapPending = false;
        }

        // In Zell-Offsets umrechnen
        int deltaX = MathUtils.round(-dragX / tileSize);
        // X is negated and Y is not. With 10-pixel tiles, a 14-pixel drag rounds to one tile.
        int deltaY = MathUtils.round(dragY / tileSize);

        if(deltaX != 0 || deltaY != 0) {
            // Position anpassen
            gameUi.lastX += deltaX;
            gameUi.lastY += deltaY;
            // The anchor moves by whole tiles only, so the leftover fraction carries into the next
            // drag event.
            gameUi.dragAnchorX += -deltaX * tileSize;
            gameUi.dragAnchorY += deltaY * tileSize;
            gameUi.redrawMinimapBitmap();
        }
    }

    @Override
    public void touchUp(InputEvent e, float x, float y, int pointer, int button) {
        if(button != Buttons.LEFT) return;
        
        // Only a left-button gesture that never passed the 8-pixel threshold counts as a tile
        // click.
        boolean wasTap = gameUi.tapPending;
        gameUi.tapPending = false;
        gameUi.minimapDragging = false;

        if(!wasTap) return;

        // Zellenposition an Mausposition erhalten
        CellPosition cellPosition = gameUi.tileAt(x, y);
        // A null cell is ignored. A cell isFarFrom reports is refused with a flash instead of
        // being selected.
        if(cellPosition != null) {
            if(gameUi.isFarFrom(cellPosition)) {
                // Zu weit weg - Fehlermeldung anzeigen
                gameUi.flashMinimap();
            } else {
                // Zielverfolgung aktualisieren
                gameUi.setSelectedTile(cellPosition);
                if(gameUi.onTileChanged != null) {
                    gameUi.onTileChanged.accept(cellPosition);
                }
            }
        }
    }
}
