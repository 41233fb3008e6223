package dorvabex.game.menu;

/**
 * A label with the panel style type (see GameMenuOverlay.applyPanelStyle) of its row.
 */
public final class ListEntry {
	final String label;
	final int type;

	ListEntry(String label, int type) {
		this.label = label;
		this.type = type;
	}
}
