/*
 * Shows a dimmed, slide-in panel of proposed names over a gradient background. Picking a name
 * passes it to the target screen, and the back keys or the header button leave without choosing.
 * The constructor builds the backdrop and a panel for the current orientation, then slides the
 * panel in from the right. Resize rebuilds the panel when the orientation flips. Listeners call
 * transitionOut, which slides the panel off to the right, fades the backdrop and only then runs
 * the screen switch they pass in.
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
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.List;

/**
 * Screen listing proposed names during character creation.
 * <p>Choosing a name passes it to the target screen and returns there.
 * The back button in the header returns without a choice.
 */
public class NameProposalScreen extends ScreenAdapter implements StageProvider {
    /**
     * Package-visible so the proposal and back listeners can switch screens. When target is null,
     * every exit falls back to a new main menu.
     */
    final GameApp game;
    final NewGameScreen target;
    /**
     * Walked again on every panel build, so a rebuild after rotation shows the same names in the
     * same order.
     */
    private final List<String> proposals;

    private final Stage stage;
    private final SpriteBatch batch;
    private Actor backdrop;

    private Container<Table> panelContainer;
    private Table proposalTable;
    /**
     * Makes sure the entry slide plays only once; every later layout places the panel directly.
     */
    private boolean slideStarted = false;
    private boolean portrait = false;

    public NameProposalScreen(GameApp game, NewGameScreen target, List<String> proposals) {
        this.game = game;
        this.target = target;
        this.proposals = proposals;

        batch = new SpriteBatch();
        stage = new Stage(UiHelper.createViewport());
        // Runs before any UiSkin drawable or style is read by the backdrop and panel builders
        // below.
        UiSkin.init();
        // The orientation must be known before buildPanel picks the portrait or landscape layout.
        updateOrientation();

        addBackdrop();
        proposalTable = buildPanel();
        panelContainer = new Container<>(proposalTable);
        panelContainer.setBackground(UiSkin.cardBackground);
        panelContainer.fill();
        stage.addActor(panelContainer);
        // True starts the entry slide; the panel's size and end position come from the current
        // world size.
        layoutPanel(true);

        Assets.playSound(1);

        // Key events reach this listener only after show() makes the stage the input processor.
        stage.addListener(new NameProposalBackKeyListener(this, game, target));
    }

    /**
     * Builds a row of three cells: the back button, the title and an empty cell of the same size,
     * which keeps the title centred. When large is set, the button is 56 instead of 36 and the
     * title is scaled by 1.4.
     */
    private Table buildHeaderRow(String label, boolean large) {
        Table row = new Table();
        row.setBackground(UiSkin.headerBackground);
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = UiSkin.buttonUp;
        style.down = UiSkin.buttonDown;
        style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
        // Both states use the same icon, so a press changes only the button background.
        style.imageDown = style.imageUp;
        ImageButton back = new ImageButton(style);
        if (large) back.getImageCell().expand().fill();
        back.addListener(new NameProposalBackButtonListener(this));
        Label title = new Label(label, UiSkin.accentLabelStyle);
        title.setAlignment(Align.center);
        if (large) title.setFontScale(1.4f);
        float backSize = large ? 56f : 36f;
        // The negative pad pulls the back button 4 units past the row's left edge.
        row.add(back).size(backSize).left().padLeft(-4f);
        row.add(title).expandX().fillX().center();
        row.add().size(backSize).right();
        return row;
    }

    private void updateOrientation() {
        Viewport vp = stage.getViewport();
        // A square world counts as landscape, since height must strictly exceed width.
        portrait = vp.getWorldHeight() > vp.getWorldWidth();
    }

    /**
     * Portrait takes 95% by 90% of the world. Landscape clamps each side between a floor and 95%
     * of the world, and the cap wins because min runs last. For example, if worldWidth times
     * scaleLow is 300 on an 800-wide world, the floor raises it to 360 and the cap of 760 keeps
     * 360. On a 300-wide world the width is capped at 285.
     */
    private void layoutPanel(boolean animateEntry) {
        Viewport vp = stage.getViewport();
        float worldWidth = vp.getWorldWidth();
        float worldHeight = vp.getWorldHeight();
        float w, h;
        if (portrait) {
            w = worldWidth * 0.95f;
            h = worldHeight * 0.9f;
        } else {
            w = Math.min(Math.max(worldWidth * Settings.scaleLow, 360f), worldWidth * 0.95f);
            h = Math.min(Math.max(worldHeight * Settings.scaleHigh, 260f), worldHeight * 0.95f);
        }
        // The backdrop is resized on every layout so it keeps covering the whole world after a
        // resize.
        if (backdrop != null) backdrop.setBounds(0, 0, worldWidth, worldHeight);
        Container<Table> container = panelContainer;
        if (container == null) return;
        // Cancels a running entry slide; otherwise it would keep moving the panel away from the
        // position set below.
        container.clearActions();
        container.setSize(w, h);
        float targetX = (worldWidth - w) / 2f;
        float targetY = (worldHeight - h) / 2f;
        if (animateEntry && !slideStarted) {
            // Starts just past the right edge at x = worldWidth, then eases to the centre over 0.3
            // seconds.
            container.setPosition(worldWidth, targetY);
            container.addAction(Actions.moveTo(targetX, targetY, 0.3f, Interpolation.smooth));
            slideStarted = true;
        } else {
            container.setPosition(targetX, targetY);
        }
    }

    private Table buildPanel() {
        return portrait ? buildPortraitPanel() : buildLandscapePanel();
    }

    /**
     * Compact layout with a 36-high header, 44-high buttons, 3 units of spacing and 8 units of
     * padding around the scroll pane.
     */
    private Table buildLandscapePanel() {
        String lang = game.getSettings().getLanguage();
        Table content = new Table();
        content.top().left();

        content.add(buildHeaderRow(Assets.translate(lang, "id_random_name_proposals"), false)).growX().height(36f).row();

        Table propList = new Table();
        propList.top().defaults().growX().space(3f);
        for (String name : proposals) {
            TextButton proposalBtn = UiSkin.createTextButton(name);
            proposalBtn.getLabel().setAlignment(Align.center);
            proposalBtn.addListener(new LandscapeProposalListener(this, name));
            propList.add(proposalBtn).height(44f).row();
        }
        ScrollPane scroll = new ScrollPane(propList);
        scroll.setFadeScrollBars(false);
        scroll.setScrollingDisabled(true, false);  // vertical scrolling only
        scroll.setOverscroll(false, false);
        // Overscroll is off and flick scrolling is on, so a touch drag scrolls the list and stops
        // at its ends.
        scroll.setFlickScroll(true);
        scroll.setTouchable(Touchable.enabled);
        Table scrollContainer = new Table();
        scrollContainer.defaults().pad(8f).growX();
        scrollContainer.add(scroll).expand().fill().row();
        content.add(scrollContainer).grow().row();

        return content;
    }

    /**
     * Touch-sized layout with an 80-high header, 80-high buttons with text at 1.3 scale, 4 units
     * of spacing and 10 units of padding.
     */
    private Table buildPortraitPanel() {
        String lang = game.getSettings().getLanguage();
        Table content = new Table();
        content.top().left();

        content.add(buildHeaderRow(Assets.translate(lang, "id_random_name_proposals"), true)).growX().height(80f).padBottom(10f).row();

        Table propList = new Table();
        propList.top().defaults().growX().space(4f);
        for (String name : proposals) {
            TextButton proposalBtn = UiSkin.createTextButton(name);
            proposalBtn.getLabel().setAlignment(Align.center);
            proposalBtn.getLabel().setFontScale(1.3f);
            proposalBtn.addListener(new PortraitProposalListener(this, name));
            propList.add(proposalBtn).height(80f).row();
        }
        ScrollPane scroll = new ScrollPane(propList);
        scroll.setFadeScrollBars(false);
        scroll.setScrollingDisabled(true, false);  // vertical scrolling only
        scroll.setOverscroll(false, false);
        scroll.setFlickScroll(true);
        scroll.setTouchable(Touchable.enabled);
        Table scrollContainer = new Table();
        scrollContainer.defaults().pad(10f).growX();
        scrollContainer.add(scroll).expand().fill().row();
        content.add(scrollContainer).grow().row();

        return content;
    }

    private void addBackdrop() {
        // The dim image is not a hit target and starts fully transparent, then fades to 0.6 alpha
        // over 0.15 seconds.
        backdrop = new Image(UiSkin.dimDrawable);
        backdrop.setBounds(0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        backdrop.setTouchable(Touchable.disabled);
        backdrop.getColor().a = 0f;
        backdrop.addAction(Actions.alpha(0.6f, 0.15f));
        stage.addActor(backdrop);
        // Sent to the back so it draws beneath the panel, which was added to the stage later.
        backdrop.toBack();
    }

    /**
     * With no panel, next runs at once. Otherwise the backdrop fades out over 0.2 seconds while
     * the panel slides to x = worldWidth at its current y. Next runs from stage.act only after
     * that 0.3-second slide ends.
     */
    void transitionOut(Runnable next) {
        Container<Table> container = panelContainer;
        if (container == null) {
            if (next != null) next.run();
            return;
        }
        if (backdrop != null) backdrop.addAction(Actions.alpha(0f, 0.2f));
        Assets.playSound(2);
        float worldWidth = stage.getViewport().getWorldWidth();
        container.addAction(Actions.sequence(
                Actions.moveTo(worldWidth, container.getY(), 0.3f, Interpolation.smooth),
                Actions.run(next)
        ));
    }

    @Override
    public Stage getStage() { return stage; }

    @Override
    public void dispose() {
        // The stage and batch were both created by this screen, so it disposes both of them.
        stage.dispose();
        batch.dispose();
    }

    @Override
    public void render(float delta) {
        // Each frame clears the screen, draws the gradient across the whole world, then advances
        // and draws the stage on top.
        Gdx.gl.glClearColor(UiSkin.colorBackground.r, UiSkin.colorBackground.g, UiSkin.colorBackground.b, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Uses the stage camera so the gradient lines up with the viewport's world coordinates.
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
        // The viewport must be updated before the orientation check, since that check reads the
        // new world size.
        stage.getViewport().update(width, height, true);

        // Rebuild panel if orientation changed (font scale differs)
        boolean wasPortrait = portrait;
        updateOrientation();
        // Detaching the old table before the new one is attached leaves the container holding
        // exactly one panel.
        if (wasPortrait != portrait) {
            panelContainer.setActor(null);
            proposalTable = buildPanel();
            panelContainer.setActor(proposalTable);
            layoutPanel(false);
        }

        layoutPanel(false);
    }

    @Override
    public void show() {
        // Gives the stage all input, so both the buttons and the back-key listener get events.
        Gdx.input.setInputProcessor(stage);
    }
}
