/*
 * Declares the callbacks a UI receives for game events such as mode changes, player status, chat,
 * private and guild messages, money, ticks and map data. The abstract methods must be implemented,
 * while the rest are default methods with empty bodies, so an implementation only overrides the
 * ones it needs.
 */
package app.ui;

import java.util.Map;

public interface UiListener {
    void onMode(int mode);
    void onModePair(int a, int b);
    void onIndex(int index);

    void onPlayerStatus(int hp, int maxHp, int mp, int maxMp, int level, long experience, long nextLevelExperience, long value8, int value9, int value10);
    default void onQueue(int mode) {}
    default void onRepeat(int state) {}

    void onConnectTimeout(int timeoutSeconds);
    void onText(String text);
    void onPrivateMessage(String sender, String text);
    default void onStatusIcons(int mask) {}

    default void onTime(long ms) {}
    void onMoney(long gold, long silver);
    default void onSelect(int action, int x, int y) {}

    void onHit(int cx);
    void onTriple(int a, int b, int c);

    void onKey(int val);
    default void onKeyPair(int val1, int val2) {}

    void onLevel(int level);
    default void onLevelPair(int val1, int val2) {}

    default void onCount(int val) {}
    default void onCountPair(int val1, int val2) {}

    void onNumber(int val);
    default void onNumberPair(int val1, int val2) {}

    default void onBounds(int minX, int minY, int maxX, int maxY) {}

    void onGuildMessage(String sender, String text);

    void onTick(int tick);
    void onSecondaryTick(int tick);

    /**
     * The map pairs each CellPosition with an integer value.
     */
    void onMap(Map<CellPosition, Integer> map);
}
