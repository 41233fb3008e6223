/*
 * Mutable pairing of a text string with an integer count.
 */
package app.ui;

final class TextCount {
    String text;
    int count;
}
