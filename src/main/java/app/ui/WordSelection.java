/*
 * Titled list of items plus a separate list of selected entries.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

final class WordSelection {
    String title;
    final List<String> items = new ArrayList<>();
    final List<String> selected = new ArrayList<>();
}
