/*
 * Mutable slot record with an index, name, enabled flag and level, set field by field.
 */
package app.ui;

final class Slot {

    int index;
    String name;
    boolean enabled;
    int level;
}
