/*
 * Fluent builder that collects a menu dialog's title, texts, rows, items, buttons and lists, and
 * turns them into a DialogModel. Each setter and add method returns the builder so calls chain,
 * and add methods append in call order. build() derives the caption and sub flags from the texts
 * and items, picks a row height from the settings' tile size, and hands the builder's own lists to
 * the model. The lists are passed by reference, so anything added after build also shows up in the
 * built model.
 */
package dorvabex.game.menu;

import app.ui.Settings;
import app.ui.util.ValueConsumer;
import app.ui.util.ValueSupplier;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;
import java.util.List;

public final class DialogBuilder {
	private final Settings settings;
	/**
	 * Used as the title when setTitle is never called.
	 */
	private String title = "Menu";
	private OptionTexts texts;
	private String subtitle;
	/**
	 * Null until set; build() then falls back to 0 for the width and a tile-based height for the
	 * rows.
	 */
	private Float panelWidth;
	private Float minRowHeight;
	/**
	 * Rows and items keep insertion order and reach the model unchanged.
	 */
	private final List<DialogRow> rows = new ArrayList<>();
	private final List<DialogItem> items = new ArrayList<>();
	private boolean cancellable = true;
	private Runnable onClose;
	private boolean sharedOptions = false;
	private DialogButton button;
	/**
	 * Tags and details are separate lists of a label plus its panel style type.
	 */
	private final List<ListEntry> tags = new ArrayList<>();
	private final List<ListEntry> details = new ArrayList<>();
	private String message;
	private Runnable onCloseButton;
	private int layoutMode = 0;
	private boolean autoDismiss = true;
	private boolean stacked = false;
	private boolean wrapText = false;
	/**
	 * Columns and scale start at the same defaults as DialogModel's and are copied onto it after
	 * construction.
	 */
	private int columns = 3;
	private float scale = 0.55f;

	DialogBuilder(Settings settings) {
		this.settings = settings;
	}

	public DialogBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	public DialogBuilder setTexts(String title, String subtitle, String footer) {
		// A non-empty subtitle or footer here turns on the model's top or bottom text flag,
		// alongside the items' own texts.
		this.texts = new OptionTexts(title, subtitle, footer);
		return this;
	}

	public DialogBuilder setSubtitle(String subtitle) {
		// Independent of the subtitle passed to setTexts; it goes to the model's own subtitle
		// field.
		this.subtitle = subtitle;
		return this;
	}

	public DialogBuilder setStacked(boolean stacked) {
		this.stacked = stacked;
		return this;
	}
	public DialogBuilder setWrapText(boolean wrapText) {
		this.wrapText = wrapText;
		return this;
	}
	public DialogBuilder setColumns(int columns) {
		this.columns = columns;
		return this;
	}
	/**
	 * addRow and addStaticRow differ only in the third DialogRow argument: false here, true for
	 * the static variant.
	 */
	public DialogBuilder addRow(int id, String label, Runnable action) {
		rows.add(new DialogRow(id, label, false, action, true));
		return this;
	}

	public DialogBuilder addStaticRow(int id, String label, Runnable action) {
		rows.add(new DialogRow(id, label, true, action, true));
		return this;
	}

	/**
	 * This variant dismisses on click, the static one does not.
	 */
	public DialogBuilder addIconItem(int id, int type, String label, int iconType, int iconId, Runnable action) {
		items.add(new DialogItem(id, type, label, action, iconType, iconId, true));
		return this;
	}

	public DialogBuilder addStaticIconItem(int id, int type, String label, int iconType, int iconId, Runnable action) {
		// Same as addIconItem except dismissOnClick is false.
		items.add(new DialogItem(id, type, label, action, iconType, iconId, false));
		return this;
	}

	/**
	 * Caption and sub feed the text-area flags in build().
	 */
	public DialogBuilder addTextItem(int id, int type, String label, String caption, String sub, int iconType, int iconId, Runnable action) {
		items.add(new DialogItem(id, type, label, caption, sub, action, iconType, iconId, true));
		return this;
	}

	public DialogBuilder addStaticTextItem(int id, int type, String label, String caption, String sub, int iconType, int iconId, Runnable action) {
		items.add(new DialogItem(id, type, label, caption, sub, action, iconType, iconId, false));
		return this;
	}

	/**
	 * This overload leaves iconType and iconId null.
	 */
	public DialogBuilder addButtonItem(int id, int type, String label, String caption, String sub, ButtonIcon icon, Runnable action) {
		items.add(new DialogItem(id, type, label, caption, sub, action, icon, true));
		return this;
	}

	public DialogBuilder addLabelItem(int id, int type, String label, String caption, String sub, Runnable action) {
		// The TextureRegion cast selects the icon-region constructor; a bare null would be
		// ambiguous with the ButtonIcon overload.
		items.add(new DialogItem(id, type, label, caption, sub, action, (TextureRegion) null, true));
		return this;
	}

	public DialogBuilder addSliderItem(int id, String label, float sliderValue, float min, float max,
			ValueSupplier<Float> valueGetter, ValueConsumer<Float> onChange, Runnable onClick) {
		// The slider constructor fixes the type at 4; valueGetter becomes the item's valueSource
		// and onClick its release callback.
		items.add(new DialogItem(id, label, sliderValue, min, max, valueGetter, onChange, onClick));
		return this;
	}

	public DialogBuilder addToggleItem(int id, String label, boolean checked, ValueConsumer<Boolean> onToggle) {
		// The toggle constructor fixes the type at 3; onToggle later receives the new checked
		// state on each click.
		items.add(new DialogItem(id,label, checked, onToggle));
		return this;
	}

	public DialogBuilder setOnClose(Runnable onClose) {
		this.onClose = onClose;
		return this;
	}

	public DialogBuilder setSharedOptions(boolean sharedOptions) {
		this.sharedOptions = sharedOptions;
		return this;
	}

	/**
	 * Text-input form: the labelled field and an OK button ("Ok"), no cancel text or action.
	 */
	public DialogBuilder setButton(String label, int width, int maxLength, boolean password, boolean multiline, String initialText, Runnable action) {
		// The model holds a single button, so a later setButton or setButtons call replaces this
		// one.
		this.button = new DialogButton(label, width, maxLength, password, multiline, initialText, action, "Ok", null, null, true);
		return this;
	}

	/**
	 * Two-button form without a text field (empty label and initial text, zero width and length);
	 * an empty cancelText becomes null.
	 */
	public DialogBuilder setButtons(String okText, String cancelText, Runnable okAction, Runnable cancelAction) {
		// A null or empty okText becomes "Ok" inside DialogButton.
		this.button = new DialogButton("", 0, 0, false, false, "", okAction, okText, cancelText, cancelAction, false);
		return this;
	}

	/**
	 * The int argument is the row's panel style type.
	 */
	public DialogBuilder addDetail(String label, int type) {
		details.add(new ListEntry(label, type));
		return this;
	}

	public DialogBuilder addTag(String label, int type) {
		tags.add(new ListEntry(label, type));
		return this;
	}

	public DialogBuilder setOnCloseButton(Runnable onCloseButton) {
		this.onCloseButton = onCloseButton;
		return this;
	}
	/**
	 * Default 0.55, the same as DialogModel's.
	 */
	public DialogBuilder setScale(float scale) {
		this.scale = scale;
		return this;
	}

	public DialogBuilder setAutoDismiss(boolean autoDismiss) {
		this.autoDismiss = autoDismiss;
		return this;
	}

	public DialogBuilder disableAutoDismiss() {
		return setAutoDismiss(false);
	}
	public DialogModel build() {
		float tile = settings.getTileSize();
		float resolvedPanelWidth = panelWidth != null ? panelWidth : 0f;
		// For example, a tile size of 32 gives max(48, 44) = 48, while a tile size of 20 gives
		// max(30, 44) = 44, so 44 is the floor.
		float resolvedMinRowHeight = minRowHeight != null ? minRowHeight : Math.max(tile * 1.5f, 44f);
		boolean computedHasCaption = false;
		boolean computedHasSub = false;
		for (DialogItem item : items) {
			if (item.primaryText != null && !item.primaryText.isEmpty()) {
				computedHasCaption = true;
			}
			if (item.secondaryText != null && !item.secondaryText.isEmpty()) {
				computedHasSub = true;
			}
			// The scan stops early once both kinds of text have been seen.
			if (computedHasCaption && computedHasSub) {
				break;
			}
		}
		// Either source turns a flag on. With texts null and one item whose secondaryText is "x",
		// finalHasCaption is false and finalHasSub is true.
		boolean finalHasCaption = (texts != null && texts.hasSubtitle()) || computedHasCaption;
		boolean finalHasSub = (texts != null && texts.hasFooter()) || computedHasSub;
		// Items with captions need a texts holder even when none was set
		OptionTexts resolvedTexts = texts;
		// The holder's strings are empty, so hasSubtitle and hasFooter on it return false.
		if (resolvedTexts == null && (finalHasCaption || finalHasSub)) {
			resolvedTexts = new OptionTexts("", "", "");
		}
		// Arguments are positional and must match DialogModel's constructor order; cancellable,
		// message and layoutMode pass their field values true, null and 0.
		var dialog = new DialogModel(settings, title, resolvedTexts, finalHasCaption, finalHasSub, subtitle, rows, items, resolvedPanelWidth, resolvedMinRowHeight, cancellable, onClose, sharedOptions, button, details, tags, message, layoutMode, autoDismiss, onCloseButton);
		// These four are not constructor parameters, so they are set on the built model
		// afterwards.
		dialog.stacked = stacked;
		dialog.wrapText = wrapText;
		dialog.columns = columns;
		dialog.scale = scale;
		return dialog;
	}
}
