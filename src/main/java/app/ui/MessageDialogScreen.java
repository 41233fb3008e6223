/*
 * Shows a modal message card over a dimmed backdrop, with a title, a vertically scrolling message,
 * and OK and Cancel buttons that appear only when their callbacks are given. The constructor takes
 * over input, builds the layout for the current orientation inside a card container, and slides
 * the card in from the right. resize rebuilds the content when the world switches between portrait
 * and landscape, then re-centres the card. A button listener calls dismiss, which fades the
 * backdrop, slides the card out to the right and only then runs the callback.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * Modal dialog screen with a title, a message and optional OK/Cancel buttons.
 */
public class MessageDialogScreen extends ScreenAdapter {
    private final GameApp game;
    private final String title;
    private final String message;
    /**
     * Package-private so the button listeners can hand the matching callback to dismiss.
     */
    final Runnable onOk;
    final Runnable onCancel;
    /**
     * The Cancel button appears only when this is true and onCancel is non-null.
     */
    private final boolean showCancel;

    private final SpriteBatch batch;
    private final Stage stage;

    private Container<Table> container;
    private Actor background;
    private Table content;

    /**
     * False until the first layoutDialog call, which slides the card in; later calls place it
     * directly.
     */
    private boolean introShown = false;
    private boolean portrait;
    /**
     * Set by the first accepted dismiss, so repeated clicks cannot start a second exit animation
     * or run a callback twice.
     */
    private boolean closing;

    public MessageDialogScreen(GameApp game, String title, String message, Runnable onOk, Runnable onCancel, boolean showCancel) {
        this.game = game;
        this.title = title;
        this.message = message;
        this.onOk = onOk;
        this.onCancel = onCancel;
        this.showCancel = showCancel;
        this.batch = new SpriteBatch();
        this.stage = new Stage(UiHelper.createViewport());
        FocusClearer.attach(this.stage);
        // The dialog's stage becomes the sole input processor, so the previous processor stops
        // receiving input.
        Gdx.input.setInputProcessor(this.stage);
        UiSkin.init();
        // Orientation must be known before buildLayout runs, and it is read from the stage's
        // viewport, so the stage must already exist.
        updateOrientation();
        // The backdrop is added before the container, so the card draws above it.
        buildBackdrop();
        this.content = buildLayout();
        this.container = new Container<>(content);
        this.container.setBackground(UiSkin.cardBackground);
        this.container.fill();
        this.stage.addActor(container);
        // layoutDialog runs after both container and content are set, because it returns early
        // without them.
        layoutDialog();
        Assets.playSound(1);
    }

    private void updateOrientation() {
        Viewport vp = stage.getViewport();
        // A square world counts as landscape.
        this.portrait = vp.getWorldHeight() > vp.getWorldWidth();
    }

    private Table buildLayout() {
        return portrait ? buildPortraitLayout() : buildLandscapeLayout();
    }

    private Table buildLandscapeLayout() {
        final Table root = new Table();
        root.top().left().pad(8);
        final Table header = new Table();
        header.setBackground(UiSkin.headerBackground);
        header.pad(6, 12, 6, 12);
        final Label titleLabel = new Label(title != null ? title : "", UiSkin.accentLabelStyle);
        titleLabel.setAlignment(Align.center);
        header.add(titleLabel).expandX().center();
        root.add(header).growX().row();
        root.add(buildDivider()).growX().height(12).padTop(6).padBottom(6).row();
        final Table messageBody = new Table();
        messageBody.setBackground(UiSkin.panelBackground);
        messageBody.pad(12, 16, 12, 16);
        final Label body = new Label(message != null ? message : "", UiSkin.secondaryLabelStyle);
        body.setWrap(true);
        body.setAlignment(Align.center);
        messageBody.add(body).growX().center();
        final ScrollPane messageScroll = new ScrollPane(messageBody);
        messageScroll.setFadeScrollBars(false);
        messageScroll.setScrollingDisabled(true, false);
        root.add(messageScroll).expand().fill().row();
        root.add(buildDivider()).growX().height(12).padTop(6).padBottom(6).row();
        // The button row is built only if at least one button will be shown.
        if (onOk != null || (showCancel && onCancel != null)) {
            final Table buttonRow = new Table();
            buttonRow.defaults().pad(4);
            if (showCancel && onCancel != null) {
                final String cancelText = Assets.translate(game.getSettings().getLanguage(), "id_cancel");
                // A missing or empty translation falls back to the English label.
                final TextButton btnCancel = UiSkin.createTextButton(cancelText == null || cancelText.isEmpty() ? "Cancel" : cancelText);
                btnCancel.addListener(new DialogCancelListener(this));
                buttonRow.add(btnCancel).height(36).minWidth(120);
            }
            // The expanding empty cell pushes Cancel to the left edge and OK to the right.
            buttonRow.add().expandX();
            if (onOk != null) {
                final String okText = Assets.translate(game.getSettings().getLanguage(), "id_ok");
                final TextButton btnOk = UiSkin.createAltTextButton(okText == null || okText.isEmpty() ? "OK" : okText);
                btnOk.addListener(new DialogOkListener(this));
                buttonRow.add(btnOk).height(36).minWidth(120);
            }
            root.add(buttonRow).growX().row();
        }
        return root;
    }

    private Table buildPortraitLayout() {
        final Table root = new Table();
        root.top().left().pad(10);
        final Table header = new Table();
        header.setBackground(UiSkin.headerBackground);
        header.pad(10, 16, 10, 16);
        final Label titleLabel = new Label(title != null ? title : "", UiSkin.accentLabelStyle);
        titleLabel.setAlignment(Align.center);
        titleLabel.setFontScale(1.4f);
        header.add(titleLabel).expandX().center();
        root.add(header).growX().row();
        root.add(buildDivider()).growX().height(12).padTop(8).padBottom(8).row();
        final Table messageBody = new Table();
        messageBody.setBackground(UiSkin.panelBackground);
        messageBody.pad(16, 20, 16, 20);
        final Label body = new Label(message != null ? message : "", UiSkin.secondaryLabelStyle);
        body.setWrap(true);
        body.setAlignment(Align.center);
        body.setFontScale(1.3f);
        messageBody.add(body).growX().center();
        final ScrollPane messageScroll = new ScrollPane(messageBody);
        messageScroll.setFadeScrollBars(false);
        messageScroll.setScrollingDisabled(true, false);
        // minHeight keeps the message area at least 120 units tall even when the message is short.
        root.add(messageScroll).expand().fill().minHeight(120).row();
        root.add(buildDivider()).growX().height(12).padTop(8).padBottom(8).row();
        if (onOk != null || (showCancel && onCancel != null)) {
            final Table buttonRow = new Table();
            // In portrait, the buttons share the row at equal widths and are 70 units tall.
            buttonRow.defaults().pad(6).growX().uniformX();
            if (showCancel && onCancel != null) {
                final String cancelText = Assets.translate(game.getSettings().getLanguage(), "id_cancel");
                final TextButton btnCancel = UiSkin.createTextButton(cancelText == null || cancelText.isEmpty() ? "Cancel" : cancelText);
                btnCancel.getLabel().setFontScale(1.3f);
                btnCancel.addListener(new DialogPortraitCancelListener(this));
                buttonRow.add(btnCancel).height(70);
            }
            if (onOk != null) {
                final String okText = Assets.translate(game.getSettings().getLanguage(), "id_ok");
                final TextButton btnOk = UiSkin.createAltTextButton(okText == null || okText.isEmpty() ? "OK" : okText);
                btnOk.getLabel().setFontScale(1.3f);
                btnOk.addListener(new DialogPortraitOkListener(this));
                buttonRow.add(btnOk).height(70);
            }
            root.add(buttonRow).growX().row();
        }
        return root;
    }

    private Table buildDivider() {
        final Table wrapper = new Table();
        // The divider is a one-pixel line, a 9x9 mark, and a second line, with both lines
        // stretching to fill the width.
        wrapper.add(new Image(UiSkin.hoverDrawable)).expandX().fillX().height(1).padRight(10);
        final Image mark = new Image(UiSkin.selectionDrawable);
        wrapper.add(mark).size(9, 9);
        wrapper.add(new Image(UiSkin.hoverDrawable)).expandX().fillX().height(1).padLeft(10);
        return wrapper;
    }

    private void buildBackdrop() {
        background = new Image(UiSkin.dimDrawable);
        final Viewport vp = stage.getViewport();
        background.setBounds(0, 0, vp.getWorldWidth(), vp.getWorldHeight());
        // The backdrop ignores touches, so stage hit tests pass through it.
        background.setTouchable(Touchable.disabled);
        background.getColor().a = 0f;
        // It starts fully transparent and fades to 60% opacity over 0.15 seconds.
        background.addAction(Actions.alpha(0.6f, 0.15f));
        stage.addActor(background);
        background.toBack();
    }

    private void layoutDialog() {
        // Guards calls made before the constructor has created the container and content.
        if (container == null || content == null) {
            return;
        }
        final Viewport vp = stage.getViewport();
        final float vw = vp.getWorldWidth();
        final float vh = vp.getWorldHeight();

        if (background != null) {
            // The backdrop is resized on every layout, so it keeps covering the world after a
            // resize.
            background.setBounds(0, 0, vw, vh);
        }
        float w;
        float h;
        // Height is the preferred height plus 30, capped at 85% of the world so that a long message
        // scrolls. Portrait: width is 90% of the world. Example: a 480x800 world with preferred
        // height 500 gives 432x530.
        if (portrait) {
            w = vw * 0.9f;
            content.pack();
            h = Math.min(content.getPrefHeight() + 30, vh * 0.85f);
        } else {
            content.pack();
            // Landscape width is twice the preferred width, capped at 60% of the world: an 800x480
            // world with preferred width 300 gives min(600, 480) = 480.
            w = Math.min(content.getPrefWidth() * 2f, vw * 0.6f);
            h = Math.min(content.getPrefHeight() + 30, vh * 0.85f);
        }
        container.setSize(w, h);

        final float targetX = (vw - w) / 2f;
        final float targetY = (vh - h) / 2f;

        if (!introShown) {
            // The card starts just past the right edge of the world and slides to the centre over
            // 0.3 seconds; clearActions drops any earlier move.
            container.setPosition(vw, targetY);
            container.clearActions();
            container.addAction(Actions.moveTo(targetX, targetY, 0.3f, Interpolation.smooth));
            introShown = true;
        } else {
            container.setPosition(targetX, targetY);
        }
    }

    void dismiss(Runnable onFinished) {
        // A null callback is rejected outright, so the card stays on screen and closing stays
        // false.
        if (closing || onFinished == null) {
            return;
        }
        closing = true;
        if (background != null) {
            background.addAction(Actions.alpha(0f, 0.2f));
        }
        Assets.playSound(2);
        // The callback runs only after the 0.3-second slide to the right edge completes; y is kept
        // unchanged.
        container.addAction(Actions.sequence(
                Actions.moveTo(stage.getViewport().getWorldWidth(), container.getY(), 0.3f, Interpolation.smooth),
                Actions.run(onFinished)
        ));
    }

    @Override
    public void dispose() {
        // The screen owns both the stage and the batch, so both are disposed here.
        stage.dispose();
        batch.dispose();
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(UiSkin.colorBackground.r, UiSkin.colorBackground.g, UiSkin.colorBackground.b, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The gradient is drawn in stage world units with the stage camera, filling the world
        // behind the stage's actors, which are drawn afterwards.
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
        // Passing true centres the camera on the new world size.
        stage.getViewport().update(width, height, true);
        final boolean wasPortrait = portrait;
        updateOrientation();
        // Only a change of orientation rebuilds the content, because the two layouts differ in
        // padding, font scale and button sizing. layoutDialog then resizes the card and, since the
        // intro has already run, re-centres it without animation.
        if (wasPortrait != portrait) {
            container.setActor(null);
            content = buildLayout();
            container.setActor(content);
        }
        layoutDialog();
    }
}
