/*
 * Immutable pairing of a cell with the time it was recorded.
 */
package app.ui;

class TimedCell {
    final CellPosition cell;
    final float time;
    TimedCell(CellPosition cell, float time) { this.cell = cell; this.time = time; }
}
