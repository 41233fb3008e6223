/*
 * Mutable pair of a string key and an int value, assigned directly after construction.
 */
package app.ui;

final class TagEntry {

    String key;
    int value;
}
