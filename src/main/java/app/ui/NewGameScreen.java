/*
 * Builds the account form shown after a class and gender are chosen: a dimmed backdrop, a panel
 * that slides in from the right, and a portrait or landscape layout picked by whether the viewport
 * is taller than it is wide. The constructor creates the stage, backdrop and content in that
 * order, then sizes and animates the panel; resize rebuilds the content when the orientation
 * flips. submitAccount reads the current input fields, validates them and writes Settings before
 * connecting. Leaving goes through transitionOut, which slides the panel off before running the
 * caller's screen switch.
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
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;

public class NewGameScreen extends ScreenAdapter implements StageProvider {

    private final SpriteBatch batch;
    /**
     * Package-visible so the listener classes can set keyboard focus on it.
     */
    final Stage stage;
    final GameApp game;

    private final int classId;
    private final int genderId;
    /**
     * Set once the slide-in has started, so later layoutWindow calls place the panel directly
     * instead of replaying the animation.
     */
    private boolean slidIn = false;
    /**
     * True when the world height exceeds the width; it picks both the layout and the panel size
     * ratios.
     */
    private boolean portrait = false;

    // Input field row height and spacing, set per layout; compact shrinks the landscape sizes.
    private float fieldSpacing = 3f, fieldHeight = 40f;
    /**
     * True when the landscape world width is under 620; it shrinks field, header, button and
     * padding sizes and the title font.
     */
    private boolean compact = false;

    private Container<Table> panel;

    private Table content;
    private Actor backdrop;

    // The fields' caret and selection textures, kept to be disposed.
    private Texture caretTexture, selectionTexture;

    private Label classLabel;
    private Table classDescPanel;

    /**
     * Replaced on every content rebuild; submitAccount and setName always work on whichever set is
     * current.
     */
    TextField nameInput, passwordInput, passwordConfirmInput, emailInput;

    final GameClient gameClient;
    final LoginClient loginClient;

    /**
     * Order matters: updateOrientation must run before buildContent picks a layout, and the
     * backdrop is added before the panel so it draws behind it. layoutWindow(true) then starts the
     * one-time slide-in.
     */
    public NewGameScreen(GameApp game, int classId, int genderId, GameClient gameClient, LoginClient loginClient) {
        this.game = game;
        this.classId = classId;
        this.genderId = genderId;
        this.gameClient = gameClient;
        this.loginClient = loginClient;
        this.batch = new SpriteBatch();
        this.stage = new Stage(UiHelper.createViewport());
        FocusClearer.attach(stage);
        Gdx.input.setInputProcessor(this.stage);

        UiSkin.init();
        updateOrientation();

        createBackdrop();

        content = buildContent();

        panel = new Container<>(content);
        panel.setBackground(UiSkin.cardBackground);
        panel.fill();
        enableFocusClearing(panel);
        stage.addActor(panel);

        layoutWindow(true);
        Assets.playSound(1);

        // ESC/BACK => back
        stage.addListener(new BackKeyListener(this, game, gameClient, loginClient));
    }

    // ---------- LANDSCAPE ----------
    private Table buildLandscapeLayout() {
        String languageName = game.getSettings().getLanguage();
        // These shared sizes must be set before buildHeader and buildInputFields run below,
        // because both read them. Example: a world width of 600 gives compact mode, 32-high fields
        // and 4 spacing.
        compact = stage.getViewport().getWorldWidth() < 620f;
        fieldHeight = compact ? 32f : 40f;
        fieldSpacing = compact ? 4f : 3f;

        // root
        Table root = new Table();
        root.top();
        root.left();

        enableFocusClearing(root);

        // header row
        String title = Assets.translate(languageName, "id_new_game");
        Table header = buildHeader(title, false, languageName);
        float headerHeight = compact ? 32f : 36f;
        root.add(header).growX().height(headerHeight).row();

        // ---- Top: compact cards (class desc + fields)
        Table topCards = new Table();
        topCards.top().left();
        topCards.defaults().pad(compact ? 4f : 6f).space(0f).growX();

        Table rightWrap = new Table();
        rightWrap.top().left();
        rightWrap.defaults().pad(compact ? 4f : 6f);

        // inputs
        Table inputFields = buildInputFields(languageName, 1f, false);
        rightWrap.add(inputFields).expand().fill().left();

        // The icon is one field row plus spacing on both sides, but never less than 26; with 40
        // and 3 that gives 46.
        float iconSize  = Math.max(26f, fieldHeight + fieldSpacing * 2f);
        float iconH;
        float classDescHeight;
        if (compact) {
            // compact fixed heights
            iconH = fieldHeight * 1.2f;
            classDescHeight = 44f;
        } else {
            // In non-compact mode the height is the form's preferred height minus the icon and 18;
            // the max below never lets the description go under 60.
            iconH = inputFields.getPrefHeight() - iconSize - 18f;
            classDescHeight = 60f;
        }

        Table rightIcons = buildClassPanel(languageName, iconSize, Math.max(classDescHeight, iconH)); // icon + desc
        // The class panel takes 34% (compact) or 38% of the wrapper width; the inputs take the
        // rest because they expand and fill.
        rightWrap.add(rightIcons).width(Value.percentWidth(compact ? .34f : .38f, rightWrap)).top().right();

        topCards.add(rightWrap).expand().fill().row();

        // put the top block in a ScrollPane
        ScrollPane sp = new ScrollPane(topCards);
        configureScrollPane(sp);
        root.add(sp).grow().row();

        // bottom row: spacer + start button on the right
        float btnH = compact ? 34f : 38f;
        TextButton conf = UiSkin.createAltTextButton(Assets.translate(languageName, "id_start_game"));
        if (compact) conf.getLabel().setFontScale(.95f);
        conf.addListener(new StartButtonListener(this));

        Table bottomRow = new Table();
        bottomRow.defaults().growX();

        float btnW  = compact ? 176f : 200f;
        bottomRow.add().expandX().height(btnH);
        bottomRow.add(conf).height(btnH).width(btnW).right();

        root.add(bottomRow).growX().row();

        return root;
    }

    // ---------- PORTRAIT ----------
    private Table buildPortraitLayout() {
        String languageName = game.getSettings().getLanguage();
        // Portrait uses fixed, larger rows and does not reset compact, so buildHeader sees
        // whatever value an earlier landscape build left.
        fieldHeight = 80f;
        fieldSpacing = 8f;

        // root
        Table root = new Table();
        root.top();
        root.left();

        enableFocusClearing(root);

        // header row
        String title = Assets.translate(languageName, "id_new_game");
        Table header = buildHeader(title, true, languageName);
        float headerHeight = 80f;
        root.add(header).growX().height(headerHeight).padBottom(12).row();


        ScrollPane sp;

        // ---- Main card: portrait over text over inputs
        Table main = new Table();
        main.top().left();
        main.defaults().pad(10f).growX().space(0f);

        // portrait on top (center)
        TextureRegion classTexture = getClassPortrait();
        Image classIcon = new Image(new TextureRegionDrawable(classTexture));
        classIcon.setScaling(Scaling.fit);
        Table iconWrap = new Table();
        iconWrap.setBackground(new NinePatchDrawable(Assets.vocationIdlePatch));
        Container<Image> iconBox = new Container<>(classIcon);
        iconBox.fill();
        iconBox.prefSize(100);
        // The portrait is fixed at 100 by 100 inside the nine-patch frame, and Scaling.fit keeps
        // its aspect ratio.
        iconWrap.add(iconBox).size(100).center();
        main.add(iconWrap).center().padBottom(8f).row();

        // text under portrait
        String acc = classNameKey(classId, genderId);
        Label accType = new Label(Assets.translate(languageName, acc), UiSkin.secondaryLabelStyle);
        accType.setWrap(true);
        accType.setFontScale(1.2f);
        Table accTypeWrap = new Table();
        accTypeWrap.setBackground(UiSkin.panelBackground);
        accTypeWrap.add(accType).growX().pad(12f);
        main.add(accTypeWrap).growX().padBottom(12f).row();

        // inputs under that
        main.add(buildInputFields(languageName, 1.3f, true)).growX().row();

        sp = new ScrollPane(main);
        configureScrollPane(sp);
        root.add(sp).grow().row();

        // confirm button row
        TextButton conf = UiSkin.createAltTextButton(Assets.translate(languageName, "id_start_game"));
        conf.getLabel().setFontScale(1.3f);
        conf.addListener(new ConfirmButtonListener(this));
        Table confRow = new Table();
        confRow.defaults().growX().height(80f);
        confRow.add(conf).pad(10f);
        root.add(confRow).growX().padBottom(10f).row();

        return root;
    }

    private Table buildHeader(String titleText, boolean big, String languageName) {
        // With big (portrait) the back button is 56 and its image fills it, and the title scales
        // to 1.4; compact is checked second, so its 0.92 scale wins if both apply.
        Table header = new Table();
        header.setBackground(UiSkin.headerBackground);

        ImageButton.ImageButtonStyle backBtnStyle = new ImageButton.ImageButtonStyle();
        backBtnStyle.up = UiSkin.buttonUp;
        backBtnStyle.down = UiSkin.buttonDown;
        backBtnStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
        backBtnStyle.imageDown = backBtnStyle.imageUp;

        ImageButton backBtn = new ImageButton(backBtnStyle);
        if (big) {
            backBtn.getImageCell().expand().fill();
        }
        backBtn.addListener(new BackButtonListener(this));

        Label title = new Label(titleText, UiSkin.accentLabelStyle);
        title.setAlignment(Align.center);
        if (big) {
            title.setFontScale(1.4f);
        }
        if (compact) {
            title.setFontScale(0.92f);
        }

        float backBtnSize = big ? 56f : 36f;

        // Layout: [backBtn] [title centered] [spacer]
        // The key is adding the right spacer to balance the left side
        header.add(backBtn).size(backBtnSize).left().padLeft(-4f);   // Left button
        header.add(title).expandX().fillX().center();                // Title centered
        header.add().size(backBtnSize).right();                      // Invisible spacer

        return header;
    }

    /**
     * Reassigns nameInput, passwordInput and passwordConfirmInput to new empty fields, so every
     * call replaces the fields that submitAccount reads.
     */
    private Table buildInputFields(String languageName, float textScale, boolean big) {
        String nameTextInput = Assets.translate(languageName, "id_name");
        String passwordTextInput = Assets.translate(languageName, "id_password");
        String repeatPasswordTextInput = Assets.translate(languageName, "id_repeat_password");

        // --- TextField styles with configurable font scale & caret height ---
        BitmapFont sharedFont = Assets.getFontFor(nameTextInput + passwordTextInput + repeatPasswordTextInput);
        sharedFont.getData().setScale(textScale);

        // Make caret height follow the font's cap-height, which setScale above has already scaled
        float capHeight = Math.max(2f, sharedFont.getCapHeight());
        // The caret is a 2-pixel-wide solid bar at least 2 pixels tall; the int cast drops the
        // fraction, so a cap height of 17.6 gives 17.
        Pixmap caretPm = new Pixmap(2, (int) capHeight, Pixmap.Format.RGBA8888);
        caretPm.setColor(UiSkin.colorLight);
        caretPm.fill();
        // A rebuild (orientation change) replaces the fields, so the earlier textures go.
        if (caretTexture != null) caretTexture.dispose();
        Texture tex = caretTexture = new Texture(caretPm);
        caretPm.dispose();
        TextureRegionDrawable caretRegion = new TextureRegionDrawable(new TextureRegion(tex));

        Pixmap selPm = new Pixmap(2, 2, Pixmap.Format.RGBA8888);
        // The selection highlight is the surface colour at 25% alpha, stretched from a 2 by 2
        // texture.
        selPm.setColor(UiSkin.colorSurface.r, UiSkin.colorSurface.g, UiSkin.colorSurface.b, 0.25f);
        selPm.fill();
        if (selectionTexture != null) selectionTexture.dispose();
        Texture texSel = selectionTexture = new Texture(selPm);
        selPm.dispose();
        TextureRegionDrawable selRegion = new TextureRegionDrawable(new TextureRegion(texSel));

        TextField.TextFieldStyle inputStyle = new TextField.TextFieldStyle(
                sharedFont, UiSkin.colorLight, caretRegion, selRegion, null);

        inputStyle.messageFontColor = UiSkin.colorDisabled;

        // A separate instance, so the focused look can change without touching unfocused fields;
        // FieldFocusListener swaps between the two.
        TextField.TextFieldStyle inputErrorStyle = new TextField.TextFieldStyle(sharedFont, UiSkin.colorLight, caretRegion, selRegion, null);
        inputErrorStyle.messageFontColor = UiSkin.colorDisabled;

        // Each filter below accepts a key only while the current text is shorter than this, which
        // caps every field at 10 characters.
        int maxTextLength = 10;

        float fieldPadding;
        if (big) {
            fieldPadding = 12f;
        } else {
            fieldPadding = 5f;
        }

        nameInput = new TextField("", inputStyle);
        nameInput.setMessageText(nameTextInput);
        // The name field accepts only characters Character.isLetter approves, so digits, spaces
        // and symbols are rejected as they are typed.
        nameInput.setTextFieldFilter((tf, value) -> {
            return Character.isLetter(value) && tf.getText()
                    .length() < maxTextLength;
        });

        passwordInput = new TextField("", inputStyle);
        passwordInput.setPasswordMode(true);
        passwordInput.setPasswordCharacter('*');
        passwordInput.setMessageText(passwordTextInput);
        passwordInput.setTextFieldFilter((tf, value) -> tf.getText()
                .length() < maxTextLength);

        passwordConfirmInput = new TextField("", inputStyle);
        passwordConfirmInput.setPasswordMode(true);
        passwordConfirmInput.setPasswordCharacter('*');
        passwordConfirmInput.setMessageText(repeatPasswordTextInput);
        passwordConfirmInput.setTextFieldFilter((tf, value) -> tf.getText().length() < maxTextLength);

        emailInput = null;

        Table form = new Table();
        form.top();
        form.left();
        // Every row uses the current fieldHeight and fieldSpacing, so the caller must set those
        // first.
        form.defaults().growX().height(fieldHeight).pad(fieldSpacing);

        TextField[] fields = {nameInput, passwordInput, passwordConfirmInput};
        for (TextField field : fields) {
            Table wrapper = new Table();
            wrapper.setBackground(UiSkin.creamButtonUp);
            wrapper.add(field).growX().pad(fieldPadding);

            // clickable input wrapper
            makeFieldWrapper(wrapper, field);

            // Each field gets its own focus listener tied to its wrapper; all three fields share
            // the two styles.
            field.addListener(new FieldFocusListener(this, field, inputErrorStyle, inputStyle, wrapper));

            form.add(wrapper).row();
        }
        return form;
    }

    private Table buildClassPanel(String languageName, float classIconSize, float classDescHeight) {
        // portrait on top (center)
        TextureRegion classTexture = getClassPortrait();
        Image classIcon = new Image(new TextureRegionDrawable(classTexture));
        classIcon.setScaling(Scaling.fit);
        Table portraitWrap = new Table();
        portraitWrap.setBackground(new NinePatchDrawable(Assets.vocationIdlePatch));

        Container<Image> icon = new Container<>(classIcon);
        icon.fill();
        // Pinning the min, pref and max sizes to classIconSize stops the table from stretching or
        // shrinking the portrait.
        icon.minSize(classIconSize).prefSize(classIconSize).maxSize(classIconSize);
        portraitWrap.add(icon).size(classIconSize).center().row();

        String classDescriptionKey = classNameKey(classId, genderId);
        classLabel = new Label(Assets.translate(languageName, classDescriptionKey), UiSkin.secondaryLabelStyle);
        classLabel.setWrap(true);
        if (compact) {
            classLabel.setFontScale(.95f);
        }
        classDescPanel = new Table();
        classDescPanel.setBackground(UiSkin.panelBackground);

        float classLabelPaddingWidth = compact ? 8 : 10;
        classDescPanel.add(classLabel).growX().pad(classLabelPaddingWidth);

        Table classDesc = new Table();
        classDesc.top();
        classDesc.left();
        classDesc.defaults().pad(compact ? 4f : 6f).growX();
        classDesc.add(portraitWrap).left().row();
        classDesc.add(classDescPanel).growX().row();

        return classDesc;
    }

    private TextureRegion getClassPortrait() {
        // genderId 1 picks the first region of each pair and any other value picks the second;
        // every class other than 1 and 2, including 3, gets a new region covering the whole
        // characterAddTexture.
        if (classId == 1) {
            // Warrior
            if (genderId == 1) return Assets.spriteRegion0;
            else return Assets.spriteRegion1;
        } else if (classId == 2) {
            // Wizard
            if (genderId == 1) return Assets.spriteRegion2;
            else return Assets.spriteRegion3;
        } else {

            // Hunter or any other class
            return new TextureRegion(Assets.characterAddTexture);
        }
    }

    // --- Class resolution ---

    private String classNameKey(int classId, int genderId) {
        // Any class outside 1 to 3 falls back to the male warrior key whatever the gender; inside
        // that range, gender 1 means male and any other value female.
        if (classId == 1) {            // Warrior
            return (genderId == 1) ? "id_warrior_male" : "id_warrior_female";
        }
        if (classId == 2) {            // Wizard
            return (genderId == 1) ? "id_wizard_male" : "id_wizard_female";
        }
        if (classId == 3) {            // Hunter
            return (genderId == 1) ? "id_hunter_male" : "id_hunter_female";
        }
        return "id_warrior_male";      // fallback
    }

    // Remove focus when tapping outside
    private void enableFocusClearing(Actor root) {
        // A touchable root lets taps on its empty space reach OutsideClickListener; the panel and
        // both layout roots are set up this way.
        root.setTouchable(Touchable.enabled);
        root.addListener(new OutsideClickListener(this));
    }

    // --- Layout helpers ---

    private void configureScrollPane(ScrollPane sp) {
        // Scroll bars stay visible and only vertical scrolling is enabled, with no bounce past the
        // ends and drag-to-scroll for touch screens.
        sp.setFadeScrollBars(false);
        sp.setScrollingDisabled(true, false);
        sp.setOverscroll(false, false);
        sp.setFlickScroll(true);
        sp.setSmoothScrolling(true);
        sp.setTouchable(Touchable.enabled);
    }

    // Focus the field even if the tap is just inside the wrapper (not directly on the field)
    private void makeFieldWrapper(Table wrapper, TextField field) {
        wrapper.setTouchable(Touchable.enabled);
        // OutsideClickListener looks for this name when deciding whether a tap should keep focus.
        wrapper.setName("INPUT_WRAPPER");
        wrapper.addListener(new InputClickListener(this, field));
    }

    // --- Window sizing & slide ---

    private void layoutWindow(boolean animateIn) {
        Viewport vp = stage.getViewport();
        float sw = vp.getWorldWidth();
        float sh = vp.getWorldHeight();

        // Landscape width is min(max(sw * scaleLow, 360), sw * 0.95), so it stays at 360 or more
        // unless 95% of the world is smaller, in which case 95% wins; height follows the same
        // pattern with a 260 floor.
        float panelWidth;
        float panelHeight;
        if (portrait) {
            // Near full-screen
            panelWidth = sw * 0.95f;
            panelHeight = sh * 0.90f;
        } else {
            // Fill wide portion of screen
            panelWidth = Math.min(Math.max(sw * Settings.scaleLow, 360f), sw * 0.95f);
            panelHeight = Math.min(Math.max(sh * Settings.scaleHigh, 260f), sh * 0.95f);
        }

        // Backdrop full-screen
        if (backdrop != null) backdrop.setBounds(0, 0, sw, sh);
        // When panel is null only the backdrop gets sized.
        if (panel == null) return;

        // Clearing actions first stops a running slide from overriding the new position.
        panel.clearActions();
        panel.setSize(panelWidth, panelHeight);

        float targetX = (sw - panelWidth) / 2f;
        float targetY = (sh - panelHeight) / 2f;

        // The 0.3 s smooth slide from the right edge to the centre plays once per screen; every
        // other call jumps straight to the centre, e.g. targetX 100 for an 800-wide world and a
        // 600 panel.
        if (animateIn && !slidIn) {
            panel.setPosition(sw, targetY); // start off-screen right
            panel.addAction(Actions.moveTo(targetX, targetY, 0.3f, Interpolation.smooth));
            slidIn = true;
        } else {
            panel.setPosition(targetX, targetY);
        }
    }

    // --- Content builders ---

    private void updateOrientation() {
        // Portrait layout if height > width
        this.portrait = stage.getViewport().getWorldHeight() > stage.getViewport().getWorldWidth();
    }

    /**
     * Reads portrait, so updateOrientation must run first; a square viewport counts as landscape
     * because the test is strictly greater.
     */
    private Table buildContent() {
        // Switch layout based on portrait/landscape
        return portrait ? buildPortraitLayout() : buildLandscapeLayout();
    }

    private void createBackdrop() {
        backdrop = new Image(UiSkin.dimDrawable);
        backdrop.setBounds(0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        // Touchable so taps outside the panel land here and clear focus; it fades from transparent
        // to 60% alpha over 0.15 s and is sent behind the panel.
        backdrop.setTouchable(Touchable.enabled);
        backdrop.addListener(new BackgroundClickListener(this));
        // Start transparent and fade to target alpha
        backdrop.getColor().a = 0f;
        backdrop.addAction(Actions.alpha(0.6f, 0.15f));
        stage.addActor(backdrop);
        backdrop.toBack();
    }


    void submitAccount() {
        // Checks run in order and the first failure shows one popup and returns: empty name,
        // trimmed name under 3 characters, password of 5 characters or fewer, then mismatch with
        // the trimmed repeat. Settings are written only when every check passes.
        String languageName = game.getSettings().getLanguage();
        String name = nameInput.getText()
                .trim();
        String password = passwordInput.getText();
        String repeat = passwordConfirmInput.getText()
                .trim();

        // --- Name checks ---
        if (name.isEmpty()) {
            PopupMessage.showPopup(stage, Assets.translate(languageName, "id_name_empty"));
            return;
        } else if (name.length() < 3) {
            PopupMessage.showPopup(stage, Assets.translate(languageName, "id_name_not_available"));
            return;
        }

        // --- Password checks ---
        if (password.length() <= 5) {
            PopupMessage.showPopup(stage, "Password must be at least 6 characters long.");
            return;
        }
        if (!password.equals(repeat)) {
            PopupMessage.showPopup(stage, Assets.translate(languageName, "id_password_not_equal"));
            return;
        }

        // first positive value wins, else 1
        int registerID = game.getSettings()
                .getWorldNr();
        // Example: worldNr 0 and gameWorld 4 give 4; if both are 0 or negative the result is 1.
        if (registerID <= 0) registerID = game.getSettings()
                .getGameWorld();

        if (registerID <= 0) registerID = 1;

        // The repeat text equals the password once the check above has passed; UiHelper.xorWithKey
        // encodes it before it is stored.
        String passwordEncoded = UiHelper.xorWithKey(repeat);
        String usernameCapitalized = UiHelper.capitalize(name);

        Settings settings = game.getSettings();
        // Settings get the capitalised name, the encoded password and the chosen world before
        // either connection call.
        settings.setName(usernameCapitalized);
        settings.setPassword(passwordEncoded);
        settings.setWorldNr(registerID);

        // A world that differs from the current game world goes through the login client, and a
        // matching one connects the game client to the stored host and port. An IOException is
        // printed and shown in a popup, and the form stays open.
        if (registerID != settings.getGameWorld()) {
            try {
                loginClient.requestGameConnect(registerID);
            } catch (IOException e) {
                e.printStackTrace();
                PopupMessage.showPopup(stage, Assets.translate(languageName, "id_connection_to_login_server_failed"));
            }
        } else {
            this.gameClient.connect(settings.getGameHost(), settings.getGamePort());
        }
    }

    void transitionOut(Runnable afterSlide) {
        // With no panel the callback runs at once. Otherwise the backdrop fades over 0.2 s while
        // the panel slides to the right edge in 0.3 s, and the callback runs only after the slide,
        // from within stage.act.
        if (panel == null) {
            if (afterSlide != null) afterSlide.run();
            return;
        }

        // Fade out backdrop
        if (backdrop != null) backdrop.addAction(Actions.alpha(0f, 0.2f));
        Assets.playSound(2);
        panel.addAction(Actions.sequence(Actions.moveTo(stage.getViewport().getWorldWidth(), panel.getY(), 0.3f, Interpolation.smooth), Actions.run(afterSlide)));
    }

    public void setName(String name) {
        // Writes only into the current name field; a later orientation rebuild creates fresh empty
        // fields.
        if (nameInput != null) nameInput.setText(name);
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    // --- LibGDX screen lifecycle ---

    @Override
    public void dispose() {
        // Releases the stage, the batch and the two textures from the latest buildInputFields
        // call.
        stage.dispose();
        batch.dispose();
        caretTexture.dispose();
        selectionTexture.dispose();
    }

    // Render
    @Override
    public void render(float delta) {
        // Each frame clears to the background colour, draws the gradient over the whole world
        // using the stage camera's projection, then updates and draws the stage on top.
        Gdx.gl.glClearColor(UiSkin.colorBackground.r, UiSkin.colorBackground.g, UiSkin.colorBackground.b, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        batch.setColor(Color.WHITE);
        batch.draw(UiSkin.gradientTexture, 0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();
        // Update/draw stage
        stage.act(delta);
        stage.draw();
    }

    // Resize
    @Override
    public void resize(int w, int h) {
        // The viewport is updated and centred first so the orientation check and layout use the
        // new world size. On a flip the panel's content is swapped for a freshly built layout,
        // which drops any typed text, and the panel is placed without the slide.
        stage.getViewport().update(w, h, true);
        boolean wasPortrait = this.portrait;
        updateOrientation();
        if (wasPortrait != portrait) {
            panel.setActor(null);
            content = buildContent();
            panel.setActor(content);
            enableFocusClearing(panel);
            layoutWindow(false);
        }

        layoutWindow(false);
    }

    // Input...
    @Override
    public void show() {
        // Sets this stage as the input processor each time the screen is shown, not only when it
        // is constructed.
        Gdx.input.setInputProcessor(stage);
    }
}
