package dorvabex.game.menu;

public final class DialogButton {
	final String label;
	final int width;
	final int height;
	final boolean primary;
	final boolean cancel;
	final String tag;
	final Runnable action;
	final String okText;
	final String cancelText;
	final Runnable cancelAction;
	final boolean dismiss;

	DialogButton(String label, int width, int height, boolean primary, boolean cancel, String tag, Runnable action, String okText, String cancelText, Runnable cancelAction, boolean dismiss) {
		this.label = label;
		this.width = width;
		this.height = height;
		this.primary = primary;
		this.cancel = cancel;
		this.tag = tag;
		this.action = action;
		// A null or empty OK text falls back to "Ok".
		this.okText = okText == null || okText.isEmpty() ? "Ok" : okText;
		// Empty cancel text becomes null, so readers test only for null.
		this.cancelText = cancelText == null || cancelText.isEmpty() ? null : cancelText;
		this.cancelAction = cancelAction;
		this.dismiss = dismiss;
	}
}
