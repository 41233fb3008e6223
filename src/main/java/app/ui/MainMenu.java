/*
 * Shows saved characters as selectable slots beside play, create, add and community buttons and a
 * news panel, inside a card that slides in and out. The constructor builds the corner buttons, the
 * content and a dim background, then calls layout(true) once to start the slide-in. The language
 * button, and resize when the orientation flips, call refreshContent, which discards and rebuilds
 * the whole content table, so references such as playButton and the entries in slotButtons are
 * replaced each time. The slot listeners share state by writing selectedIndex directly and then
 * calling updatePlayButton or reload, which keeps the play button and the checked slot in step.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;
import java.util.List;

public class MainMenu extends ScreenAdapter {
    /**
     * Caps the landscape corner-button scale, which otherwise follows world width / 1000: 1200
     * wide gives 1, 800 wide gives 0.8.
     */
    private static final float CORNER_MAX_SCALE = 1f;
    /**
     * Largest share of the world a landscape card may take; layout also applies a 320 by 220 floor
     * and the design size as a ceiling.
     */
    private static final float LANDSCAPE_WIDTH_RATIO = .95f;
    private static final float LANDSCAPE_HEIGHT_RATIO = .95f;

    private static final float PORTRAIT_WIDTH_RATIO = .95f;
    private static final float PORTRAIT_HEIGHT_RATIO = .9f;
    /**
     * Width shares of the character column and the news column in landscape; the header and the
     * body both use them so their columns line up.
     */
    private static final float LANDSCAPE_LEFT = .55f;
    private static final float LANDSCAPE_RIGHT = .45f;
    final GameApp game;
    private final Stage stage;
    private final SpriteBatch batch;
    final LoginClient loginClient;
    final GameClient gameClient;

    /**
     * Card table that layout sizes and places; its only child is content, which refreshContent
     * swaps out.
     */
    private Table root;
    private Table content;
    private Actor background;

    /**
     * Makes sure the slide-in runs once, even if layout(true) were called again.
     */
    private boolean introPlayed = false;
    /**
     * True when the world is taller than wide; it picks the content builder and the larger font
     * and button scales.
     */
    private boolean portrait = false;

    private ScrollPane characterScroll;
    private ImageButton settingsButton;
    private ImageButton languageButton;
    private TextButton playButton;
    private TextButton createButton;
    private TextButton addButton;

    /**
     * Snapshot of the saved characters taken in the constructor; slot indexes and selectedIndex
     * are positions in this list.
     */
    final List<CharacterEntry> characters = new ArrayList<>();
    /**
     * Position in characters of the chosen slot, or -1 for none; play is enabled only while it is
     * in range.
     */
    int selectedIndex = -1;
    /**
     * Slot buttons in list order, cleared and refilled on each slot list build so that entry i
     * belongs to slot i.
     */
    final List<Button> slotButtons = new ArrayList<>();

    public MainMenu(GameApp game) {
        this.game = game;

        stage = new Stage(UiHelper.createViewport());
        FocusClearer.attach(stage);

        batch = new SpriteBatch();
        loginClient = game.getContext().getLoginClient();
        gameClient = game.getContext().getGameClient();
        // The cast picks the SceneCallback overload of setStatusListener for the null argument.
        loginClient.setStatusListener((SceneCallback) null);
        loginClient.setGameClient(gameClient);

        Gdx.input.setInputProcessor(stage);

        characters.addAll(this.game.settings.getCharacters());

        // UiSkin.init must come before any widget is built, and updateOrientation before
        // createCornerButtons and createContent, since both read portrait.
        UiSkin.init();
        updateOrientation();
        createCornerButtons();

        content = createContent();
        createBackground();

        root = new Table();
        root.setBackground(UiSkin.cardBackground);
        root.pad(16, 20, 16, 20);
        root.add(content).grow();
        stage.addActor(root);

        // Only this first call slides the card in from the right edge. Later calls just place it,
        // or aim a running slide there.
        layout(true);
        Assets.playSound(1);

        stage.addListener(new MainMenuBackKeyListener(this));
    }

    /**
     * Maps vocation and gender, ignoring case and treating null as empty, to a sprite region:
     * ("Wizard", null) gives spriteRegion2, and any vocation other than warrior or wizard falls
     * back to the add-character texture.
     */
    private TextureRegion getPortrait(String v, String g) {
        String vocation = v == null ? "" : v.toLowerCase();
        String gender = g == null ? "" : g.toLowerCase();
        if (vocation.equals("warrior")) {
            if (gender.equals("female")) return Assets.spriteRegion1;
            return Assets.spriteRegion0;
        }

        if (vocation.equals("wizard")) {
            if (gender.equals("female")) return Assets.spriteRegion3;
            return Assets.spriteRegion2;
        }

        return new TextureRegion(Assets.characterAddTexture);
    }

    /**
     * Builds one selectable row of portrait, ellipsized name and delete icon; it also appends the
     * button to slotButtons, so callers must clear that list before rebuilding rows.
     */
    private Actor createSlot(CharacterEntry entry, int index, float size) {
        boolean selected = index == selectedIndex;
        Button.ButtonStyle style = new Button.ButtonStyle();
        style.up = UiSkin.selectionDrawable;
        style.down = UiSkin.goldButtonUp;
        style.checked = UiSkin.goldButtonUp;
        style.over = UiSkin.goldButtonUp;
        Button button = new Button(style);
        button.pad(6, 10, 6, 10);
        button.setChecked(selected);

        // Portrait side is the row height less 14, never below 28: landscape rows of 50 give 36,
        // portrait rows of 95 give 81.
        float slotHgt = Math.max(28f, size - 14f);
        Image portraitImage = new Image(new TextureRegionDrawable(getPortrait(entry.vocation, entry.gender)));
        button.add(new Container<>(portraitImage).size(slotHgt, slotHgt)).size(slotHgt, slotHgt).padRight(10).left();

        Label nameLabel = new Label(entry.name, UiSkin.primaryLabelStyle);
        // Ellipsis together with minWidth(0) lets a long name shrink inside the row instead of
        // widening the column.
        nameLabel.setEllipsis(true);
        if (portrait) nameLabel.setFontScale(1.3f);
        Table nameSlot = new Table();
        nameSlot.add(nameLabel).left().growX().minWidth(0).row();

        button.add(nameSlot).expandX().fillX().minWidth(0).left();

        ImageButton delete = UiSkin.createImageButton(Assets.deleteButtonIdle);
        delete.addListener(new DeleteSlotListener(this, index));
        // Icon is capped at 70 in portrait and 32 in landscape, and never exceeds the portrait
        // side: landscape gives min(36, 32) = 32.
        float deleteSize = Math.min(slotHgt, portrait ? 70f : 32f);
        button.add(delete).size(deleteSize).right().padLeft(6);

        button.addListener(new SlotClickListener(this, index));
        slotButtons.add(button);
        return button;
    }

    /**
     * Portrait content has no header row, so its news panel draws its own title.
     */
    private Table createPortraitNewsPanel(String locale) {
        return createNewsPanel(locale, true);
    }

    /**
     * The portrait parameter shadows the field, so each caller chooses the scaling; the news
     * headers always pass false.
     */
    private Table createLabelPanel(String label, boolean portrait) {
        Table table = new Table();
        table.setBackground(UiSkin.headerBackground);
        Label labelActor = new Label(label, UiSkin.accentLabelStyle);
        labelActor.setAlignment(Align.center);
        if (portrait) labelActor.setFontScale(1.4f);
        table.add(labelActor).grow().center().pad(4, 12, 4, 12);
        return table;
    }

    /**
     * Builds four stacked action buttons, storing play, create and add in fields that each rebuild
     * replaces; rows are 80 high in portrait and 38 in landscape.
     */
    private Table createMenuButtons(boolean portrait) {
        String language = game.settings.getLanguage();

        Table table = new Table();
        table.top().defaults().space(5).growX();
        float buttonHeight = portrait ? 80f : 38f;
        final float fontScale = portrait ? 1.3f : 1f;

        String start = translate(language, "id_start_game");
        // Falls back to id_play when id_start_game is null or empty; the enabled state is set
        // afterwards by updatePlayButton.
        playButton = UiSkin.createAltTextButton(start != null && !start.isEmpty() ? start : translate(language, "id_play"));
        playButton.getLabel().setFontScale(fontScale);
        playButton.getLabel().setAlignment(Align.center);
        playButton.addListener(new PlayListener(this));
        table.add(playButton).height(buttonHeight).row();

        String create = translate(language, "id_create_character");
        createButton = UiSkin.createTextButton(create != null && !create.isEmpty() ? create : "Create Character");
        createButton.getLabel().setFontScale(fontScale);
        createButton.getLabel().setAlignment(Align.center);
        createButton.addListener(new CreateCharacterListener(this));
        table.add(createButton).height(buttonHeight).row();

        String add = translate(language, "id_add_character_name");
        addButton = UiSkin.createTextButton(add != null && !add.isEmpty() ? add : "Add existing?");
        addButton.getLabel().setFontScale(fontScale);
        addButton.getLabel().setAlignment(Align.center);
        addButton.addListener(new AddCharacterListener(this));
        table.add(addButton).height(buttonHeight).row();

        TextButton discordButton = UiSkin.createTextButton("Join Discord");
        discordButton.getLabel().setFontScale(fontScale);
        discordButton.getLabel().setAlignment(Align.center);
        discordButton.addListener(new DiscordListener(this));
        table.add(discordButton).height(buttonHeight).row();

        return table;
    }

    /**
     * withHeader adds a title bar above the text. Landscape passes false because its header row
     * already shows the title.
     */
    private Table createNewsPanel(String locale, boolean withHeader) {
        Table panel = new Table();
        panel.setBackground(UiSkin.panelBackground);
        panel.top().pad(10);

        if (withHeader) {
            panel.add(createLabelPanel(getNewsTitle(locale), false)).growX().height(32).padBottom(8).row();
        }

        Table inner = new Table();
        inner.setBackground(UiSkin.selectionDrawable);
        inner.pad(12, 14, 12, 14);

        Label chronicle = new Label("CHRONICLE", UiSkin.lightLabelStyle);
        // Font scale follows the portrait field, not withHeader.
        chronicle.setFontScale(portrait ? 1f : .75f);
        inner.add(chronicle).left().padBottom(4).row();

        String news = ConfigManager.getLastNewsText();
        // A missing or blank stored news text is replaced by the built-in passage, so the panel is
        // never empty.
        if (news == null || news.trim().isEmpty()) {
            news = "When the Pale Court burned, they say the smoke rose for nine days. The scholars who survived wrote nothing of it.";
        }

        Label body = new Label(news, UiSkin.secondaryLabelStyle);
        body.setWrap(true);
        if (portrait) body.setFontScale(1.2f);
        inner.add(body).growX().left().top().row();

        Label source = new Label("— The Scribes of DorvaBex", UiSkin.mutedLabelStyle);
        source.setFontScale(portrait ? .9f : .7f);
        inner.add(source).right().padTop(8).row();

        ScrollPane scroll = new ScrollPane(inner);
        scroll.setFadeScrollBars(false);
        // Only vertical scrolling is allowed, so wrapped text keeps the panel's width.
        scroll.setScrollingDisabled(true, false);
        scroll.setFlickScroll(true);
        scroll.setTouchable(Touchable.enabled);
        panel.add(scroll).expand().fill().row();

        return panel;
    }


    private String getNewsTitle(String locale) {
        String title = translate(locale, "id_news");
        // Only null gets the fallback; an empty translation is shown as it is, unlike the menu
        // buttons, which reject empty text too.
        return title != null ? title : "Dispatches";
    }

    private String translate(String locale, String key) {
        return Assets.translate(locale, key);
    }

    /**
     * Sizes and centres the card, stretches the background over the world and places the corner
     * buttons. Portrait uses fixed shares; landscape takes the scaled size with a floor of 320 by
     * 220, then caps it at 95% of the world and at the design size, so a 300-wide world gives a
     * card at most 285 wide despite the floor.
     */
    private void layout(boolean entering) {
        Viewport viewport = stage.getViewport();
        float sw = viewport.getWorldWidth();
        float sh = viewport.getWorldHeight();

        float w;
        float h;
        if (portrait) {
            w = sw * PORTRAIT_WIDTH_RATIO;
            h = sh * PORTRAIT_HEIGHT_RATIO;
        } else {
            w = Math.min(Math.min(Math.max(sw * Settings.scaleLow, 320f), sw * LANDSCAPE_WIDTH_RATIO), Settings.designWidth);
            h = Math.min(Math.min(Math.max(sh * Settings.scaleHigh, 220f), sh * LANDSCAPE_HEIGHT_RATIO), Settings.designHeight);
        }

        if (background != null) {
            background.setBounds(0, 0, sw, sh);
        }

        if (root == null) return;

        root.setSize(w, h);

        float x = (sw - w) / 2f;
        float y = (sh - h) / 2f;
        // The slide starts at x = sw, fully off the right edge, and moves to centre in 0.3 s.
        if (entering && !introPlayed) {
            root.setPosition(sw, y);
            root.addAction(Actions.moveTo(x, y, .3f));
            introPlayed = true;
        } else if (root.hasActions()) {
            // A running slide goes on: the intro is aimed at the new centre, and the exit sequence
            // still ends in its callback.
            for (Action action : root.getActions()) {
                // Only a bare MoveToAction on the card is aimed anew; the exit slide sits inside a
                // sequence, so it keeps its off-screen target.
                if (action instanceof MoveToAction) ((MoveToAction) action).setPosition(x, y);
            }
        } else {
            root.setPosition(x, y);
        }

        // Invalidating and then validating lays out the children at the new size now rather than
        // on the next draw.
        root.invalidateHierarchy();
        root.validate();
        layoutCornerButtons();
    }

    private void updateOrientation() {
        // A square world counts as landscape.
        portrait = stage.getViewport().getWorldHeight() > stage.getViewport().getWorldWidth();
    }

    private Table createContent() {
        return portrait ? createPortraitContent() : createLandscapeContent();
    }

    private Table createLandscapeContent() {
        String language = game.settings.getLanguage();

        // Landscape: a header row over two columns, the slots, divider and buttons on the left and
        // the news panel on the right.
        Table root = new Table();
        root.top().left();

        Table header = new Table();
        header.defaults().space(6);
        header.add(createLabelPanel(translate(language, "id_new_game_vocation"), false)).width(Value.percentWidth(LANDSCAPE_LEFT, header)).height(36).minWidth(0);
        header.add(createLabelPanel(getNewsTitle(language), false)).width(Value.percentWidth(LANDSCAPE_RIGHT, header)).height(36).minWidth(0);
        root.add(header).growX().row();

        Table body = new Table();
        body.top().left().defaults().space(6).growY().minWidth(0);
        Table leftColumn = new Table();
        leftColumn.top().defaults().growX().space(0);
        leftColumn.add(characterScroll = createSlotScroll()).grow().row();
        leftColumn.add(createDivider()).growX().height(12).padTop(6).padBottom(6).row();
        leftColumn.add(createMenuButtons(false)).growX().row();

        Table rightColumn = createNewsPanel(language, false);

        body.add(leftColumn).width(Value.percentWidth(LANDSCAPE_LEFT, body)).growY();
        body.add(rightColumn).width(Value.percentWidth(LANDSCAPE_RIGHT, body)).growY();
        root.add(body).grow();

        updatePlayButton();
        return root;
    }

    private Table createPortraitContent() {
        String language = game.settings.getLanguage();

        Table root = new Table();
        root.top();

        root.add(createLabelPanel(translate(language, "id_new_game_vocation"), true))
                .growX().height(70).padBottom(8).row();

        root.add(characterScroll = createSlotScroll()).grow().padBottom(8).row();

        root.add(createDivider()).growX().height(12).padBottom(8).row();

        root.add(createMenuButtons(true)).fillX().padBottom(8).row();

        // News panel takes a fifth of the content height beneath the buttons.
        root.add(createPortraitNewsPanel(language)).fillX().height(Value.percentHeight(.2f, root)).row();

        updatePlayButton();
        return root;
    }

    private Table createDivider() {
        Table table = new Table();
        table.add(new Image(UiSkin.hoverDrawable)).expandX().fillX().height(1).padRight(10f);
        table.add(new Image(UiSkin.selectionDrawable)).size(9f, 9f);
        table.add(new Image(UiSkin.hoverDrawable)).expandX().fillX().height(1).padLeft(10f);
        return table;
    }

    private ScrollPane createSlotScroll() {
        ScrollPane scroll = new ScrollPane(createSlotList());
        scroll.setFadeScrollBars(false);
        scroll.setScrollingDisabled(true, false);
        scroll.setOverscroll(false, false);
        scroll.setFlickScroll(true);
        scroll.setSmoothScrolling(true);
        scroll.setTouchable(Touchable.enabled);
        return scroll;
    }

    private Table createSlotList() {
        Table list = new Table();
        list.top().defaults().growX().space(3);
        // Cleared here because createSlot appends each new button; with no characters the list
        // stays empty and a placeholder row is shown instead.
        slotButtons.clear();

        float slotSize = portrait ? 95 : 50;
        if (characters.isEmpty()) {
            list.add(createEmptyState()).growX().height(slotSize).row();
            return list;
        }

        for (int i = 0; i < characters.size(); i++) {
            list.add(createSlot(characters.get(i), i, slotSize)).growX().minWidth(0).height(slotSize).row();
        }
        return list;
    }

    private Table createEmptyState() {
        Table emptyRoot = new Table();
        emptyRoot.setBackground(UiSkin.selectionDrawable);
        emptyRoot.pad(10);
        Label label = new Label(translate(game.settings.getLanguage(), "id_new_game"), UiSkin.mutedLabelStyle);
        label.setAlignment(Align.center);
        label.setWrap(true);
        if (portrait) label.setFontScale(1.2f);
        emptyRoot.add(label).growX().center();
        return emptyRoot;
    }

    /**
     * Rebuilds the content for the current orientation and language. selectedIndex is kept, so
     * createSlot checks the same slot again, and layout(false) never replays the slide-in.
     */
    private void refreshContent() {
        if (root == null) return;

        // The old table is detached and root cleared, so only the new content remains as root's
        // child.
        content.remove();
        content = createContent();
        root.clearChildren();
        root.add(content).grow();

        updatePlayButton();
        layout(false);
    }

    /**
     * Settings and language buttons sit on the stage outside the card, so they stay in the
     * top-right corner and refreshContent does not rebuild them.
     */
    private void createCornerButtons() {
        ImageButton.ImageButtonStyle settingsStyle = new ImageButton.ImageButtonStyle();
        settingsStyle.up = UiSkin.buttonUp;
        settingsStyle.down = UiSkin.buttonDown;
        settingsStyle.imageUp = new TextureRegionDrawable(Assets.settingsIdle);
        settingsStyle.imageDown = settingsStyle.imageUp;
        settingsButton = new ImageButton(settingsStyle);
        settingsButton.addListener(event -> {
            // Reacts on touch down rather than on click; returning false lets every other event
            // pass through.
            if (!SettingsScreens.isTouchDownEvent(event)) return false;
            Assets.playSound(3);
            game.setScreen(SettingsScreens.createSettingsMenu(game));
            return true;
        });

        String language = game.settings.getLanguage();
        ImageButton.ImageButtonStyle languageStyle = new ImageButton.ImageButtonStyle();
        languageStyle.up = UiSkin.buttonUp;
        languageStyle.down = UiSkin.buttonDown;
        Texture flagTexture = Assets.getFlagTexture(language);
        languageStyle.imageUp = new TextureRegionDrawable(new TextureRegion(flagTexture));
        languageStyle.imageDown = languageStyle.imageUp;
        languageButton = new ImageButton(languageStyle);
        // Cycles to the next language and rebuilds the menu texts.
        languageButton.addListener(event -> {
            if (!SettingsScreens.isTouchDownEvent(event)) return false;
            String next = Assets.nextLanguage(game.settings.getLanguage());
            game.settings.setLanguage(next);
            Texture nextFlagTexture = Assets.getFlagTexture(next);
            TextureRegionDrawable flagDrawable = new TextureRegionDrawable(new TextureRegion(nextFlagTexture));
            // The existing style gets the new flag, because this button is not rebuilt along with
            // the content.
            languageButton.getStyle().imageUp = flagDrawable;
            languageButton.getStyle().imageDown = flagDrawable;
            Assets.playSound(3);
            refreshContent();
            return true;
        });

        stage.addActor(settingsButton);
        stage.addActor(languageButton);
        layoutCornerButtons();
    }

    /**
     * Scale is 1.8 in portrait; in landscape it grows with world width up to 1, so 600 wide gives
     * 0.6. Settings sits 16 from the top-right corner, language 10 to its left, and both take the
     * settings button's scaled size.
     */
    private void layoutCornerButtons() {
        Viewport viewport = stage.getViewport();
        float sw = viewport.getWorldWidth();
        float sh = viewport.getWorldHeight();

        final float scale = portrait ? 1.8f : Math.min(CORNER_MAX_SCALE, sw / 1000f);
        float buttonSize = settingsButton.getPrefWidth() * scale;
        float buttonHgt = settingsButton.getPrefHeight() * scale;
        settingsButton.setSize(buttonSize, buttonHgt);
        languageButton.setSize(buttonSize, buttonHgt);
        settingsButton.getImageCell().expand().fill();
        settingsButton.getImage().setScaling(Scaling.fill);
        languageButton.getImageCell().expand().fill();
        languageButton.getImage().setScaling(Scaling.fill);

        float y = sh - buttonHgt - 16f;
        float x = sw - buttonSize - 16f;
        settingsButton.setPosition(x, y);
        languageButton.setPosition(settingsButton.getX() - 10f - buttonSize, settingsButton.getY());
    }

    /**
     * Starts transparent and fades to 60% in 0.15 s; touch is disabled so it never takes taps, and
     * toBack puts it under the corner buttons and the card.
     */
    private void createBackground() {
        background = new Image(UiSkin.dimDrawable);
        background.setBounds(0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        background.setTouchable(Touchable.disabled);
        background.getColor().a = 0f;
        background.addAction(Actions.alpha(.6f, .15f));
        stage.addActor(background);
        background.toBack();
    }

    /**
     * Also runs after rebuilds and selection changes; the null guard covers calls made before the
     * buttons exist. Half alpha marks the disabled state.
     */
    void updatePlayButton() {
        boolean active = selectedIndex >= 0 && selectedIndex < characters.size();
        if (playButton != null) {
            playButton.setDisabled(!active);
            playButton.getColor().a = active ? 1 : .5f;
        }
    }

    /**
     * Fades the background and slides the card past the right edge over 0.3 s, then runs
     * onFinished; with no card, onFinished runs at once, or is skipped if null.
     */
    void transitionOut(Runnable onFinished) {
        if (root == null) {
            if (onFinished != null) onFinished.run();
            return;
        }

        if (background != null) {
            background.addAction(Actions.alpha(0, .2f));
        }

        Assets.playSound(2);
        root.addAction(Actions.sequence(Actions.moveTo(stage.getViewport().getWorldWidth(), root.getY(), .3f), Actions.run(onFinished)));
    }

    void reload() {
        // createSlotList clears the list as well, so slotButtons is empty before the rows are made
        // again.
        slotButtons.clear();
        refreshContent();
    }

    @Override
    public void dispose() {
        // The stage and the batch are created by this screen, so it disposes of them.
        stage.dispose();
        batch.dispose();
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(UiSkin.colorBackground.r, UiSkin.colorBackground.g, UiSkin.colorBackground.b, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // The gradient is drawn with the stage camera across the whole world before the stage, so
        // every widget sits on top of it.
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        batch.setColor(Color.WHITE);
        batch.draw(UiSkin.gradientTexture, 0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();

        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Centring the camera keeps world coordinates starting at 0,0, which layout and
        // layoutCornerButtons assume.
        stage.getViewport().update(width, height, true);
        boolean wasPortrait = portrait;
        updateOrientation();
        // Content is rebuilt only when the orientation flips; layout(false) then resizes,
        // recentres and aims any running slide at the new centre.
        if (wasPortrait != portrait) {
            refreshContent();
        }
        layout(false);
    }
}
