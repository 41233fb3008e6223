/*
 * Shows a modal password dialog for one character on one world, then starts the login. The
 * constructor builds a dimmed backdrop and a dialog whose content depends on orientation: the
 * large layout in portrait, the small one in landscape. resize rebuilds the content when the
 * orientation flips. The save choice and any stored password come from the matching saved
 * character entry. submitPassword writes them back, puts the credentials in Settings, switches to
 * LoginScreen and connects on a background thread. The dialog slides in from the right once, and
 * fadeOutThen slides it back out before running a callback.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;

/**
 * Password dialog for entering and saving character passwords.
 */
public class PasswordScreen extends ScreenAdapter {

    /**
     * Its Settings supply the language, the saved characters and the connection parameters used
     * here.
     */
    final GameApp app;

    // Credentials and the shared game client
    private final String username;
    /**
     * Together with username, selects which saved character entry is read and rewritten.
     */
    private final int worldNr;
    private final GameClient gameClient;

    // Network client used during login
    private final LoginClient client;

    // Stage and rendering
    final Stage stage;
    /**
     * Used only to draw the gradient under the stage each frame.
     */
    private final SpriteBatch batch;

    // Actors
    private Actor backdrop;
    /**
     * Holds contentTable. layoutDialog sets its size and position, and it carries the slide
     * actions.
     */
    private Container<Table> dialogContainer;
    private Table contentTable;

    // Input controls
    TextField passwordField;
    /**
     * Cursor and selection textures belong to this screen. Each rebuild replaces them and dispose
     * releases them.
     */
    private Texture cursorTex;
    private Texture bgTex;
    /**
     * Kept so toggleAlwaysSetting can relabel it. A rebuild replaces it.
     */
    private TextButton settingButton;

    // State flags
    private boolean animatedIn = false;
    /**
     * True while the world is taller than it is wide, which selects the large layout.
     */
    private boolean portrait = false;
    /**
     * Whether the password is stored on submit. loadSavedSetting reads it and the setting button
     * flips it.
     */
    private boolean alwaysSave = false;

    /**
     * Order matters. The viewport must exist before updateOrientation, orientation must be known
     * before buildContent, and the backdrop is added before the dialog so the dialog sits above
     * it.
     */
    public PasswordScreen(GameApp app,
                          String username,
                          int worldNr,
                          GameClient gameClient,
                          LoginClient client) {
        this.app = app;
        this.username = username;
        this.worldNr = worldNr;
        this.gameClient = gameClient;
        this.client = client;

        stage = new Stage(UiHelper.createViewport());
        FocusClearer.attach(stage);
        batch = new SpriteBatch();

        // Routes all input to this stage, which every listener below relies on.
        Gdx.input.setInputProcessor(stage);
        // Skin styles must be ready before any widget below reads them.
        UiSkin.init();
        updateOrientation();

        // Create backdrop
        createBackdrop();

        // Build content
        contentTable = buildContent();

        // Create dialog container
        dialogContainer = new Container<>(contentTable);
        dialogContainer.setBackground(UiSkin.cardBackground);
        dialogContainer.fill();
        makeTouchable(dialogContainer);
        stage.addActor(dialogContainer);
        // The first layout runs with animation, so the dialog starts past the right edge and
        // slides to the centre.
        layoutDialog(true);

        Assets.playSound(1);

        // Handle back key
        stage.addListener(new PasswordBackKeyListener(this, app));
    }

    /**
     * Three cells: the back button, the expanding title, and an empty cell the size of the button
     * so the title stays centred across the row. The large layout uses 56-unit buttons and a 1.4
     * title scale; the small one uses 36.
     */
    private Table createHeaderRow(String title, boolean isLarge, String lang) {
        Table header = new Table();
        header.setBackground(UiSkin.headerBackground);

        ImageButton backBtn = createBackButton(lang);
        Label titleLabel = new Label(title, UiSkin.accentLabelStyle);
        titleLabel.setAlignment(Align.center);

        // Scale title for the large layout
        if (isLarge) {
            titleLabel.setFontScale(1.4f);
        }

        float buttonSize = isLarge ? 56 : 36;
        header.add(backBtn).size(buttonSize).left().padLeft(-4);
        header.add(titleLabel).expandX().fillX().center();
        header.add().size(buttonSize).right(); // Spacer for symmetry

        return header;
    }

    /**
     * Clicks that land on this actor but outside any input clear keyboard focus through
     * ClearFocusListener.
     */
    private void makeTouchable(Actor actor) {
        actor.setTouchable(Touchable.enabled);
        actor.addListener(new ClearFocusListener(this));
    }

    /**
     * Horizontal scrolling is disabled while vertical flick scrolling stays on. Overscroll is off
     * and the scroll bars never fade.
     */
    private void configureScrollPane(ScrollPane scroll) {
        scroll.setFadeScrollBars(false);
        scroll.setScrollingDisabled(true, false);
        scroll.setOverscroll(false, false);
        scroll.setFlickScroll(true);
        scroll.setSmoothScrolling(true);
        scroll.setTouchable(Touchable.enabled);
    }

    /**
     * The INPUT_WRAPPER name is what the clear-focus listeners look for, so clicks anywhere on the
     * row, including the eye button, keep focus.
     */
    private void wrapInputField(Table wrapper, TextField field) {
        wrapper.setTouchable(Touchable.enabled);
        wrapper.setName("INPUT_WRAPPER");
        wrapper.addListener(new PasswordFieldClickListener(this, field));
    }

    /**
     * Builds the input row: a masked text field and an eye toggle on a cream background. isLarge
     * picks the sizes, and fontScale scales the font used for the placeholder.
     */
    private void addPasswordField(Table parent, String lang, float fontScale, boolean isLarge) {
        String placeholder = Assets.translate(lang, "id_enter_password");

        // Create font for input matching the placeholder text
        BitmapFont inputFont = Assets.getFontFor(placeholder);
        inputFont.getData().setScale(fontScale);

        // Create cursor texture
        // setScale has already scaled the cap height.
        float cursorHeight = Math.max(14f, inputFont.getCapHeight());
        // The cursor is 2 pixels wide. The int cast truncates, so 20.7 becomes 20.
        Pixmap cursorPixmap = new Pixmap(2, (int) cursorHeight, Pixmap.Format.RGBA8888);
        cursorPixmap.setColor(UiSkin.colorLight);
        cursorPixmap.fill();
        // A rebuild replaces the field textures, so the previous ones are released first.
        if (cursorTex != null) cursorTex.dispose();
        cursorTex = new Texture(cursorPixmap);
        cursorPixmap.dispose();
        TextureRegionDrawable cursorDrawable = new TextureRegionDrawable(new TextureRegion(cursorTex));

        // Create selection highlight
        Pixmap bgPixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        // One pixel of the surface colour at 25% alpha, stretched as the selection drawable.
        bgPixmap.setColor(UiSkin.colorSurface.r, UiSkin.colorSurface.g, UiSkin.colorSurface.b, 0.25f);
        bgPixmap.fill();
        if (bgTex != null) bgTex.dispose();
        bgTex = new Texture(bgPixmap);
        bgPixmap.dispose();
        TextureRegionDrawable bgDrawable = new TextureRegionDrawable(new TextureRegion(bgTex));

        // Field styles
        TextField.TextFieldStyle style = new TextField.TextFieldStyle(
            inputFont, UiSkin.colorLight, cursorDrawable, bgDrawable, null
        );
        style.messageFontColor = UiSkin.colorDisabled;

        TextField.TextFieldStyle focusedStyle = new TextField.TextFieldStyle(
            inputFont, UiSkin.colorLight, cursorDrawable, bgDrawable, null
        );
        focusedStyle.messageFontColor = UiSkin.colorDisabled;

        // Create text field
        passwordField = new TextField("", style);
        passwordField.setMessageText(placeholder);
        // A typed character is accepted only while the text is shorter than 10, so input stops at
        // 10 characters.
        passwordField.setTextFieldFilter((f, c) -> f.getText().length() < 10);
        passwordField.setBlinkTime(0.5f);
        passwordField.setPasswordCharacter('*');
        passwordField.setPasswordMode(true);

        // Eye toggle icons
        TextureRegionDrawable hideUp = new TextureRegionDrawable(new TextureRegion(Assets.passwordShowIdle));
        TextureRegionDrawable showUp = new TextureRegionDrawable(new TextureRegion(Assets.passwordHideIdle));
        TextureRegionDrawable hideDown = new TextureRegionDrawable(new TextureRegion(Assets.passwordShowActive));
        TextureRegionDrawable showDown = new TextureRegionDrawable(new TextureRegion(Assets.passwordHideActive));

        // Starts with the masked icons, matching the field's initial password mode.
        ImageButton togglePassword = new ImageButton(hideUp, hideDown);
        float eyeSize = isLarge ? 50 : 28;
        if (isLarge) {
            // The large layout stretches the icon to fill its 50-unit button.
            togglePassword.getImageCell().expand().fill();
        }

        // The listener keeps the masked state and swaps these four drawables on each toggle.
        togglePassword.addListener(new PasswordVisibilityListener(this, togglePassword, hideUp, showUp, hideDown, showDown));

        // Input row wrapper
        Table inputRow = new Table();
        inputRow.setBackground(UiSkin.creamButtonUp);
        float pad = isLarge ? 12 : 5;
        inputRow.add(passwordField).expandX().fillX().left().pad(pad);
        inputRow.add(togglePassword).size(eyeSize).right().padRight(pad);

        // Wrap input field
        wrapInputField(inputRow, passwordField);

        passwordField.addListener(new FocusStyleListener(this, focusedStyle, style, inputRow));

        passwordField.addListener(new SelectAllKeyListener(this));

        // Add to parent
        float height = isLarge ? 80 : 0;
        Cell<Table> cell = parent.add(inputRow);
        // Large rows get a fixed 80-unit height. Small rows take the height of their content.
        if (isLarge) {
            cell.height(height).row();
        } else {
            cell.row();
        }
    }

    /**
     * Sizes the dialog from the world size and centres it. Example: a 480×800 portrait world gives
     * 456×720 at (12, 40).
     */
    private void layoutDialog(boolean animate) {
        Viewport viewport = stage.getViewport();
        float screenWidth = viewport.getWorldWidth();
        float screenHeight = viewport.getWorldHeight();

        float width, height;
        if (portrait) {
            width = screenWidth * 0.95f;
            height = screenHeight * 0.90f;
        } else {
            // Each side is raised to a floor (320 wide, 220 high), then capped at 95% of the world
            // and at the design size. Example: in a 1000-wide world, a scaled width of 300 rises
            // to 320, stays under 950, then is limited by designWidth.
            width = Math.min(Math.min(Math.max(Settings.scaleLow * screenWidth, 320f), screenWidth * 0.95f), Settings.designWidth);
            height = Math.min(Math.min(Math.max(Settings.scaleHigh * screenHeight, 220f), screenHeight * 0.95f), Settings.designHeight);
        }

        // The backdrop always spans the whole world, so it is resized even when there is no dialog
        // yet.
        if (backdrop != null) {
            backdrop.setBounds(0, 0, screenWidth, screenHeight);
        }

        if (dialogContainer == null) {
            return;
        }

        dialogContainer.setSize(width, height);

        float startX = (screenWidth - width) / 2f;
        float startY = (screenHeight - height) / 2f;

        // Only the first animated call slides in, from x equal to the world width to the centre
        // over 0.3 s. animatedIn stops later layouts from replaying it.
        if (animate && !animatedIn) {
            dialogContainer.setPosition(screenWidth, startY);
            dialogContainer.addAction(Actions.moveTo(startX, startY, 0.3f, Interpolation.smooth));
            animatedIn = true;
        } else if (dialogContainer.hasActions()) {
            // A running slide goes on: the intro is aimed at the new centre, and the exit sequence
            // still ends in its callback.
            for (Action action : dialogContainer.getActions()) {
                if (action instanceof MoveToAction) ((MoveToAction) action).setPosition(startX, startY);
            }
        } else {
            // With no running action, the dialog snaps straight to the centre.
            dialogContainer.setPosition(startX, startY);
        }
    }

    /**
     * Uses the same icon for up and down, so only the button background changes on press. Clicks
     * go to PasswordBackButtonListener.
     */
    private ImageButton createBackButton(String lang) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = UiSkin.buttonUp;
        style.down = UiSkin.buttonDown;
        TextureRegionDrawable icon = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
        style.imageUp = icon;
        style.imageDown = icon;

        ImageButton button = new ImageButton(style);
        button.addListener(new PasswordBackButtonListener(this));
        return button;
    }

    private void updateOrientation() {
        // A square world counts as landscape.
        portrait = stage.getViewport().getWorldHeight() > stage.getViewport().getWorldWidth();
    }

    private Table buildContent() {
        // Portrait gets the large layout and landscape the small one.
        return portrait ? buildLargeContent() : buildSmallContent();
    }

    /**
     * Landscape layout. A 36-unit header, then the username, divider, field and save-setting
     * button inside a scroll pane, then a 160-wide OK button pushed right by an empty expanding
     * cell.
     */
    private Table buildSmallContent() {
        String lang = app.getSettings().getLanguage();

        Table content = new Table();
        content.top().left();
        makeTouchable(content);

        // Header row (minimal)
        Table headerRow = createHeaderRow(Assets.translate(lang, "id_password"), false, lang);
        content.add(headerRow).growX().height(36).row();

        // Main content
        Table mainContent = new Table();
        mainContent.top().left();
        mainContent.defaults().pad(8).space(0).growX();

        Label header = new Label(username, UiSkin.primaryLabelStyle);
        header.setAlignment(Align.center);
        mainContent.add(header).expandX().center().padBottom(6).row();

        mainContent.add(createDivider()).growX().height(12).row();

        addPasswordField(mainContent, lang, 1.0f, false);

        // Setting button
        loadSavedSetting();
        // loadSavedSetting just above needs the field built by addPasswordField, and it sets
        // alwaysSave, which this label reads.
        settingButton = UiSkin.createTextButton(
            Assets.translate(lang, alwaysSave ? "id_setting_always" : "id_setting_never")
        );
        settingButton.addListener(new SettingChangeListener(this, lang));
        mainContent.add(settingButton).height(36).row();

        // Each build creates a new field, so its listeners are bound again here.
        bindFieldListeners();

        ScrollPane scroll = new ScrollPane(mainContent);
        configureScrollPane(scroll);
        // The scroll pane takes all spare height, which keeps the OK row at the bottom.
        content.add(scroll).grow().row();

        // Buttons
        Table buttons = new Table();
        buttons.defaults().growX();

        TextButton okBtn = UiSkin.createAltTextButton(Assets.translate(lang, "id_ok"));
        okBtn.addListener(new SubmitListener(this));

        buttons.add().expandX().height(36);
        buttons.add(okBtn).height(36).width(160).right();

        content.add(buttons).growX().row();

        return content;
    }

    /**
     * Portrait layout with the same parts as the small one, but with 80-unit rows, font scales of
     * 1.3 to 1.5 and a full-width OK button.
     */
    private Table buildLargeContent() {
        String lang = app.getSettings().getLanguage();

        Table content = new Table();
        content.top().left();
        makeTouchable(content);

        // Header row
        Table headerRow = createHeaderRow(Assets.translate(lang, "id_password"), true, lang);
        content.add(headerRow).growX().height(80).padBottom(12).row();

        // Main content
        Table mainContent = new Table();
        mainContent.top().left();
        mainContent.defaults().pad(10).space(10).growX();

        // Username header
        Label header = new Label(username, UiSkin.primaryLabelStyle);
        header.setAlignment(Align.center);
        header.setFontScale(1.3f);
        mainContent.add(header).expandX().center().padBottom(10).row();

        mainContent.add(createDivider()).growX().height(12).row();

        addPasswordField(mainContent, lang, 1.5f, true);

        // Setting button
        loadSavedSetting();
        settingButton = UiSkin.createTextButton(
            Assets.translate(lang, alwaysSave ? "id_setting_always" : "id_setting_never")
        );
        settingButton.getLabel().setFontScale(1.3f);
        settingButton.addListener(new LargeSettingChangeListener(this, lang));
        mainContent.add(settingButton).height(80).row();

        bindFieldListeners();

        ScrollPane scroll = new ScrollPane(mainContent);
        configureScrollPane(scroll);
        content.add(scroll).grow().row();

        // Buttons
        TextButton okBtn = UiSkin.createAltTextButton(Assets.translate(lang, "id_ok"));
        okBtn.getLabel().setFontScale(1.3f);
        okBtn.addListener(new LargeSubmitListener(this));

        Table buttons = new Table();
        buttons.defaults().growX().height(80);
        buttons.add(okBtn).pad(10);
        content.add(buttons).growX().padBottom(10).row();

        return content;
    }

    /**
     * A 1-unit line, a 9×9 marker and another line. Both lines expand, so they split the remaining
     * width evenly.
     */
    private Table createDivider() {
        Table div = new Table();
        div.add(new Image(UiSkin.hoverDrawable)).expandX().fillX().height(1).padRight(10);
        div.add(new Image(UiSkin.selectionDrawable)).size(9, 9);
        div.add(new Image(UiSkin.hoverDrawable)).expandX().fillX().height(1).padLeft(10);
        return div;
    }

    /**
     * Uses the first saved entry matching both username and worldNr, and compares "always"
     * case-insensitively. With no match, alwaysSave keeps its current value. When the entry says
     * always and holds a non-empty password, the field is filled with UiHelper.decodeBits of it.
     */
    private void loadSavedSetting() {
        for (CharacterEntry e : app.getSettings().getCharacters()) {
            if (e.name.equals(username) && e.worldNr == worldNr) {
                alwaysSave = "always".equalsIgnoreCase(e.savePassword);
                if (alwaysSave && e.password != null && !e.password.isEmpty()) {
                    passwordField.setText(UiHelper.decodeBits(e.password));
                }
                break;
            }
        }
    }

    /**
     * Two routes lead to submit. The key listener catches ENTER and NUMPAD_ENTER key events, and
     * the TextFieldListener catches '\r' or '\n' characters typed into the field.
     */
    private void bindFieldListeners() {
        // Enter key handler
        passwordField.addListener(new EnterKeyListener(this));

        // Text field listener for Enter key
        passwordField.setTextFieldListener((f, c) -> {
            if (c == '\r' || c == '\n') {
                stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
                // Auto-submit
                submitPassword();
            }
        });
    }

    /**
     * Full-world dim image placed behind the dialog. Scene2d hits the topmost actor first, so the
     * backdrop only receives clicks that miss the dialog.
     */
    private void createBackdrop() {
        // Tap outside to dismiss keyboard
        backdrop = new Image(UiSkin.dimDrawable);
        backdrop.setBounds(0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        backdrop.setTouchable(Touchable.enabled);
        backdrop.addListener(new KeyboardHideListener(this));

        // Fade in backdrop
        backdrop.getColor().a = 0f;
        // Fades from transparent to 60% alpha over 0.15 s.
        backdrop.addAction(Actions.alpha(0.6f, 0.15f));

        stage.addActor(backdrop);
        backdrop.toBack();
    }

    /**
     * Runs on an orientation change. It swaps in a content table for the new layout and re-lays
     * out without replaying the slide-in. The new table holds a new field, so the field shows only
     * what loadSavedSetting puts back. When an entry matches, alwaysSave is re-read from it.
     */
    private void rebuildContent() {
        if (dialogContainer == null) return;

        dialogContainer.setActor(null);
        contentTable = buildContent();
        dialogContainer.setActor(contentTable);
        makeTouchable(dialogContainer);
        layoutDialog(false);
    }

    /**
     * Validates the input, rewrites the saved entry, saves the config, then hands over to
     * LoginScreen and connects.
     */
    void submitPassword() {
        String lang = app.getSettings().getLanguage();
        // Surrounding spaces are trimmed. An empty result shows a popup and stays on this screen.
        String password = passwordField.getText().trim();

        if (password.isEmpty()) {
            PopupMessage.showPopup(stage, Assets.translate(lang, "id_password_empty"));
            return;
        }

        // Store the encoded password in the matching saved entry only when saving is enabled
        String xorPwd = UiHelper.xorWithKey(password);
        String encodedPwd = alwaysSave ? UiHelper.encodeBits(password) : "";

        // CharacterEntry is rebuilt rather than edited. Every field is copied except the password
        // and save mode, and the copy replaces the original at the same index. With no match
        // nothing changes, but the config is still saved and the login still proceeds.
        for (int i = 0; i < app.getSettings().getCharacters().size(); i++) {
            CharacterEntry e = app.getSettings().getCharacters().get(i);
            if (e.name.equals(username) && e.worldNr == worldNr) {
                CharacterEntry updated = new CharacterEntry(
                    e.version, e.name,
                    encodedPwd,
                    e.worldNr, e.levelNr, e.lastLogin, e.vocation, e.gender,
                    alwaysSave ? "always" : "never"
                );
                app.getSettings().getCharacters().set(i, updated);
                break;
            }
        }

        ConfigManager.save(app.getSettings());

        // Login with saved password
        Settings settings = app.getSettings();
        // Credentials go into Settings before LoginScreen is created. The password is stored as
        // the output of UiHelper.xorWithKey, not the plain text.
        settings.setName(username);
        settings.setPassword(xorPwd);
        settings.setWorldNr(worldNr);

        LoginScreen loginScreen = new LoginScreen(app, client, username, worldNr);
        app.setCurrentScreen(loginScreen);
        // The status listener is set before the connect thread starts, so every status report
        // reaches the new screen.
        client.setStatusListener(loginScreen);
        app.setScreen(loginScreen);

        // connect blocks, so it runs off the render thread. sendLogin and confirmGameConnection
        // are posted back to the render thread. An IOException at either stage calls
        // onConnectionFailed on the render thread.
        new Thread(() -> {
            try {
                client.connect(settings.getHostAddress(), settings.getPrimaryPort(), 5000);
                Gdx.app.postRunnable(() -> {
                    try {
                        settings.setCreationMode(false);
                        client.sendLogin(
                            settings.getProtocolVersion(),
                            settings.getLanguage(),
                            settings.getClientName(),
                            settings.getDebugFlag()
                        );
                        client.confirmGameConnection(settings.getTileSize(), 1);
                    } catch (IOException e) {
                        client.onConnectionFailed();
                    }
                });
            } catch (IOException e) {
                Gdx.app.postRunnable(() -> client.onConnectionFailed());
            }
        }).start();
    }

    /**
     * Exit animation: fades the backdrop out over 0.2 s and slides the dialog past the right edge
     * over 0.3 s at its current height, then runs callback. Without a dialog the callback runs at
     * once.
     */
    void fadeOutThen(Runnable callback) {
        if (dialogContainer == null) {
            if (callback != null) callback.run();
            return;
        }

        if (backdrop != null) {
            backdrop.addAction(Actions.alpha(0f, 0.2f));
        }

        Assets.playSound(2);
        float targetX = stage.getViewport().getWorldWidth();
        dialogContainer.addAction(Actions.sequence(
            Actions.moveTo(targetX, dialogContainer.getY(), 0.3f, Interpolation.smooth),
            Actions.run(callback)
        ));
    }

    /**
     * lang translates the new label. The 1.3 scale is reapplied in portrait so the label matches
     * buildLargeContent.
     */
    void toggleAlwaysSetting(String lang) {
        alwaysSave = !alwaysSave;
        String newText = Assets.translate(lang, alwaysSave ? "id_setting_always" : "id_setting_never");
        UiHelper.setButtonText(settingButton, newText);
        if (portrait) settingButton.getLabel().setFontScale(1.3f);
    }

    /**
     * Clears to the background colour, then draws the gradient across the whole world with the
     * stage camera so it lines up with stage coordinates. Finally the stage steps and draws on
     * top.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(UiSkin.colorBackground.r, UiSkin.colorBackground.g, UiSkin.colorBackground.b, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Draw background texture
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        batch.setColor(Color.WHITE);
        batch.draw(UiSkin.gradientTexture, 0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();

        // Render stage
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // true recentres the camera, so world coordinates start at the bottom-left corner again.
        stage.getViewport().update(width, height, true);

        // Check if orientation changed
        boolean wasPortrait = portrait;
        updateOrientation();

        if (wasPortrait != portrait) {
            // Only an orientation flip rebuilds the content. Other resizes just re-lay out.
            rebuildContent();
        }

        layoutDialog(false);
    }

    @Override
    public void dispose() {
        // The stage, the batch and both field textures belong to this screen and are released
        // here.
        stage.dispose();
        batch.dispose();
        if (cursorTex != null) cursorTex.dispose();
        if (bgTex != null) bgTex.dispose();
    }
}
