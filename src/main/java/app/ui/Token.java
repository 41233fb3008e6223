/*
 * Holds one piece of popup text: a text run, an icon index, or a line break. Fields unused by a
 * kind hold null or -1.
 */
package app.ui;

class Token {
    final TokenType type;
    final String text;
    final int iconIndex;
    Token(TokenType type, String text, int iconIndex) { this.type = type; this.text = text; this.iconIndex = iconIndex; }
    static Token newline() { return new Token(TokenType.NEWLINE, null, -1); }
    static Token icon(int index) { return new Token(TokenType.ICON, null, index); }
    static Token text(String txt) { return new Token(TokenType.TEXT, txt, -1); }
}
