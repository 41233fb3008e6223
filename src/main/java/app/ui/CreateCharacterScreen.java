/*
 * Shows a modal card for entering a character name and password, stores that character in the
 * saved settings, then switches to the login screen and connects in the background. The
 * constructor builds a stage with a dimmed backdrop and a centred container whose table depends on
 * orientation. layout sizes and centres the container and slides it in from the right once. resize
 * rebuilds the content only when orientation flips, which recreates the fields and their textures.
 * submit validates the input, updates or appends a CharacterEntry keyed by name and world, then
 * connects off the render thread and posts every result back to it.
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
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;

public class CreateCharacterScreen extends ScreenAdapter implements StageProvider
{
    final GameApp game;
    private final SpriteBatch batch;
    private final GameClient session;
    private final LoginClient network;

    final Stage stage;

    private Actor background;
    private Container<Table> container;
    private Table content;

    /**
     * True when the world is taller than it is wide; it picks the content builder, font scale and
     * card size.
     */
    private boolean portrait = false;
    /**
     * Guards the slide-in so it runs at most once for the life of the screen.
     */
    private boolean introPlayed = false;

    TextField nameField;
    TextField passwordField;
    /**
     * Owned by this screen: replaced on every field rebuild and released in dispose, because no
     * Stage or skin frees them.
     */
    private Texture cursorTex;
    private Texture selTex;

    public CreateCharacterScreen(GameApp game, GameClient session, LoginClient network)
    {
        this.game = game;
        this.batch = new SpriteBatch();
        this.session = session;
        this.network = network;

        stage = new Stage(UiHelper.createViewport());
        FocusClearer.attach(stage);
        // Set here so input works at once; show sets it again whenever the screen becomes current.
        Gdx.input.setInputProcessor(stage);
        // Runs before any content is built, because the builders read UiSkin's drawables, colours
        // and styles.
        UiSkin.init();
        // Must precede buildContent, which chooses the portrait or landscape table from this flag.
        updatePortrait();
        createBackground();
        content = buildContent();
        container = new Container<>(content);
        container.setBackground(UiSkin.cardBackground);
        container.fill();
        enableTouch(container);
        stage.addActor(container);
        // Passing true places the card past the right edge and starts the intro slide instead of
        // snapping it to the centre.
        layout(true);

        Assets.playSound(1);
        stage.addListener(new CreateCharacterBackKeyListener(this, game));
    }

    private Table createButtonRow(String title, boolean portrait)
    {
        Table row = new Table();
        row.setBackground(UiSkin.headerBackground);

        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = UiSkin.buttonUp;
        style.down = UiSkin.buttonDown;
        style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
        style.imageDown = style.imageUp;

        ImageButton backButton = new ImageButton(style);

        if (portrait) backButton.getImageCell().expand().fill();

        backButton.addListener(new CreateCharacterBackButtonListener(this));

        Label label = new Label(title, UiSkin.accentLabelStyle);
        label.setAlignment(Align.center);

        if (portrait) label.setFontScale(1.4f);

        // Sets the size of the back button cell and of the empty cell on the right, so the title
        // stays centred: 56 in portrait, 36 in landscape.
        float s = portrait ? 56f : 36f;

        row.add(backButton).size(s).left().padLeft(-4f);
        row.add(label).expandX().fillX().center();
        // This blank cell mirrors the back button's width; without it the title's centre would
        // shift right by the button's size.
        row.add().size(s).right();

        return row;
    }

    private void enableTouch(Actor actor)
    {
        actor.setTouchable(Touchable.enabled);
        actor.addListener(new ClearFocusClickListener(this));
    }

    /**
     * The wrapper is named and made touchable so a tap on the row's padding, not only on the text,
     * reaches FieldClickListener with its field.
     */
    private void wrapInputField(Table wrapper, TextField field)
    {
        wrapper.setTouchable(Touchable.enabled);
        wrapper.setName("INPUT_WRAPPER");
        wrapper.addListener(new FieldClickListener(this, field));
    }

    private void addInputFields(Table center, String lang, float fontScale, boolean portrait)
    {
        String namePlaceholder = Assets.translate(lang, "id_name");
        if (namePlaceholder == null || namePlaceholder.isEmpty()) namePlaceholder = "Character Name";

        String passwordPlaceholder = Assets.translate(lang, "id_password");
        if (passwordPlaceholder == null || passwordPlaceholder.isEmpty()) passwordPlaceholder = "Password";

        // The font is chosen from both placeholders joined together, so one font covers the
        // characters of both.
        BitmapFont fontBase = Assets.getFontFor(namePlaceholder + passwordPlaceholder);

        fontBase.getData().setScale(fontScale);

        // setScale has already scaled the cap height.
        float maxBarHeight = Math.max(2f, fontBase.getCapHeight());

        // The cursor bar is 2 px wide and as tall as the scaled cap height, with a 2 px minimum: a
        // cap height of 15.6 gives a 15 px bar after the int cast.
        Pixmap cursorPx = new Pixmap(2, (int) maxBarHeight, Pixmap.Format.RGBA8888);
        cursorPx.setColor(UiSkin.colorLight);
        cursorPx.fill();

        // A rebuild replaces the field textures, so the previous ones are released first.
        if (cursorTex != null) cursorTex.dispose();
        cursorTex = new Texture(cursorPx);
        cursorPx.dispose();
        TextureRegionDrawable cursorDraw = new TextureRegionDrawable(new TextureRegion(cursorTex));

        Pixmap selPx = new Pixmap(2, 2, Pixmap.Format.RGBA8888);
        // The selection highlight is the surface colour at 30% alpha; the 2x2 pixmap is stretched
        // by its drawable.
        selPx.setColor(UiSkin.colorSurface.r, UiSkin.colorSurface.g, UiSkin.colorSurface.b, 0.3f);
        selPx.fill();

        if (selTex != null) selTex.dispose();
        selTex = new Texture(selPx);
        selPx.dispose();
        TextureRegionDrawable selDraw = new TextureRegionDrawable(new TextureRegion(selTex));

        // The field style has no background of its own; the cream row tables provide it.
        TextField.TextFieldStyle fieldStyle = new TextField.TextFieldStyle(
            fontBase,
            UiSkin.colorLight,
            cursorDraw,
            selDraw,
            null
        );
        fieldStyle.messageFontColor = UiSkin.colorDisabled;

        // Starts identical to fieldStyle; the focus listeners get both styles and the row, so they
        // can switch between them.
        TextField.TextFieldStyle focusedFieldStyle = new TextField.TextFieldStyle(
            fontBase,
            UiSkin.colorLight,
            cursorDraw,
            selDraw,
            null
        );

        focusedFieldStyle.messageFontColor = UiSkin.colorDisabled;

        // Portrait doubles both the inner padding and the row height.
        float pad = portrait ? 12f : 6f;
        float rowH = portrait ? 80f : 40f;

        nameField = new TextField("", fieldStyle);
        nameField.setMessageText(namePlaceholder);

        // The filter checks the text before the new character is added: with 9 characters a letter
        // is accepted, and with 10 every character is refused.
        nameField.setTextFieldFilter((textField, c) -> {
            // tylko litery i max 10 znaków
            return Character.isLetter(c) && textField.getText().length() < 10;
        });

        nameField.setBlinkTime(0.5f);

        Table nameRow = new Table();
        nameRow.setBackground(UiSkin.creamButtonUp);
        nameRow.add(nameField).expandX().fillX().pad(pad);
        wrapInputField(nameRow, nameField);

        nameField.addListener(new NameFieldFocusListener(this, focusedFieldStyle, fieldStyle, nameRow));

        center.add(nameRow).height(rowH).row();

        passwordField = new TextField("", fieldStyle);
        passwordField.setMessageText(passwordPlaceholder);
        passwordField.setPasswordMode(true);
        passwordField.setPasswordCharacter('*');

        // Any character is allowed here, with the same limit of 10 counted before insertion.
        passwordField.setTextFieldFilter((textField, c) -> textField.getText().length() < 10);

        passwordField.setBlinkTime(0.5f);

        TextureRegionDrawable openUp = new TextureRegionDrawable(new TextureRegion(Assets.passwordShowIdle));
        TextureRegionDrawable closedUp = new TextureRegionDrawable(new TextureRegion(Assets.passwordHideIdle));

        TextureRegionDrawable openDown = new TextureRegionDrawable(new TextureRegion(Assets.passwordShowActive));
        TextureRegionDrawable closedDown = new TextureRegionDrawable(new TextureRegion(Assets.passwordHideActive));

        // The button starts on the show images; PasswordToggleListener gets both image pairs so it
        // can swap them.
        ImageButton eyeButton = new ImageButton(openUp, openDown);
        float eyeSize = portrait ? 50f : 28f;

        if (portrait) eyeButton.getImageCell().expand().fill();

        eyeButton.addListener(new PasswordToggleListener(this, eyeButton, openUp, closedUp, openDown, closedDown));

        Table passwordRow = new Table();
        passwordRow.setBackground(UiSkin.creamButtonUp);
        passwordRow.add(passwordField).expandX().fillX().left().pad(pad);
        passwordRow.add(eyeButton).size(eyeSize).right().padRight(pad);
        wrapInputField(passwordRow, passwordField);
        passwordField.addListener(new PasswordFieldFocusListener(this, focusedFieldStyle, fieldStyle, passwordRow));

        center.add(passwordRow).height(rowH).row();

        passwordField.addListener(new CreateCharacterEnterKeyListener(this));
        // Enter clears keyboard focus and hides the on-screen keyboard before submit, so neither
        // survives the screen switch that submit performs.
        passwordField.setTextFieldListener((tf, c) -> {

            if (c == '\r' || c == '\n')
            {
                stage.setKeyboardFocus(null);

                Gdx.input.setOnscreenKeyboardVisible(false);
                submit();
            }
        });
    }

    /**
     * Works out the card size for the current world size and either starts the intro, retargets a
     * running slide or snaps the card to the centre.
     */
    private void layout(boolean first)
    {
        Viewport vp = stage.getViewport();

        float sw = vp.getWorldWidth();
        float sh = vp.getWorldHeight();
        float desiredW, desiredH;

        if (portrait)
        {
            desiredW = sw * 0.95f;
            desiredH = sh * 0.90f;
        }
        else
        {
            // The lower bound of 320 comes before the caps, so the caps win on small screens: sw =
            // 300 gives max(..., 320) = 320, then min(320, 285) = 285.
            float w = sw * Settings.scaleLow;
            w = Math.max(w, 320f);
            w = Math.min(w, sw * 0.95f);
            w = Math.min(w, Settings.designWidth);

            // The height follows the same order: at least 220, then capped at 95% of the world
            // height and at designHeight.
            float h = sh * Settings.scaleHigh;
            h = Math.max(h, 220f);
            h = Math.min(h, sh * 0.95f);
            h = Math.min(h, Settings.designHeight);

            desiredW = w;
            desiredH = h;
        }

        // The backdrop is resized before the container check, so it always covers the whole world.
        if (background != null)
            background.setBounds(0, 0, sw, sh);

        if (container == null) return;

        container.setSize(desiredW, desiredH);

        // Centred offsets: sw = 800 and desiredW = 600 give tx = 100.
        float tx = (sw - desiredW) / 2f;
        float ty = (sh - desiredH) / 2f;

        if (first && !introPlayed)
        {
            // Starts at x = sw, just past the right edge, and glides to the centre in 0.3 s.
            container.setPosition(sw, ty);
            container.addAction(Actions.moveTo(tx, ty, 0.3f, Interpolation.smooth));
            introPlayed = true;
        }
        else if (container.hasActions())
        {
            // A running slide goes on: the intro is aimed at the new centre, and the exit sequence
            // still ends in its callback.
            for (Action action : container.getActions())
            {
                if (action instanceof MoveToAction) ((MoveToAction) action).setPosition(tx, ty);
            }
        }
        else
        {
            // With no action running, the card snaps straight to the new centre.
            container.setPosition(tx, ty);
        }
    }

    private void updatePortrait()
    {
        Viewport vp = stage.getViewport();

        // A square world counts as landscape.
        portrait = vp.getWorldHeight() > vp.getWorldWidth();
    }

    private Table buildContent()
    {
        if (portrait) return buildPortraitContent();
        else return buildLandscapeContent();
    }

    private Table buildLandscapeContent()
    {
        String lang = game.getSettings().getLanguage();
        Table root = new Table();
        root.top().left();
        enableTouch(root);

        String title = Assets.translate(lang, "id_add_character_header");
        if (title == null || title.isEmpty()) title = "Add Character";

        // The header is 36 units tall, the same as the back button.
        root.add(createButtonRow(title, false)).growX().height(36f).row();
        Table center = new Table();
        center.top().defaults().pad(10f).space(0f).growX();
        center.add(createDivider()).growX().height(12f).padBottom(8f).row();
        // Font scale 1 here and 1.3 in portrait; addInputFields applies it to the field font.
        addInputFields(center, lang, 1f, false);
        root.add(center).grow().row();
        root.add(createDivider()).growX().height(12f).padTop(4f).padBottom(4f).row();

        String login = Assets.translate(lang, "id_login");
        if (login == null || login.isEmpty()) login = "Login";

        TextButton confirmBtn = UiSkin.createTextButton(login);

        confirmBtn.addListener(new CreateCharacterSubmitListener(this));
        Table bottom = new Table();
        bottom.pad(4f);
        // This empty cell expands to push the confirm button to the right edge.
        bottom.add().expandX().height(36f);
        bottom.add(confirmBtn).height(36f).width(160f).right();
        root.add(bottom).growX().row();

        return root;
    }

    private Table buildPortraitContent()
    {
        String lang = game.getSettings().getLanguage();
        Table root = new Table();
        root.top().left();
        enableTouch(root);
        String title = Assets.translate(lang, "id_add_character_header");
        if (title == null || title.isEmpty()) title = "Add Character";
        root.add(createButtonRow(title, true)).growX().height(80f).padBottom(12f).row();
        Table center = new Table();
        center.top().defaults().pad(12f).space(8f).growX();
        center.add(createDivider()).growX().height(12f).padBottom(10f).row();
        addInputFields(center, lang, 1.3f, true);
        root.add(center).grow().row();
        root.add(createDivider()).growX().height(12f).pad(8f).row();
        String login = Assets.translate(lang, "id_login");
        if (login == null || login.isEmpty()) login = "Login";
        TextButton confirmBtn = UiSkin.createTextButton(login);
        confirmBtn.getLabel().setFontScale(1.3f);
        confirmBtn.addListener(new ConfirmListener(this));
        Table bottom = new Table();
        bottom.defaults().growX().height(80f);
        bottom.add(confirmBtn).pad(10f);
        root.add(bottom).growX().padBottom(10f).row();

        return root;
    }

    /**
     * A 9x9 marker between two 1 px lines, each kept 10 units from it.
     */
    private Table createDivider()
    {
        Table t = new Table();
        t.add(new Image(UiSkin.hoverDrawable)).expandX().fillX().height(1f).padRight(10f);
        t.add(new Image(UiSkin.selectionDrawable)).size(9f, 9f);
        t.add(new Image(UiSkin.hoverDrawable)).expandX().fillX().height(1f).padLeft(10f);

        return t;
    }

    private void createBackground()
    {
        // The dim layer covers the world, fades from alpha 0 to 0.6 over 0.15 s, and is sent to
        // the back so the card draws on top; taps on it go to KeyboardDismissListener.
        background = new Image(UiSkin.dimDrawable);
        background.setBounds(0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        background.setTouchable(Touchable.enabled);
        background.addListener(new KeyboardDismissListener(this));
        background.getColor().a = 0f;
        background.addAction(Actions.alpha(0.60f, 0.15f));
        stage.addActor(background);
        background.toBack();
    }

    /**
     * The container is emptied first, then filled with a fresh table; this recreates the fields
     * and replaces the cursor and selection textures. layout(false) keeps the intro from playing
     * again.
     */
    private void rebuildContent()
    {
        if (container == null) return;

        container.setActor(null);
        content = buildContent();
        container.setActor(content);
        enableTouch(container);
        layout(false);
    }

    /**
     * Checks run in order (empty name, name shorter than 3, empty password), and each one shows a
     * popup and returns before anything is saved.
     */
    void submit()
    {
        String lang = game.getSettings().getLanguage();

        String name = nameField.getText().trim();
        // Trimming drops leading and trailing spaces, so a password of only spaces counts as
        // empty.
        String password = passwordField.getText().trim();

        if (name.isEmpty())
        {
            PopupMessage.showPopup(stage, Assets.translate(lang, "id_name_empty"));

            return;
        }

        if (name.length() < 3)
        {
            String msg = Assets.translate(lang, "id_name_not_available");
            if (msg == null || msg.isEmpty()) msg = "Name must be at least 3 characters.";

            PopupMessage.showPopup(stage, msg);

            return;
        }

        if (password.isEmpty())
        {
            String msg = Assets.translate(lang, "id_password_empty");
            if (msg == null || msg.isEmpty()) msg = "Please enter a password.";
            PopupMessage.showPopup(stage, msg);

            return;
        }

        Settings settings = game.getSettings();
        // The world falls back from getWorldNr to getGameWorld and then to 1: with both at 0 the
        // character goes to world 1.
        int uid = settings.getWorldNr();
        if (uid <= 0) uid = settings.getGameWorld();
        if (uid <= 0) uid = 1;

        name = UiHelper.capitalize(name);

        // Two forms are derived: the bit-encoded one goes into the character entry and the XOR one
        // into the session password.
        String xoredPassword = UiHelper.xorWithKey(password);
        String encodedPassword = UiHelper.encodeBits(password);
        boolean updated = false;

        // Only the first entry with the same name (ignoring case) and the same world is replaced.
        // It keeps its stored name, version, level, last login, vocation and gender, and only the
        // password and the last field change.
        for (int i = 0; i < game.settings.getCharacters().size(); i++)
        {
            CharacterEntry entry = game.settings.getCharacters().get(i);
            if (entry.name.equalsIgnoreCase(name) && entry.worldNr == uid)
            {
                game.settings.getCharacters().set(i, new CharacterEntry(entry.version, entry.name, encodedPassword, entry.worldNr, entry.levelNr, entry.lastLogin, entry.vocation, entry.gender, "always"));

                updated = true;

                break;
            }
        }

        if (!updated)
        {
            // A new character gets fixed defaults: version "1.6", level 1, last login "0",
            // vocation and gender "none".
            CharacterEntry newEntry = new CharacterEntry("1.6", name, encodedPassword, uid, 1, "0", "none", "none", "always");
            game.settings.addCharacter(newEntry);
        }

        ConfigManager.save(game.settings);
        settings.setName(name);
        settings.setPassword(xoredPassword);
        settings.setWorldNr(uid);
        Assets.playSound(3);

        // The login screen becomes the status listener before the connect thread starts, so every
        // connection callback reaches it.
        final LoginScreen loginScreen = new LoginScreen(game, network, name, uid);
        game.setCurrentScreen(loginScreen);
        network.setStatusListener(loginScreen);
        game.setScreen(loginScreen);

        // connect blocks with a 5000 timeout off the render thread. The login messages are posted
        // back to the render thread, and an IOException from either step calls onConnectionFailed
        // on that thread.
        new Thread(() -> {
            try
            {
                network.connect(settings.getHostAddress(), settings.getPrimaryPort(), 5000);

                Gdx.app.postRunnable(() -> {
                    try
                    {
                        settings.setCreationMode(false);
                        network.sendLogin(settings.getProtocolVersion(), settings.getLanguage(), settings.getClientName(), settings.getDebugFlag());
                        network.confirmGameConnection(settings.getTileSize(), 1);
                    }
                    catch (IOException _e)
                    {
                        network.onConnectionFailed();
                    }
                });
            }
            catch (IOException _e)
            {
                Gdx.app.postRunnable(() -> network.onConnectionFailed());
            }
        }).start();
    }

    /**
     * Fades the backdrop over 0.2 s and slides the card past the right edge, then runs andThen.
     * Without a container, andThen runs at once.
     */
    void transitionOut(Runnable andThen)
    {
        if (container == null)
        {
            if (andThen != null) andThen.run();
            return;
        }

        if (background != null)
            background.addAction(Actions.alpha(0f, 0.2f));
        Assets.playSound(2);
        // The exit slide keeps the current y, and a resize during it retargets only the
        // MoveToAction, so the run step still fires.
        container.addAction(Actions.sequence(Actions.moveTo(stage.getViewport().getWorldWidth(), container.getY(), 0.3f, Interpolation.smooth), Actions.run(andThen)));
    }

    @Override
    public Stage getStage()
    {
        return stage;
    }

    @Override
    public void dispose()
    {
        // The stage does not own the batch or the two generated textures, so each is released
        // here.
        stage.dispose();
        batch.dispose();
        if (cursorTex != null) cursorTex.dispose();
        if (selTex != null) selTex.dispose();
    }

    @Override
    public void render(float delta)
    {
        // Each frame clears to the background colour and draws the gradient over the world with
        // the stage camera, then updates and draws the stage on top of it.
        Gdx.gl.glClearColor(UiSkin.colorBackground.r, UiSkin.colorBackground.g, UiSkin.colorBackground.b, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        batch.setColor(Color.WHITE);
        batch.draw(UiSkin.gradientTexture, 0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height)
    {
        // Centring the camera keeps the world origin at the bottom-left corner, which the layout
        // maths assumes.
        stage.getViewport().update(width, height, true);
        boolean oldP = portrait;
        updatePortrait();

        // Rebuilds only on an orientation flip; layout runs on every resize to resize and recentre
        // the card.
        if (oldP != portrait)
            rebuildContent();
        layout(false);
    }

    @Override
    public void show()
    {
        // Takes input back when the screen becomes current again.
        Gdx.input.setInputProcessor(stage);
    }
}
