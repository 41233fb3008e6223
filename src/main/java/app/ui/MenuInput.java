/*
 * Groups five open fields for one menu input; nothing here reads them.
 */
package app.ui;

/**
 * Plain fields with no validation. Unset values stay 0 or null.
 */
final class MenuInput {

    int maxLength;
    int inputMode;
    int width;
    String initialText;
    String name;
}
