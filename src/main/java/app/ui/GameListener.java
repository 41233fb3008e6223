/*
 * Callback contract between the game connection and whatever shows the world: each method carries
 * one decoded event, most about a unit addressed by its id or about a cell given as a view index
 * that the implementer turns into a position. Implementers must expect calls off the render thread
 * and move any drawing or state work there themselves.
 */
package app.ui;

import java.util.Map;

/**
 * World events from the game connection. GameClient calls every method on its reader thread,
 * except onPlayerPosition, which it posts to the render thread. Cell indices are row-major offsets into
 * the current view.
 */
public interface GameListener {
    void onStat(int recencyHint, int eventMask);

    /**
     * A full view (100), a new edge strip (101..104), or an empty map when the connection closes.
     */
    void onTilesLoaded(Map<CellPosition, TileSlots> tiles);

    /**
     * True when packet 105 moved the player to another cell than the one stored.
     */
    void onPlayerPosition(boolean moved);

    /**
     * GameScreen turns the index into a cell and shows amount as floating text coloured by
     * colorCode.
     */
    void onDamage(int cellIdx, int amount, int colorCode);

    /**
     * Keyed by cell, not unit id, so the implementer must find the unit standing there.
     */
    void onDeath(int cellIdx);

    /**
     * New appearance of a unit: id, aura, kind (skin) and the appearance block.
     */
    void onUnitAppearance(int unitId, int aura, int unitKind, int baseSet, int overlaySet, int pMain, int pSub,
                  int colorDefault, int colorPrimary, int colorTertiary, int colorQuaternary, int layer1);

    /**
     * A unit steps one cell: direction 0 N, 1 E, 2 S, 3 W.
     */
    void onUnitStep(int unitId, int direction);

    void onHotbarChanged(int slotId);

    /**
     * A unit enters the view. The arguments follow UnitSprite's constructor; the cell comes as a
     * view index.
     */
    void onCreatureSpawn(int ownerId, int cellIdx, int restCode, String name, int kind, int unitKind, int layer,
                         int baseSet, int overlaySet, int pMain, int pSub,
                         int colorDefault, int colorPrimary, int colorTertiary, int colorQuaternary, int layer1,
                         int count, int spriteCode);

    /**
     * Unlike onCreatureSpawn this only moves a unit already known by id; direction is a byte here
     * while onUnitTurn takes an int.
     */
    void onUnitPlaced(int unitId, int cellIdx, byte direction);

    void onUnitTurn(int unitId, int direction);

    void onTileChange(int cellIdx, int value);

    void onChatLine(int cellIdx, int colorCode, String text);

    /**
     * percent runs 0..100; GameScreen divides it by 100 for the bar.
     */
    void onUnitHealth(int unitId, int percent);

    /**
     * Keyed by unit id, where onDeath finds its unit by cell.
     */
    void onUnitRemoved(int unitId);

    void onEffectRemove(int unitId);

    /**
     * The player's own appearance; the order is OverlayRenderer.setAppearance's.
     */
    void onPlayerAppearance(int backId, int bodyId, int thirdLayerId, int secondLayerId, int firstLayerId, int fallbackId,
                     int colorTwo, int colorOne, int colorThree, int colorFour, int colorFive);

    /**
     * GameScreen routes 1 to global, 2 to guild, 3 to private and any other value to local chat.
     */
    void onChannelMessage(int channel, String text);

    void onUnitAttack(int unitId, int attackType);

    void onUnitLevel(int unitId, int level);
}
