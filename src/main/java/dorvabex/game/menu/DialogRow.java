/*
 * Immutable value object for one dialog option. Its five fields are final and are set only by the
 * constructor, in the order itemId, text, enabled, action, closeOnClick.
 */
package dorvabex.game.menu;

/**
 * One option row of a dialog. A row that is not enabled is a footer button; an enabled row is a
 * sub-option listed when the item whose id equals itemId is tapped.
 */
final class DialogRow {
	final int itemId;
	final String text;
	final boolean enabled;
	final Runnable action;
	final boolean closeOnClick;

	DialogRow(int itemId, String text, boolean enabled, Runnable action, boolean closeOnClick) {
		this.itemId = itemId;
		this.text = text;
		this.enabled = enabled;
		this.action = action;
		this.closeOnClick = closeOnClick;
	}
}
