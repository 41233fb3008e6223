/*
 * Immutable settings for a dialog's confirm area: an optional text field (label, width, max
 * length, password and multiline flags, initial text) plus OK and cancel buttons with their
 * callbacks.
 */
package dorvabex.game.menu;

public final class DialogButton {
	final String label;
	final int width;
	final int maxLength;
	final boolean password;
	final boolean multiline;
	final String initialText;
	final Runnable action;
	final String okText;
	final String cancelText;
	final Runnable cancelAction;
	/**
	 * Whether the dialog shows the labelled text field; the OK (and cancel) buttons show either way.
	 */
	final boolean hasInput;

	DialogButton(String label, int width, int maxLength, boolean password, boolean multiline, String initialText, Runnable action, String okText, String cancelText, Runnable cancelAction, boolean hasInput) {
		this.label = label;
		this.width = width;
		this.maxLength = maxLength;
		this.password = password;
		this.multiline = multiline;
		this.initialText = initialText;
		this.action = action;
		// A null or empty okText falls back to "Ok", so the OK button always has a caption.
		this.okText = okText == null || okText.isEmpty() ? "Ok" : okText;
		// An empty cancelText is turned into null, so a null check alone tells whether a cancel
		// caption was given.
		this.cancelText = cancelText == null || cancelText.isEmpty() ? null : cancelText;
		this.cancelAction = cancelAction;
		this.hasInput = hasInput;
	}
}
