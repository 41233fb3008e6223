/*
 * Holds everything one menu dialog needs to render: the title and texts, rows and items, layout
 * sizes, the button, the detail and tag lists, and the close callbacks. DialogBuilder.build()
 * fills it in. Most fields are final; stacked, columns, wrapText and scale stay mutable and are
 * set right after construction. The row, item, detail and tag lists are the builder's own, stored
 * by reference.
 */
package dorvabex.game.menu;

import app.ui.Settings;

import java.util.List;

public final class DialogModel {
	final Settings settings;
	final String title;
	final OptionTexts texts;
	/**
	 * True when the texts have a subtitle or any item has non-empty primary text, as decided in
	 * DialogBuilder.build().
	 */
	final boolean hasTopText;
	/**
	 * True when the texts have a footer or any item has non-empty secondary text.
	 */
	final boolean hasBottomText;
	final String subtitle;
	final List<DialogRow> rows;
	final List<DialogItem> items;
	/**
	 * Preferred panel width on the desktop layout; 0 picks it from the stage width.
	 */
	final float panelWidth;
	/**
	 * When built without an explicit value, this is max(1.5 × tile size, 44).
	 */
	final float minRowHeight;
	final boolean cancellable;
	final Runnable onClose;
	/**
	 * Every enabled row is a sub-option of every item, whatever its itemId.
	 */
	final boolean sharedOptions;
	final DialogButton button;
	final List<ListEntry> details;
	final List<ListEntry> tags;
	final String message;
	/**
	 * These four start at the same defaults as DialogBuilder's, and build() overwrites them.
	 */
	boolean stacked = false;
	int columns = 3;
	boolean wrapText = false;
	float scale = .55f;
	final int layoutMode;
	final boolean autoDismiss;
	/**
	 * Runs when the title bar's close button closes the dialog.
	 */
	final Runnable onCloseButton;

	DialogModel(Settings settings, String title, OptionTexts texts, boolean hasTopText, boolean hasBottomText, String subtitle, List<DialogRow> rows, List<DialogItem> items,
			float panelWidth, float minRowHeight, boolean cancellable, Runnable onClose, boolean sharedOptions, DialogButton button, List<ListEntry> details, List<ListEntry> tags, String message, int layoutMode, boolean autoDismiss, Runnable onCloseButton) {
		this.settings = settings;
		this.title = title;
		this.texts = texts;
		this.hasTopText = hasTopText;
		this.hasBottomText = hasBottomText;
		this.subtitle = subtitle;
		this.rows = rows;
		this.items = items;
		this.panelWidth = panelWidth;
		this.minRowHeight = minRowHeight;
		this.cancellable = cancellable;
		this.onClose = onClose;
		this.sharedOptions = sharedOptions;
		this.button = button;
		this.details = details;
		this.tags = tags;
		this.message = message;
		this.layoutMode = layoutMode;
		this.autoDismiss = autoDismiss;
		this.onCloseButton = onCloseButton;
	}
}
