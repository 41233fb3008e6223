package app.ui;

/**
 * The kinds of token that tokenize produces.
 */
enum TokenType2 { TEXT, ICON, NEWLINE }
