package app.ui;

import app.ui.util.ValueConsumer;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.List;

/**
 * Modal dialog popup with a title bar, scrollable body lines and a list of choice buttons.
 *
 * - Panel using {@code mainMenuPatch} background that slides in from the right over a dimmed backdrop.
 * - Title bar using {@code headerPatch} and internal close button.
 * - Informational lines using the shared dialog font helpers.
 * - Choice buttons using the shared {@code listItemIdlePatch}/{@code listItemActivePatch} buttons,
 *   followed by a farewell button.
 * - Provides bringToFront() API to ensure the popup draws above other HUD windows.
 */

public class DialogPopup {
  private boolean compact = false;
  private float fontScale = 1f;
  private final Settings context;
  private final Runnable onDismiss;
  private final ValueConsumer<Integer> onSelect;
  private final Runnable onClosed;

  private Group group;
  private Table panel;
  private Actor backdrop;
  private Label titleLabel;
  private Table bodyTable;
  private Table choiceTable;
  /** The scrim and close-button textures this popup made; released when it is removed. */
  private final List<Texture> textures = new ArrayList<>();

  private DialogPopup(Settings context, Runnable onDismiss, ValueConsumer<Integer> onSelect, Runnable onClosed) {
    this.context = context;
    this.onDismiss = onDismiss;
    this.onSelect = onSelect;
    this.onClosed = onClosed;
  }

  // region glyph helpers
  // Inline icons are encoded as the marker chars '\u00ee' '\u0080' followed by a char selecting the icon;
  // '\u0001' marks a flexible gap.

  private static TextureRegion glyphRegion(char ch) {
    int idx = ch - 129;
    if (Assets.iconSymbolRegions == null || idx < 0 || idx >= Assets.iconSymbolRegions.length) return null;
    return Assets.iconSymbolRegions[idx];
  }

  private static boolean containsGlyphs(String text) {
    if (text == null) return false;
    if (text.indexOf('\u0001') >= 0) return true;
    if (text.length() < 3) return false;
    for (int i = 0; i + 2 < text.length(); i++) {
      if (text.charAt(i) == '\u00ee'
          && text.charAt(i + 1) == '\u0080'
          && glyphRegion(text.charAt(i + 2)) != null) {
        return true;
      }
    }
    return false;
  }

  private static String stripGlyphs(String text) {
    if (text == null || text.isEmpty()) return "";
    StringBuilder buf = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); ) {
      if (text.charAt(i) == '\u0001') {
        buf.append(' ');
        i++;
        continue;
      }
      if (i + 2 < text.length()
          && text.charAt(i) == '\u00ee'
          && text.charAt(i + 1) == '\u0080'
          && glyphRegion(text.charAt(i + 2)) != null) {
        i += 3;
        continue;
      }
      buf.append(text.charAt(i));
      i++;
    }
    return buf.toString();
  }

  private Drawable getTransparentDrawable() {
    Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    pm.setColor(0f, 0f, 0f, 0f);
    pm.fill();
    Texture tex = new Texture(pm);
    pm.dispose();
    textures.add(tex);
    return new TextureRegionDrawable(new TextureRegion(tex));
  }

  public static DialogPopup create(Stage stage,
                                   Settings context,
                                   String title,
                                   List<String> lines,
                                   List<String> options,
                                   Runnable onDismiss,
                                   ValueConsumer<Integer> onSelect,
                                   Runnable onClosed) {
    DialogPopup dialog = new DialogPopup(context, onDismiss, onSelect, onClosed);
    dialog.present(stage, title, lines, options);
    return dialog;
  }

  private void present(Stage stage, String title, List<String> lines, List<String> options) {
    dismiss();

    compact = (Gdx.app.getType() == Application.ApplicationType.Android
        || Gdx.app.getType() == Application.ApplicationType.iOS
        || stage.getHeight() > stage.getWidth());
    fontScale = compact ? 1.6f : 1f;

    group = new Group();
    group.setSize(stage.getWidth(), stage.getHeight());
    group.setTouchable(Touchable.enabled);
    stage.addActor(group);
    group.toFront();

    backdrop = createScrim(stage);
    group.addActor(backdrop);

    panel = createLayout(title, lines, options, stage);
    panel.setTouchable(Touchable.enabled);
    group.addActor(panel);

    float targetW = panel.getWidth();
    float targetH = panel.getHeight();
    float startX = stage.getWidth();
    float y = (stage.getHeight() - targetH) * 0.5f;
    panel.setPosition(startX, y);
    panel.addAction(Actions.moveTo((stage.getWidth() - targetW) * 0.5f, y, 0.18f, Interpolation.smooth));

    group.addListener(new MenuBackKeyListener(this));
    stage.setKeyboardFocus(group);
  }

  // region UI creation

  private Actor createScrim(Stage stage) {
    Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    pm.setColor(Color.WHITE);
    pm.fill();
    Texture tex = new Texture(pm);
    pm.dispose();
    textures.add(tex);
    Image scrim = new Image(new TextureRegionDrawable(new TextureRegion(tex)));
    scrim.setSize(stage.getWidth(), stage.getHeight());
    scrim.setColor(0f, 0f, 0f, 0f);
    scrim.addAction(Actions.color(new Color(0f, 0f, 0f, 0.55f), 0.12f, Interpolation.smooth));
    scrim.setTouchable(Touchable.enabled);
    scrim.addListener(new MenuTouchConsumer(this));
    return scrim;
  }

  private ImageButton createCloseButton(float barHeight) {
    Drawable up = getTransparentDrawable();
    TextureRegionDrawable closeUp = Assets.closeButtonIdle != null
        ? new TextureRegionDrawable(new TextureRegion(Assets.closeButtonIdle))
        : new TextureRegionDrawable(new TextureRegion(whitePixelTexture()));

    ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
    style.up = up;
    style.down = up;
    style.imageUp = closeUp;
    style.imageDown = closeUp;

    ImageButton close = new ImageButton(style);
    close.getImageCell().pad(0f).size(barHeight * 0.85f, barHeight * 0.85f);
    close.addListener(new MenuClickListener(this));
    return close;
  }

  private Texture whitePixelTexture() {
    Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    pm.setColor(Color.WHITE);
    pm.fill();
    Texture t = new Texture(pm);
    pm.dispose();
    textures.add(t);
    return t;
  }

  private Label createLabel(String text) {
    Label label = UiHelper.createLabel(stripGlyphs(text != null ? text : ""), Color.WHITE, true, Align.center);
    label.setFontScale(fontScale);
    return label;
  }

  private Table createTitleBar(String title, float barHeight) {
    Table bar = new Table();
    bar.setBackground(new NinePatchDrawable(Assets.headerPatch));

    Actor dragArea = new Actor();
    dragArea.setTouchable(Touchable.disabled);

    titleLabel = new Label(title != null ? title : "", new Label.LabelStyle(Assets.currentFont, Color.WHITE));
    titleLabel.setAlignment(Align.center);
    titleLabel.setFontScale(fontScale);

    ImageButton close = createCloseButton(barHeight);

    bar.add(dragArea).left().size(barHeight, barHeight).padLeft(-5f);
    bar.add(titleLabel).expandX().fillX().center().height(barHeight);
    bar.add(close).right().size(barHeight, barHeight).padRight(-5f);

    bar.pack();
    bar.setHeight(barHeight);
    bar.invalidateHierarchy();
    bar.validate();
    return bar;
  }

  private Table createRichTextTable(String text, BitmapFont font) {
    Table row = new Table();
    row.align(Align.left);
    float iconSize = font.getLineHeight() * fontScale * 0.9f;
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < text.length(); ) {
      char c = text.charAt(i);
      if (c == '\u0001') {
        if (buf.length() > 0) {
          row.add(createTextLabel(buf.toString(), font)).left();
          buf.setLength(0);
        }
        row.add().growX();
        i++;
        continue;
      }
      if (i + 2 < text.length()
          && text.charAt(i) == '\u00ee'
          && text.charAt(i + 1) == '\u0080') {
        char glyph = text.charAt(i + 2);
        if (glyphRegion(glyph) != null) {
          if (buf.length() > 0) {
            row.add(createTextLabel(buf.toString(), font)).left();
            buf.setLength(0);
          }
          Image img = new Image(new TextureRegionDrawable(glyphRegion(glyph)));
          img.setScaling(Scaling.fit);
          row.add(img).size(iconSize).padLeft(2f).padRight(2f);
          i += 3;
          continue;
        }
      }
      buf.append(text.charAt(i));
      i++;
    }
    if (buf.length() > 0) {
      row.add(createTextLabel(buf.toString(), font)).left();
    }
    return row;
  }

  private Table createLayout(String title, List<String> lines, List<String> options, Stage stage) {
    float pad = compact ? 20f : 10f;
    float barHeight = Math.max(UiHelper.getScaledHeight(context), compact ? 80f : 32f);
    float panelWidth = stage.getWidth() * (compact ? 0.98f : 0.5f);
    float panelHeight = stage.getHeight() * (compact ? 0.85f : 0.8f);

    Table root = new Table();
    root.top();
    root.setBackground(new NinePatchDrawable(Assets.mainMenuPatch));
    root.pad(pad);

    Table bar = createTitleBar(title, barHeight);

    // Body
    bodyTable = new Table();
    bodyTable.top().center();
    if (lines != null) {
      for (String ln : lines) {
        Label l = createLabel(ln);
        bodyTable.add(l).center().growX().padBottom(compact ? 12f : 6f).row();
      }
    }

    ScrollPane bodyScroll = new ScrollPane(bodyTable);
    bodyScroll.setScrollingDisabled(false, false);
    bodyScroll.setFadeScrollBars(false);
    bodyScroll.setForceScroll(false, true);
    bodyScroll.setOverscroll(false, true);

    Table bodyRoot = new Table();
    bodyRoot.setBackground(new NinePatchDrawable(Assets.conversationPatch));
    bodyRoot.pad(compact ? 15f : 10f);
    bodyRoot.add(bodyScroll).grow().center().top();

    // Options
    choiceTable = new Table();
    choiceTable.top().left();
    fillChoices(options);

    ScrollPane choiceScroll = new ScrollPane(choiceTable);
    choiceScroll.setScrollingDisabled(false, false);
    choiceScroll.setFadeScrollBars(false);
    choiceScroll.setForceScroll(false, true);
    choiceScroll.setOverscroll(false, true);

    float contentHeight = panelHeight - barHeight - pad * 2f - 16f;
    float bodyHeight = contentHeight * (compact ? 0.45f : 0.65f);
    float choiceHeight = contentHeight * (compact ? 0.55f : 0.35f);

    root.add(bar).growX().height(barHeight).row();
    root.add(bodyRoot).growX().height(bodyHeight).padTop(8f).row();
    root.add(choiceScroll).growX().height(choiceHeight).padTop(8f).row();

    root.pack();
    root.setSize(panelWidth, panelHeight);
    return root;
  }

  private TextButton createButton(String text, Runnable onClick) {
    if (text == null) text = "";
    TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
    style.font = Assets.getFontFor(text);
    NinePatchDrawable idle = new NinePatchDrawable(Assets.listItemIdlePatch);
    NinePatchDrawable active = Assets.listItemActivePatch != null
        ? new NinePatchDrawable(Assets.listItemActivePatch)
        : idle;
    style.up = idle;
    style.over = idle;
    style.down = active;
    style.checked = idle;

    TextButton button = new TextButton(containsGlyphs(text) ? "" : text, style);
    float padV = compact ? 25f : 6f;
    float padH = compact ? 20f : 10f;
    button.pad(padV, padH, padV, padH);
    button.getLabel().setAlignment(Align.left);
    button.getLabel().setColor(Color.WHITE);
    button.getLabel().setWrap(true);
    button.getLabel().setFontScale(fontScale);
    if (containsGlyphs(text)) {
      button.clearChildren();
      button.add(createRichTextTable(text, style.font)).left().growX();
    }
    button.addListener(new MenuRunOnClick(this, onClick));
    return button;
  }

  private void styleLabel(Label label, String text, Color color, boolean wrap, int align) {
    if (label == null) return;
    if (text == null) text = "";
    BitmapFont font = Assets.getFontFor(text);
    label.setStyle(new Label.LabelStyle(font, color));
    label.setText(text);
    label.setWrap(wrap);
    label.setAlignment(align);
    label.setTouchable(Touchable.disabled);
    label.setFontScale(fontScale);
  }

  // Choices report 1-based indices; the trailing farewell button reports 0.
  private void fillChoices(List<String> options) {
    choiceTable.clearChildren();
    if (options == null) options = new ArrayList<>();
    for (int i = 0; i < options.size(); i++) {
      int choice = i + 1;
      TextButton button = createButton(options.get(i), () -> {
        if (onSelect != null) {
          try {
            onSelect.accept(choice);
          } catch (Throwable ignored) {
          }
        }
      });
      choiceTable.add(button).growX().padBottom(compact ? 8f : 4f).row();
    }
    TextButton farewell = createButton(Assets.translate(context.getLanguage(), "id_npc_farewell"), () -> {
      if (onSelect != null) {
        try {
          onSelect.accept(0);
        } catch (Throwable ignored) {
        }
      }
    });
    choiceTable.add(farewell).growX().padBottom(0f).row();
    choiceTable.invalidateHierarchy();
  }

  private Label createTextLabel(String text, BitmapFont font) {
    Label label = new Label(text, new Label.LabelStyle(font, Color.WHITE));
    label.setFontScale(fontScale);
    label.setTouchable(Touchable.disabled);
    return label;
  }

  // endregion

  // region updates

  public void bringToFront() { if (group != null) group.toFront(); }

  public void update(String title, List<String> lines, List<String> options) {
    if (titleLabel != null) styleLabel(titleLabel, title != null ? title : "", Color.WHITE, false, Align.center);
    bodyTable.clearChildren();
    if (lines != null) {
      for (String ln : lines) {
        Label l = createLabel(ln);
        bodyTable.add(l).left().growX().padBottom(compact ? 12f : 6f).row();
      }
    }
    bodyTable.invalidateHierarchy();
    fillChoices(options);
  }

  public void dismiss() {
    if (group == null) return;
    try {
      if (panel != null) {
        float y = panel.getY();
        panel.addAction(Actions.sequence(
            Actions.moveTo(-panel.getWidth(), y, 0.20f, Interpolation.smooth),
            Actions.run(() -> {
              if (group != null) group.remove();
              for (Texture t : textures) t.dispose();
              textures.clear();
              group = null;
              panel = null;
              backdrop = null;
              if (onClosed != null) {
                try {
                  onClosed.run();
                } catch (Throwable ignored) {
                }
              }
            })
        ));
      } else {
        group.remove();
        for (Texture t : textures) t.dispose();
        textures.clear();
        group = null;
        panel = null;
        backdrop = null;
        if (onClosed != null) onClosed.run();
      }
    } catch (Throwable ignored) {
    }
  }

  // endregion

  void notifyDismissed() { if (onDismiss != null) { try { onDismiss.run(); } catch (Throwable ignored) { } } }

}
