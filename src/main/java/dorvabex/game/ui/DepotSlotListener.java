/*
 * Handles a left click on a depot slot by sending a take-item request. A slot flagged in
 * marketSlots is sent with target 0. A slot holding an item is sent with the first free hotkey
 * slot, and an empty slot does nothing.
 */
package dorvabex.game.ui;

import app.ui.Assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Verwaltet Item-Entnahme aus Depot-Slots durch Klicken
 */
class DepotSlotListener extends ClickListener {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;
    
    /** Slot-Index im Depot */
    final int slot;

    /** Erstellt neuen Depot-Slot-Listener */
    DepotSlotListener(GameHud gameUi, int slot) {
        this.gameUi = gameUi;
        this.slot = slot;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        // Only the left button acts.
        if(e.getButton() != Buttons.LEFT) return;

        // Markt öffnen
        if(gameUi.marketSlots[slot]) {
            try {
                // Slot numbers are sent one-based, so slot 0 goes out as 1.
                gameUi.net.sendTakeDepotItem(slot + 1, 0);
            } catch(Exception ex) {
                Gdx.app.error("Depot", "openMarket", ex);
            }
            return;
        }

        // Item aus dem Depot nehmen
        if(gameUi.depotItems[slot] != 0) {
            int freeSlot = gameUi.findEmptyHotkey();
            // A result of 0 from findEmptyHotkey means there is no free place, so the player gets
            // a message translated into their language and no request is sent.
            if(freeSlot == 0) {
                String prefix = gameUi.player.getLanguage();
                gameUi.net.showTextDialog(Assets.translate(prefix, "id_no_free_backpack_position_found"));
                return;
            }
            try {
                gameUi.net.sendTakeDepotItem(slot + 1, freeSlot);
            } catch(Exception ex) {
                Gdx.app.error("Depot", "RequestTakeDepotItem", ex);
            }
        }
    }
}
