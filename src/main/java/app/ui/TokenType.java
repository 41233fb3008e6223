/*
 * Lists the kinds of popup text tokens: text runs, inline icons, and line breaks.
 */
package app.ui;

enum TokenType {
    TEXT,
    ICON,
    NEWLINE,
}
