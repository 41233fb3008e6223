/*
 * Title, subtitle and footer strings of a dialog. Both checks treat null and empty alike, and
 * DialogBuilder uses them to set the model's top and bottom text flags.
 */
package dorvabex.game.menu;

public final class OptionTexts {
	final String title;
	final String subtitle;
	final String footer;

	OptionTexts(String title, String subtitle, String footer) {
		this.title = title;
		this.subtitle = subtitle;
		this.footer = footer;
	}

	boolean hasSubtitle() {
		return subtitle != null && !subtitle.isEmpty();
	}

	boolean hasFooter() {
		return footer != null && !footer.isEmpty();
	}
}
