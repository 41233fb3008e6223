/*
 * Holds one piece of parsed text: a line break, an icon index or a string, with unused fields left
 * null or -1.
 */
package app.ui;

class TextToken {
    final TokenType type; final String text; final int iconIndex;
    TextToken(TokenType type, String text, int iconIndex) { this.type = type; this.text = text; this.iconIndex = iconIndex; }
    /**
     * A line break carries no text and an icon index of -1.
     */
    static TextToken newLine() { return new TextToken(TokenType.NEWLINE, null, -1); }
    static TextToken ofIcon(int idx) { return new TextToken(TokenType.ICON, null, idx); }
    static TextToken ofText(String s) { return new TextToken(TokenType.TEXT, s, -1); }
}
