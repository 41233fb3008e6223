/*
 * Declares one callback per kind of slot update, and the interface itself keeps no state.
 */
package app.ui;

/**
 * Receives a hotbar or backpack slot's item (packet 161) and a cooldown on a slot (packet 162).
 */
public interface SlotUpdateListener {
    void onSlotItem(int slot, int item, int tone, int extra);

    void onSlotCooldown(int slot, int mode, int seconds);
}
