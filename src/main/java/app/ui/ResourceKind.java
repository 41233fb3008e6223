/*
 * Six resource kinds; values() lists them in the declared order.
 */
package app.ui;

public enum ResourceKind {
    GRAPHICS,
    UI,
    DICTIONARY,
    LANGUAGE,
    SOUND,
    MAP
}
