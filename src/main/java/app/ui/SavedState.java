/*
 * Plain mutable record grouping a sprite, timestamp, position and count.
 */
package app.ui;

final class SavedState {
    UnitSprite piece;
    long timestamp;
    float posX, posY;
    int count;
}
