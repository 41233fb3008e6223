/*
 * Mutable holder for one server menu: header input, texts, tags, events, options, quests, rank and
 * menu id, filled in field by field.
 */
package app.ui;

import java.util.ArrayList;

/**
 * A null rank means unset. tags can be replaced; the other lists are fixed instances.
 */
final class ServerMenu {

    MenuInput header;
    String description;
    String notes;
    java.util.List<TagEntry> tags = new ArrayList<>();
    final java.util.List<MenuRow> events = new ArrayList<>();
    final java.util.List<Slot> options = new ArrayList<>();
    final java.util.List<TextCount> quests = new ArrayList<>();
    Integer rank = null;
    String title;
    String summary;
    String author;
    int menuId;
}
