/*
 * Shows a login dialog that slides in over a dimmed backdrop and reports progress and text from a
 * LoginClient session, ending either by asking the client to enter the game or by returning to
 * MainMenu. The widget tree comes from one of two builders chosen by viewport orientation, and is
 * rebuilt on resize whenever the orientation flips. The builders read the stored message, detail
 * and progress fields, so a rebuild keeps what was shown. The flags showingResult, showingError
 * and errorShown decide which widgets updateVisibility shows. A pending news prompt waits for
 * confirm(), reached through the OK listeners, while the cancel listeners call transitionOut()
 * before switching screens.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * Login/loading dialog driven by SceneCallback callbacks. Every callback posts its work to the
 * render thread, so UI fields are only touched there. It has three display states: loading, error
 * and result.
 */
public class LoginScreen extends ScreenAdapter implements SceneCallback {
  /**
   * Package-visible so the button listeners can reach them; every call made on client is guarded
   * by a null check.
   */
  final GameApp game;
  final LoginClient client;
  private final String title;
  private final int kind;
  private final Stage stage;
  private final SpriteBatch batch;
  /**
   * Read by the runnables posted in onError; volatile makes a write from any thread visible to
   * them.
   */
  private volatile boolean disposed = false;
  /**
   * Set by the first animated layout, so the slide-in plays once and is never replayed on resize.
   */
  private boolean entered = false;
  /**
   * True when the world is taller than wide; selects both the builder and the size rules used by
   * layout.
   */
  private boolean portrait = false;
  private Table contentTable;
  private Container<Table> container;
  private Actor background;
  private ProgressBar progressBar;
  private Label messageLabel;
  private Label detailLabel;
  private TextButton cancelButton;
  private TextButton okButton;
  /**
   * Stays 0 until onNews runs.
   */
  private int newsId = 0;
  /**
   * message, detail and progress mirror what the widgets show, so a rebuilt widget tree starts
   * with the same text and bar value.
   */
  private String message = "";
  private String detail = "";
  private float progress = 0f;
  /**
   * If both state flags were set, updateVisibility would give showingResult priority.
   */
  private boolean showingResult = false;
  private boolean showingError = false;
  /**
   * Set by the first shown error from a connection other than 1; after that, errors from
   * connection 1 are ignored.
   */
  private boolean errorShown = false;

  /**
   * Order matters: orientation is read before building so the right builder runs. The background
   * is added before the container so it draws underneath. layout(true) both sizes the dialog and
   * starts its slide-in.
   */
  public LoginScreen(GameApp game, LoginClient client, String title, int kind) {
    this.game = game;
    this.client = client;
    this.title = title;
    this.kind = kind;
    stage = new Stage(UiHelper.createViewport());
    batch = new SpriteBatch();
    Gdx.input.setInputProcessor(stage);
    UiSkin.init();
    updateOrientation();
    createBackground();
    contentTable = buildContent();
    container = new Container<>(contentTable);
    container.setBackground(UiSkin.cardBackground);
    container.fill();
    container.pad(16f, 20f, 16f, 20f);
    stage.addActor(container);
    layout(true);
    Assets.playSound(1);
    stage.addListener(new LoginBackKeyListener(this, client, game));
  }

  private String localize(String language, String id) {
    return Assets.translate(language, id);
  }

  /**
   * Horizontal scrolling is off so wrapped labels take the pane's width, and overscroll is off so
   * the content does not bounce past its ends.
   */
  private void styleScrollPane(ScrollPane scrollPane) {
    scrollPane.setFadeScrollBars(false);
    scrollPane.setScrollingDisabled(true, false);
    scrollPane.setOverscroll(false, false);
    scrollPane.setFlickScroll(true);
    scrollPane.setSmoothScrolling(true);
    scrollPane.setTouchable(Touchable.enabled);
  }

  /**
   * Sizes and centres the dialog; when animate is set on the first call, the dialog starts at the
   * right edge of the world and slides to the centre over 0.3 s.
   */
  private void layout(boolean animate) {
    Viewport viewport = this.stage.getViewport();
    float worldWidth = viewport.getWorldWidth();
    float worldHeight = viewport.getWorldHeight();
    float dialogWidth;
    float dialogHeight;
    if (portrait) {
      dialogWidth = 0.95f * worldWidth;
      dialogHeight = 0.85f * worldHeight;
    } else {
      // Width is Settings.scaleLow of the world, raised to at least 320, then capped at 90% of the
      // world and at Settings.designWidth. In an 800-wide world whose scaled value is below 320,
      // with designWidth at 320 or more, the result is 320. A 300-wide world gives 270, because
      // the 90% cap wins over the floor. Height follows the same rule with 200 and 85%.
      dialogWidth = Math.min(Math.min(Math.max(Settings.scaleLow * worldWidth, 320f), 0.9f * worldWidth), Settings.designWidth);
      dialogHeight = Math.min(Math.min(Math.max(Settings.scaleHigh * worldHeight, 200f), 0.85f * worldHeight), Settings.designHeight);
    }
    Actor bg = background;
    if (bg != null) {
      bg.setBounds(0f, 0f, worldWidth, worldHeight);
    }
    Container<Table> box = container;
    if (box == null) {
      return;
    }
    // Stops any running slide so it cannot carry the dialog away from the position set below.
    box.clearActions();
    container.setSize(dialogWidth, dialogHeight);
    // Centring example: a 320-wide dialog in an 800-wide world sits at x = 240.
    float x = (worldWidth - dialogWidth) / 2f;
    float y = (worldHeight - dialogHeight) / 2f;
    if (animate && !entered) {
      container.setPosition(worldWidth, y);
      container.addAction(Actions.moveTo(x, y, 0.3f, Interpolation.smooth));
      entered = true;
    } else {
      container.setPosition(x, y);
    }
  }

  private void updateOrientation() {
    portrait = stage.getViewport().getWorldHeight() > stage.getViewport().getWorldWidth();
  }

  private Table buildContent() {
    if (portrait) {
      return buildPortrait();
    }
    return buildLandscape();
  }

  /**
   * Reassigns every status widget field, so after a rebuild the callbacks update only the new
   * widgets; here the two buttons sit at opposite ends of the footer.
   */
  private Table buildLandscape() {
    String lang = game.getSettings().getLanguage();
    Table root = new Table();
    root.top();
    Table header = new Table();
    header.setBackground(UiSkin.headerBackground);
    ImageButton back = createBackButton();
    Label titleLabel = new Label(localize(lang, "id_login"), UiSkin.accentLabelStyle);
    titleLabel.setAlignment(Align.center);
    header.add(back).size(36f, 36f).left().padLeft(-4f);
    header.add(titleLabel).expandX().fillX().center();
    // This empty cell matches the back button's size so the title stays centred.
    header.add().size(36f, 36f).right();
    root.add(header).growX().height(36f).row();
    Label name = new Label(title, UiSkin.primaryLabelStyle);
    name.setAlignment(Align.center);
    Table tagWrap = new Table();
    tagWrap.pad(12f, 8f, 8f, 8f);
    tagWrap.add(name).expandX().center();
    root.add(tagWrap).growX().row();
    root.add(createDivider()).growX().height(12f).row();
    Table inner = new Table();
    inner.top().pad(12f);
    messageLabel = new Label(message, UiSkin.secondaryLabelStyle);
    messageLabel.setWrap(true);
    messageLabel.setAlignment(Align.center);
    detailLabel = new Label(detail, UiSkin.secondaryLabelStyle);
    detailLabel.setWrap(true);
    detailLabel.setVisible(false);
    Table detailPanel = new Table();
    detailPanel.setBackground(UiSkin.panelBackground);
    detailPanel.pad(14f, 18f, 14f, 18f);
    detailPanel.add(detailLabel).growX().left().top();
    // The message and the detail panel share one cell; updateVisibility shows at most one of them
    // in each state.
    Stack statusStack = new Stack();
    statusStack.add(messageLabel);
    statusStack.add(detailPanel);
    inner.add(statusStack).expandX().fillX().row();
    progressBar = new ProgressBar(0f, 1f, 0.01f, false, UiSkin.progressBarStyle);
    progressBar.setValue(progress);
    progressBar.setAnimateDuration(0.25f);
    inner.add(progressBar).expandX().fillX().height(18f).padTop(20f).padLeft(16f).padRight(16f).row();
    ScrollPane scroll = new ScrollPane(inner);
    styleScrollPane(scroll);
    root.add(scroll).grow().row();
    cancelButton = UiSkin.createTextButton(localize(lang, "id_cancel"));
    cancelButton.addListener(new LandscapeCancelListener(this));
    okButton = UiSkin.createAltTextButton(localize(lang, "id_ok"));
    okButton.addListener(new LandscapeOkListener(this));
    okButton.setVisible(false);
    Table footer = new Table();
    footer.pad(8f);
    footer.add(cancelButton).height(36f).left().minWidth(100f);
    footer.add().expandX();
    footer.add(okButton).height(36f).right().minWidth(100f);
    root.add(footer).growX().row();
    // Applies the current state flags, so a rebuild during an error or a result keeps that state.
    updateVisibility();
    return root;
  }

  /**
   * Builds the same tree as the landscape builder with larger fonts and padding, and fills the
   * same widget fields.
   */
  private Table buildPortrait() {
    String lang = game.getSettings().getLanguage();
    Table root = new Table();
    root.top();
    Table header = new Table();
    header.setBackground(UiSkin.headerBackground);
    ImageButton back = createBackButton();
    back.getImageCell().expand().fill();
    Label titleLabel = new Label(localize(lang, "id_login"), UiSkin.accentLabelStyle);
    titleLabel.setAlignment(Align.center);
    titleLabel.setFontScale(1.4f);
    header.add(back).size(49f).left().padLeft(8f);
    header.add(titleLabel).expandX().center();
    header.add().size(49f).right();
    root.add(header).growX().height(70f).padBottom(12f).row();
    Label name = new Label(title, UiSkin.primaryLabelStyle);
    name.setAlignment(Align.center);
    name.setFontScale(1.3f);
    root.add(name).growX().center().padBottom(8f).row();
    root.add(createDivider()).growX().height(12f).padBottom(12f).row();
    Table inner = new Table();
    inner.top().pad(16f);
    messageLabel = new Label(message, UiSkin.secondaryLabelStyle);
    messageLabel.setWrap(true);
    messageLabel.setAlignment(Align.center);
    messageLabel.setFontScale(1.3f);
    detailLabel = new Label(detail, UiSkin.secondaryLabelStyle);
    detailLabel.setWrap(true);
    detailLabel.setFontScale(1.3f);
    detailLabel.setVisible(false);
    Table detailPanel = new Table();
    detailPanel.setBackground(UiSkin.panelBackground);
    detailPanel.pad(16f, 20f, 16f, 20f);
    detailPanel.add(detailLabel).growX().left().top();
    Stack statusStack = new Stack();
    statusStack.add(messageLabel);
    statusStack.add(detailPanel);
    inner.add(statusStack).expandX().fillX().row();
    progressBar = new ProgressBar(0f, 1f, 0.01f, false, UiSkin.progressBarStyle);
    progressBar.setValue(progress);
    progressBar.setAnimateDuration(0.25f);
    inner.add(progressBar).expandX().fillX().height(24f).padTop(24f).padLeft(20f).padRight(20f).row();
    ScrollPane scroll = new ScrollPane(inner);
    styleScrollPane(scroll);
    root.add(scroll).grow().row();
    cancelButton = UiSkin.createTextButton(localize(lang, "id_cancel"));
    cancelButton.getLabel().setFontScale(1.3f);
    cancelButton.addListener(new PortraitCancelListener(this));
    okButton = UiSkin.createAltTextButton(localize(lang, "id_ok"));
    okButton.getLabel().setFontScale(1.3f);
    okButton.addListener(new PortraitOkListener(this));
    okButton.setVisible(false);
    Table footer = new Table();
    footer.pad(12f);
    // Cancel and OK overlap in one full-width cell; each state in updateVisibility shows exactly
    // one of them.
    Stack buttonStack = new Stack();
    buttonStack.add(cancelButton);
    buttonStack.add(okButton);
    footer.add(buttonStack).growX().height(80f);
    root.add(footer).growX().row();
    updateVisibility();
    return root;
  }

  /**
   * Only the button background changes on press, because imageDown reuses imageUp.
   */
  private ImageButton createBackButton() {
    ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
    style.up = UiSkin.buttonUp;
    style.down = UiSkin.buttonDown;
    TextureRegion backTexture = new TextureRegion(Assets.backButtonIdle);
    style.imageUp = new TextureRegionDrawable(backTexture);
    style.imageDown = style.imageUp;
    ImageButton button = new ImageButton(style);
    button.addListener(new LoginBackButtonListener(this));
    return button;
  }

  /**
   * Two 1-pixel lines stretch across the row with a 9 by 9 marker between them.
   */
  private Table createDivider() {
    Table divider = new Table();
    divider.add(new Image(UiSkin.hoverDrawable)).expandX().fillX().height(1f).padRight(10f);
    divider.add(new Image(UiSkin.selectionDrawable)).size(9f, 9f);
    divider.add(new Image(UiSkin.hoverDrawable)).expandX().fillX().height(1f).padLeft(10f);
    return divider;
  }

  /**
   * Result wins over error; with neither flag set, it shows the loading state: message, progress
   * bar and cancel.
   */
  private void updateVisibility() {
    if (showingResult) {
      detailLabel.setVisible(true);
      // The parent is the detail panel, hidden or shown along with its label so that its
      // background matches.
      detailLabel.getParent().setVisible(true);
      okButton.setVisible(true);
      progressBar.setVisible(false);
      cancelButton.setVisible(false);
      messageLabel.setVisible(false);
      return;
    }
    if (showingError) {
      messageLabel.setVisible(true);
      cancelButton.setVisible(true);
      progressBar.setVisible(false);
      detailLabel.setVisible(false);
      Group detailParent = detailLabel.getParent();
      if (detailParent != null) {
        detailParent.setVisible(false);
      }
      okButton.setVisible(false);
      return;
    }
    detailLabel.setVisible(false);
    Group detailParent = detailLabel.getParent();
    if (detailParent != null) {
      detailParent.setVisible(false);
    }
    okButton.setVisible(false);
    progressBar.setVisible(true);
    cancelButton.setVisible(true);
    messageLabel.setVisible(true);
  }

  /**
   * Starts fully transparent and fades to 60% alpha over 0.15 s; it ignores touches so input
   * reaches the dialog.
   */
  private void createBackground() {
    background = new Image(UiSkin.dimDrawable);
    background.setBounds(0f, 0f, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
    background.setTouchable(Touchable.disabled);
    background.getColor().a = 0f;
    background.addAction(Actions.alpha(0.6f, 0.15f));
    stage.addActor(background);
    background.toBack();
  }

  /**
   * Detaches the old table before building a new one, then lays out without animation so the
   * dialog jumps straight to its centred place.
   */
  private void rebuildContent() {
    Container<Table> box = container;
    if (box == null) {
      return;
    }
    box.setActor(null);
    contentTable = buildContent();
    container.setActor(contentTable);
    layout(false);
  }

  /**
   * Stores the news id together with the detail text on screen, then leaves the result state. With
   * no error flag set, this brings back the loading widgets while the client enters the game.
   */
  void confirm() {
    ConfigManager.setLastNews(game.getSettings(), newsId, detailLabel.getText().toString());
    showingResult = false;
    updateVisibility();
    if (client != null) {
      client.enterGame();
    }
  }

  /**
   * Without a container, the callback runs at once. Otherwise the backdrop fades out over 0.2 s
   * while the dialog slides off the right edge in 0.3 s, and the callback runs when the slide
   * ends.
   */
  void transitionOut(Runnable onComplete) {
    if (container == null) {
      if (onComplete != null) {
        onComplete.run();
      }
      return;
    }
    Actor bg = background;
    if (bg != null) {
      bg.addAction(Actions.alpha(0f, 0.2f));
    }
    Assets.playSound(2);
    container.addAction(Actions.sequence(Actions.moveTo(stage.getViewport().getWorldWidth(), container.getY(), 0.3f, Interpolation.smooth), Actions.run(onComplete)));
  }

  @Override
  public void onProgress(float progress) {
    // The value is stored even when no bar exists yet. Visibility is refreshed only in the loading
    // state, so progress never hides an error or a result.
    Gdx.app.postRunnable(() -> {
      this.progress = progress;
      ProgressBar bar = progressBar;
      if (bar != null) {
        bar.setValue(progress);
      }
      if (!showingResult && !showingError) {
        updateVisibility();
      }
    });
  }

  /**
   * The news id is stored and later persisted by confirm().
   */
  @Override
  public void onNews(int newsId, String message) {
    Gdx.app.postRunnable(() -> {
      this.newsId = newsId;
      // A newer id shows the message in the detail panel and waits for OK. Otherwise the news is
      // saved at once and the client enters the game with no prompt.
      if (ConfigManager.isNewerNews(newsId)) {
        // A null message becomes empty text, both in the panel and in what is saved.
        String msg = message != null ? message : "";
        detail = msg;
        Assets.setLabelText(detailLabel, msg);
        showingResult = true;
        showingError = false;
        updateVisibility();
        return;
      }
      ConfigManager.setLastNews(
          game.getSettings(),
          newsId,
          message != null ? message : "");
      if (client != null) {
        client.enterGame();
      }
    });
  }

  @Override
  public void onText(String text) {
    // Replaces the message text in every state, but makes it visible only while loading, since in
    // the result state the detail panel holds the shared cell.
    Gdx.app.postRunnable(() -> {
      message = text;
      Assets.setLabelText(messageLabel, text);
      if (!showingResult && !showingError) {
        messageLabel.setVisible(true);
      }
    });
  }

  @Override
  public void onError(int connectionId, String message) {
    Gdx.app.postRunnable(() -> {
      if (disposed) {
        return;
      }
      // Example: an error from connection 2 is shown and sets errorShown, so a later error from
      // connection 1 is dropped. Errors from connection 1 alone never set the flag, so each of
      // them is shown.
      if (connectionId == 1 && errorShown) {
        return;
      }
      if (connectionId != 1) {
        errorShown = true;
      }
      String msg = message != null ? message : "";
      this.message = msg;
      Assets.setLabelText(messageLabel, msg);
      showingError = true;
      // Clearing showingResult lets an error replace a pending news prompt.
      showingResult = false;
      updateVisibility();
      // Receives the raw message, which may be null, rather than the empty-string copy shown on
      // screen.
      ConfigManager.setLastError(connectionId, message);
    });
  }

  @Override
  public void dispose() {
    // Set before disposing, so runnables already queued by onError return early.
    disposed = true;
    // The stage and the batch were created by this screen and are released here.
    stage.dispose();
    batch.dispose();
  }

  @Override
  public void render(float delta) {
    Gdx.gl.glClearColor(UiSkin.colorBackground.r, UiSkin.colorBackground.g, UiSkin.colorBackground.b, 1f);
    // Only the colour buffer is cleared.
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    // The gradient is drawn with a separate batch before the stage so it lies behind every actor,
    // and the stage camera makes it span the whole world.
    batch.setProjectionMatrix(stage.getCamera().combined);
    batch.begin();
    batch.setColor(Color.WHITE);
    batch.draw(UiSkin.gradientTexture, 0f, 0f, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
    batch.end();
    stage.act(delta);
    stage.draw();
  }

  @Override
  public void resize(int width, int height) {
    // The camera is re-centred, the widgets are rebuilt only when the orientation flips, and the
    // dialog is re-centred without replaying the slide-in.
    stage.getViewport().update(width, height, true);
    boolean wasPortrait = portrait;
    updateOrientation();
    if (wasPortrait != portrait) {
      rebuildContent();
    }
    layout(false);
  }

  @Override
  public void show() {
    super.show();
    // Registers the stage for input again each time the screen is shown, as the constructor does.
    Gdx.input.setInputProcessor(stage);
  }
}
