package dorvabex.game.menu;

/**
 * A label with an int value; the builder stores its action argument as the value.
 */
public final class ListEntry {
	final String label;
	final int value;

	ListEntry(String label, int value) {
		this.label = label;
		this.value = value;
	}
}
