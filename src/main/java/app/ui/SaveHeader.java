package app.ui;

/**
 * Plain fields with no validation. Unset values stay 0 or null.
 */
final class SaveHeader {

    int versionMajor;
    int versionMinor;
    int build;
    String platform;
    String name;
}
