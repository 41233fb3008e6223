/*
 * Screen for choosing a vocation before character creation. The constructor binds input to its
 * stage, adds a fading dim background and a card Container whose content depends on orientation,
 * and slides the card in. startGame reads selectedIndex, writes the choice into Settings, connects
 * on a new thread and posts the switch to NewGameScreen to the render thread. resize rebuilds
 * content when orientation flips, and transitionOut slides the card out before running a callback.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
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
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VocationScreen extends ScreenAdapter implements StageProvider {
    private final SpriteBatch batch;
    private final Stage stage;
    private Actor background;
    private boolean introPlayed = false;

    final GameApp game;
    private final GameClient gameClient;
    private final LoginClient network;
    private Table content;
    private Container<Table> container;
    /**
     * True when the world is taller than wide; chooses between the two content builders.
     */
    private boolean portrait = false;
    private final List<VocationEntry> vocations = new ArrayList<>();
    /**
     * Rebuilt with each content build, in vocations order, so a button's position matches its
     * entry's index.
     */
    final List<ImageButton> vocationButtons = new ArrayList<>();
    /**
     * -1 means no choice; each content build that creates buttons resets it to 0, so an
     * orientation change drops the previous choice.
     */
    int selectedIndex = -1;
    Label descriptionLabel;

    public VocationScreen(GameApp game,
                          GameClient gameClient,
                          LoginClient network) {
        this.game = game;
        this.gameClient = gameClient;
        this.network = network;
        this.batch = new SpriteBatch();
        this.stage = new Stage(UiHelper.createViewport());
        Gdx.input.setInputProcessor(stage);
        UiSkin.init();

        // Orientation and the vocation list must exist before buildContent, which picks a layout
        // by portrait and reads vocations.get(0); an empty list would throw there.
        updatePortrait();
        loadVocations();

        // Build background
        createBackground();
        // Build main content with stored references
        content = buildContent();
        container = new Container<>(content);
        container.setBackground(UiSkin.cardBackground);
        container.fill();
        container.pad(16f, 20f, 16f, 20f);
        stage.addActor(container);

        layout(true);
        Assets.playSound(1);
        // Catch physical Back keys for this screen
        stage.addListener(new VocationBackKeyListener(this, game));
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public void show() {
        // Input processing is global in libGDX, so the stage is bound again each time this screen
        // is shown.
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void dispose() {
        stage.dispose();
        batch.dispose();
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(UiSkin.colorBackground.r, UiSkin.colorBackground.g, UiSkin.colorBackground.b, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // The gradient is drawn with the stage camera across the whole world size, before
        // stage.draw, so it sits behind every actor.
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        batch.setColor(Color.WHITE);
        batch.draw(UiSkin.gradientTexture, 0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());

        batch.end();
        // act runs before draw so actions such as the slide and fade advance before this frame is
        // drawn.
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // The viewport is updated first because updatePortrait reads the new world size; true
        // centres the camera.
        stage.getViewport().update(width, height, true);
        boolean before = portrait;
        updatePortrait();
        // Only an orientation change rebuilds content; detaching the old table first, and the
        // rebuild also replaces vocationButtons and descriptionLabel and resets the selection to
        // entry 0.
        if (before != portrait) {
            container.setActor(null);
            content = buildContent();
            container.setActor(content);
            layout(false);
        }
        layout(false);
    }

    /**
     * Sizes and centres the card in world units. Portrait uses 95% by 90% of the world; landscape
     * takes at least 320 by 220 or the Settings scale share, then caps by 95% of the world and the
     * design size. Example: portrait 480 by 800 gives a 456 by 720 card at (12, 40); a landscape
     * world 300 wide gives a width of at most 285.
     */
    private void layout(boolean withIntro) {
        Viewport vp = stage.getViewport();
        final float w = vp.getWorldWidth();
        final float h = vp.getWorldHeight();

        float panelW;
        float panelH;
        if (portrait) {
            panelW = w * 0.95f;
            panelH = h * 0.9f;
        } else {
            final float scale = 0.95f;
            panelW = Math.max(w * Settings.scaleLow, 320f);
            panelW = Math.min(Math.min(panelW, w * scale), Settings.designWidth);
            panelH = Math.max(h * Settings.scaleHigh, 220f);
            panelH = Math.min(Math.min(panelH, h * scale), Settings.designHeight);
        }

        if (background != null) {
            background.setBounds(0, 0, w, h);
        }
        // The background is sized even when no card exists yet.
        if (container == null) return;

        // Ensure clipping is set
        container.setClip(true);
        container.setSize(panelW, panelH);
        final float targetX = (w - panelW) / 2f;
        final float finalY = (h - panelH) / 2f;

        // The intro starts with the card's left edge at the world's right edge and moves it to
        // centre in 0.3 seconds.
        if (withIntro && !introPlayed) {
            container.setPosition(w, finalY);
            container.addAction(Actions.moveTo(targetX, finalY, 0.3f, Interpolation.smooth));
            introPlayed = true;
        } else if (container.hasActions()) {
            // A running slide goes on: the intro is aimed at the new centre, and the exit sequence
            // still ends in its callback.
            for (Action action : container.getActions()) {
                if (action instanceof MoveToAction) ((MoveToAction) action).setPosition(targetX, finalY);
            }
        } else {
            // With no running action the card snaps straight to centre.
            container.setPosition(targetX, finalY);
        }
    }

    private void updatePortrait() {
        portrait = stage.getViewport().getWorldHeight() > stage.getViewport().getWorldWidth();
    }

    /**
     * Four fixed entries; their order is the button order, and an entry's index is what
     * selectedIndex holds.
     */
    private void loadVocations() {
        vocations.clear();
        vocations.add(new VocationEntry(1, 1, Assets.spriteRegion0, "id_warrior_description"));
        vocations.add(new VocationEntry(1, 2, Assets.spriteRegion1, "id_warrior_description"));
        vocations.add(new VocationEntry(2, 1, Assets.spriteRegion2, "id_wizard_description"));
        vocations.add(new VocationEntry(2, 2, Assets.spriteRegion3, "id_wizard_description"));
    }

    private Table buildContent() {
        return portrait ? buildLargeLayout() : buildSmallLayout();
    }

    /**
     * Landscape content: a 36-unit header, a vocation row at icon scale 3.2, a wrapped description
     * and a right-aligned OK button, with the body inside a vertical scroll pane.
     */
    private Table buildSmallLayout() {
        String language = game.getSettings().getLanguage();
        Table root = new Table();
        root.top().left();

        // Header
        Table header = createVocationRow(Assets.translate(language, "id_new_game_vocation"), false, language);
        root.add(header).growX().height(36f).row();

        // Body
        Table body = new Table();
        body.top().left().defaults().pad(8f).space(0f).growX();

        // Vocations row in a dynamic height pane
        float scale = 3.2f;
        ScrollPane vocationPane = createVocationPane(language, scale);
        // Row height is the scaled patch width plus 16; for example a 32-unit patch gives 32 * 3.2
        // + 16 = 118.4.
        float paneH = Assets.vocationIdlePatch.getTotalWidth() * scale + 16f; // images + simple padding
        body.add(vocationPane).growX().height(paneH).row();

        // Description panel
        String desc = Assets.translate(language, vocations.get(0).descriptionKey);
        descriptionLabel = new Label(desc, UiSkin.secondaryLabelStyle);
        descriptionLabel.setWrap(true);
        Table descBox = new Table();
        descBox.setBackground(UiSkin.panelBackground);
        descBox.add(descriptionLabel).growX().pad(10f).minHeight(72f);
        body.add(descBox).growX().row();

        ScrollPane scrollPane = new ScrollPane(body);
        configurePane(scrollPane);
        root.add(scrollPane).grow().row();

        // Footer
        TextButton okBtn = UiSkin.createAltTextButton(Assets.translate(language, "id_ok"));
        okBtn.addListener(new OkListener(this));
        Table footer = new Table();
        footer.defaults().growX();
        footer.add().expandX().height(36f);
        footer.add(okBtn).height(36f).width(160f).right();
        root.add(footer).growX().row();

        return root;
    }

    /**
     * Portrait content: the same sections at icon scale 4.8 with a taller header and footer,
     * larger fonts and an OK button that fills the footer's width.
     */
    private Table buildLargeLayout() {
        String language = game.getSettings().getLanguage();
        Table root = new Table();
        root.top().left();

        Table header = createVocationRow(Assets.translate(language, "id_new_game_vocation"), true, language);
        root.add(header).growX().height(80f).padBottom(12f).row();

        // Body
        Table body = new Table();
        body.top().left().defaults().pad(10f).space(10f).growX();

        // Vocations row
        float scale = 4.8f;
        ScrollPane vocationPane = createVocationPane(language, scale);
        float paneH = Assets.vocationIdlePatch.getTotalWidth() * scale + 20f;
        body.add(vocationPane).growX().height(paneH).row();

        // Description panel
        String desc = Assets.translate(language, vocations.get(0).descriptionKey);
        descriptionLabel = new Label(desc, UiSkin.secondaryLabelStyle);
        descriptionLabel.setWrap(true);
        descriptionLabel.setFontScale(1.3f);
        Table descBox = new Table();
        descBox.setBackground(UiSkin.panelBackground);
        descBox.add(descriptionLabel).growX().pad(15f).minHeight(100f);
        body.add(descBox).growX().row();

        ScrollPane scrollPane = new ScrollPane(body);
        configurePane(scrollPane);
        root.add(scrollPane).grow().row();

        // Footer
        TextButton okBtn = UiSkin.createAltTextButton(Assets.translate(language, "id_ok"));
        okBtn.getLabel().setFontScale(1.3f);
        okBtn.addListener(new OkButtonListener(this));
        Table footer = new Table();
        footer.defaults().growX().height(80f);
        footer.add(okBtn).pad(10f);
        root.add(footer).growX().padBottom(10f).row();

        return root;
    }

    /**
     * Builds one ImageButton per vocation in a horizontally scrolling row. Every button shares the
     * idle and active patch drawables but has its own style, so marking one selected by pointing
     * its up and down at the active patch changes only that button.
     */
    private ScrollPane createVocationPane(String language, float scale) {
        // Clear previous references
        vocationButtons.clear();
        float imageSize = Assets.vocationIdlePatch.getTotalWidth() * scale;
        // Cells are square at imageSize with 10% padding around them and around each icon; a
        // 100-unit icon gets 10 units on each side.
        float pad = imageSize * 0.1f;

        NinePatchDrawable upDrawable = new NinePatchDrawable(Assets.vocationIdlePatch);
        NinePatchDrawable downDrawable = new NinePatchDrawable(Assets.vocationActivePatch);
        Table vocationsTable = new Table();
        vocationsTable.defaults()
                .size(imageSize)
                .pad(pad);
        for (int i = 0; i < vocations.size(); i++) {
            VocationEntry vocation = vocations.get(i);
            ImageButton.ImageButtonStyle buttonStyle = new ImageButton.ImageButtonStyle();
            buttonStyle.up = upDrawable;
            // Down also uses the idle patch, so pressing shows no change; selection is shown
            // through the style's up and down.
            buttonStyle.down = upDrawable;
            buttonStyle.imageUp = new TextureRegionDrawable(vocation.icon);
            buttonStyle.imageDown = buttonStyle.imageUp;

            ImageButton button = new ImageButton(buttonStyle);
            button.getImage().setScaling(Scaling.fit);
            button.getImageCell().pad(pad);
            vocationButtons.add(button);

            button.addListener(new SelectionStyleListener(this, upDrawable, downDrawable, i, language, vocation));
            vocationsTable.add(button);
        }
        if (!vocationButtons.isEmpty()) {
            vocationButtons.get(0).getStyle().up = downDrawable;
            vocationButtons.get(0).getStyle().down = downDrawable;
            this.selectedIndex = 0;
        }

        // The empty expanding cells on both sides centre the row when it is narrower than the
        // pane.
        Table wrapper = new Table();
        wrapper.add().expandX();
        wrapper.add(vocationsTable);
        wrapper.add().expandX();

        ScrollPane pane = new ScrollPane(wrapper);
        pane.setFadeScrollBars(false);
        pane.setScrollingDisabled(false, true);
        pane.setOverscroll(false, false);
        pane.setFlickScroll(true);
        pane.setTouchable(Touchable.enabled);
        return pane;
    }

    /**
     * Header row: a back button, a centred title and an empty cell the size of the button so the
     * title stays centred between them. isLarge enlarges the button to 56 and the title font to
     * 1.4.
     */
    private Table createVocationRow(String title, boolean isLarge, String language) {
        Table row = new Table();
        row.setBackground(UiSkin.headerBackground);
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = UiSkin.buttonUp;
        style.down = UiSkin.buttonDown;
        style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
        style.imageDown = style.imageUp;
        ImageButton btnBack = new ImageButton(style);

        if (isLarge) btnBack.getImageCell().expand().fill();

        btnBack.addListener(new VocationBackButtonListener(this));
        Label lbl = new Label(title, UiSkin.accentLabelStyle);
        lbl.setAlignment(Align.center);
        if (isLarge) lbl.setFontScale(1.4f);
        float buttonSize = isLarge ? 56f : 36f;
        row.add(btnBack).size(buttonSize).left().padLeft(-4f);
        row.add(lbl).expandX().fillX().center();
        row.add().size(buttonSize).right(); // Spacer to balance the layout
        return row;
    }

    private void configurePane(ScrollPane pane) {
        pane.setFadeScrollBars(false);
        pane.setScrollingDisabled(true, false); // Vertical only for this layout
        pane.setOverscroll(false, false);
        pane.setFlickScroll(true);
        pane.setSmoothScrolling(true);
        pane.setTouchable(Touchable.enabled);
    }

    private void createBackground() {
        // The dim layer fades from alpha 0 to 0.6 over 0.15 seconds, ignores touches so they reach
        // the card, and is moved behind all other actors.
        background = new Image(UiSkin.dimDrawable);
        background.setBounds(0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        background.setTouchable(Touchable.disabled);
        background.getColor().a = 0f;
        background.addAction(Actions.alpha(0.6f, 0.15f));
        // Place background behind content
        stage.addActor(background);
        background.toBack();
    }

    // Start game with selected vocation
    void startGame() {
        // Shows a translated popup instead of starting when no valid entry is selected.
        if (selectedIndex < 0 || selectedIndex >= vocations.size()) {
            String language = game.getSettings().getLanguage();
            PopupMessage.showPopup(stage, Assets.translate(language, "id_select_vocation_first"));
            return;
        }

        VocationEntry selected = vocations.get(selectedIndex);
        Assets.playSound(3);

        // Apply to session
        Settings settings = game.getSettings();
        // The choice is written to Settings on this thread before the network thread starts; the
        // screen switch later reads class id and gender back from Settings.
        settings.setCreationMode(true);
        settings.setClassId(selected.classId);
        settings.setGender(selected.gender);

        // Connecting, login and the game-connect request run on a new thread so they do not block
        // rendering; on success the screen switch is posted with postRunnable so it runs on the
        // render thread.
        new Thread(() -> {
            try {
                network.connect(settings.getHostAddress(), settings.getPrimaryPort(), 5000);
                network.sendLogin(settings.getProtocolVersion(), settings.getLanguage(), settings.getClientName(), settings.getDebugFlag());
                network.requestGameConnect(settings.getGameWorld());
            } catch (IOException ex) {
                // Only IOException is caught here: it is reported to onConnectionFailed and this
                // screen stays.
                network.onConnectionFailed();
                return;
            }

            // Continue to new game screen
            Gdx.app.postRunnable(() -> 
                game.setScreen(new NewGameScreen(
                    game,
                    settings.getClassId(),
                    settings.getGender(),
                    gameClient,
                    network))
            );
        }).start();
    }

    /**
     * Without a card the callback runs at once. Otherwise the background fades to 0 over 0.2
     * seconds, sound 2 plays, and the card slides to the world's right edge in 0.3 seconds before
     * the callback runs.
     */
    void transitionOut(Runnable r) {
        if (container == null) {
            if (r != null) r.run();
            return;
        }
        if (background != null) {
            background.addAction(Actions.alpha(0f, 0.2f));
        }
        Assets.playSound(2);
        container.addAction(Actions.sequence(
                Actions.moveTo(stage.getViewport().getWorldWidth(), container.getY(), 0.3f, Interpolation.smooth),
                Actions.run(r)
        ));
    }
}
