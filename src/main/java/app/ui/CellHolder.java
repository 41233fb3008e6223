/*
 * Mutable holder for a single cell position, null until set.
 */
package app.ui;

class CellHolder { CellPosition cell; }
