/*
 * Handles presses on one hotbar or backpack slot actor of the GameHud. A left click asks the
 * server to use the item in an occupied slot or to take an item into an empty one. While the depot
 * is visible, it instead stores the item in the position from findFreeSlot. A right press, or a
 * left hold not dragged over 20 units, opens the slot menu for occupied slots; for empty ones it
 * requests a take (backpack) or opens the empty-slot menu (hotbar, only when isTileKnown). Outside
 * depot mode, a press while a popup is open only closes it.
 */
package dorvabex.game.ui;

import app.ui.Assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class SlotClickListener extends ClickListener {

    final GameHud gameUi;
    private final int slot;
    private final boolean isBackpack;
    private final Actor actor;
    /**
     * Set when the hold fires so the click that follows the release is ignored; cleared on each
     * new left press.
     */
    private boolean longPressFired = false;
    private final Vector2 pressPoint = new Vector2();
    /**
     * The delayed long-press action queued on the slot actor; removed on release or when the
     * pointer drags away.
     */
    private Action pendingAction;

    public SlotClickListener(GameHud gameUi, int slot, boolean isBackpack, Actor actor) {
        this.gameUi = gameUi;
        this.slot = slot;
        this.isBackpack = isBackpack;
        this.actor = actor;
    }

    private void useOrTakeItem() {
        boolean occupied;
        // backpack slots are numbered from 101, hotbar slots from 1
        if (isBackpack) {
            int idx = slot - 101;
            // An index outside the state array counts as an empty slot.
            occupied = idx >= 0 && idx < gameUi.backpackSlotState.length && gameUi.backpackSlotState[idx] != 0;
        } else {
            int idx = slot - 1;
            occupied = idx >= 0 && idx < gameUi.hotbarSlotState.length && gameUi.hotbarSlotState[idx] != 0;
        }
        if (occupied) {
            try {
                // Send failures are logged and not rethrown.
                gameUi.net.sendUseItem(slot);
            } catch (Exception e) {
                Gdx.app.error("GameUI", "UseItem: " + slot, e);
            }
        } else {
            // An empty hotbar slot sends a take request only when isTileKnown; an empty backpack
            // slot always does.
            if (!isBackpack && !gameUi.isTileKnown()) return;
            try {
                gameUi.net.sendTakeItem(slot);
            } catch (Exception e) {
                Gdx.app.error("GameUI", "RequestTake: " + slot, e);
            }
        }
    }
    private void storeItem(InputEvent event) {
        // Only the left button stores, and nothing is stored while input is locked.
        if (gameUi.inputLocked || event.getButton() != Buttons.LEFT) return;
        int sourceIdx = isBackpack ? (slot - 101) : (slot - 1);
        // An out-of-range index, below zero or past the state array, makes the store do nothing.
        if (sourceIdx < 0) return;
        boolean isEmpty = isBackpack ? (sourceIdx >= gameUi.backpackSlotState.length || gameUi.backpackSlotState[sourceIdx] == 0)
                : (sourceIdx >= gameUi.hotbarSlotState.length || gameUi.hotbarSlotState[sourceIdx] == 0);
        if (isEmpty) return;
        int freeDepot = gameUi.findFreeSlot();
        // A result of 0 means no free depot position, which is reported to the player in their
        // language.
        if (freeDepot == 0) {
            String lang = gameUi.player.getLanguage();
            gameUi.net.showTextDialog(Assets.translate(lang, "id_no_free_depot_position_found"));
            return;
        }
        try {
            gameUi.net.sendStoreDepotItem(slot, freeDepot);
        } catch (Exception ex) {
            Gdx.app.error("Depot", "Store fail", ex);
        }
    }
    private void onLongPress() {
        // The menu is anchored at the slot actor's lower-left corner in stage coordinates.
        Vector2 pos = actor.localToStageCoordinates(new Vector2(0, 0));
        int slotIdx = isBackpack ? slot - 101 : slot - 1;
        boolean occupied = isBackpack
                ? (slotIdx >= 0 && slotIdx < gameUi.backpackSlotState.length && gameUi.backpackSlotState[slotIdx] != 0)
                : (slotIdx >= 0 && slotIdx < gameUi.hotbarSlotState.length && gameUi.hotbarSlotState[slotIdx] != 0);
        if (occupied) {
            gameUi.showSlotMenu(slot, pos.x, pos.y);
        } else if (isBackpack) {
            try { gameUi.net.sendTakeItem(slot); } catch (Exception e) { Gdx.app.error("GameUI", "RequestTake: " + slot, e); }
        } else {
            if (gameUi.isTileKnown()) {
                gameUi.openEmptySlotMenu(slot, pos.x, pos.y);
            }
        }
    }
    @Override
    public void clicked(InputEvent event, float x, float y) {
        // Ignores the click produced by releasing after a long press has already fired.
        if (longPressFired) return;
        if (gameUi.popupGroup != null) return;
        // Right presses are handled in touchDown instead.
        if (event.getButton() == Buttons.RIGHT) return;
        if (gameUi.isDepotVisible()) {
            storeItem(event);
            return;
        }
        useOrTakeItem();
    }
    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (button == Buttons.LEFT) longPressFired = false;
        // While the depot is open there is no long press, right-press menu or popup closing, only
        // normal click tracking.
        if (gameUi.isDepotVisible()) return super.touchDown(event, x, y, pointer, button);
        if (gameUi.popupGroup != null) {
            // A press with a popup open just closes it and consumes the event.
            gameUi.closePopup();
            return true;
        }
        if (button == Buttons.RIGHT) {
            onLongPress();
            return true;
        }
        if (button == Buttons.LEFT) {
            pressPoint.set(x, y);
            // Cancels any earlier hold so only one timer runs.
            if (pendingAction != null) actor.removeAction(pendingAction);
            // holding for 0.7s acts like a right click
            pendingAction = Actions.sequence(Actions.delay(0.7f), Actions.run(() -> {
                longPressFired = true;
                onLongPress();
            }));
            actor.addAction(pendingAction);
        }
        return super.touchDown(event, x, y, pointer, button);
    }

    @Override
    public void touchDragged(InputEvent event, float x, float y, int pointer) {
        if (pendingAction != null && !longPressFired) {
            // Dragging more than 20 units from the press point cancels the hold. A press at (10,
            // 10) dragged to (25, 25) is about 21.2 away, so it is cancelled.
            if (Vector2.dst(pressPoint.x, pressPoint.y, x, y) > 20f) { actor.removeAction(pendingAction); pendingAction = null; }
        }
        super.touchDragged(event, x, y, pointer);
    }

    @Override
    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        // Releasing before the delay ends cancels the hold, so a short press acts only as a click.
        if (pendingAction != null) { actor.removeAction(pendingAction); pendingAction = null; }
        super.touchUp(event, x, y, pointer, button);
    }
}
