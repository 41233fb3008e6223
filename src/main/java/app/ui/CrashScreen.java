/*
 * Fallback screen that shows a crash report in a scrollable, read-only card with Copy and Close
 * buttons. The constructor stores the report and substitutes a placeholder for null. show builds
 * the stage, batch and scene2d layout and routes input to the stage. render and resize use stage
 * and batch, so they rely on show having run first, and dispose releases both. The report field is
 * package-visible so the copy and key listeners can read it.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

public final class CrashScreen extends ScreenAdapter {
    private final GameApp game;
    private Stage stage;
    private SpriteBatch batch;
    final String details;

    public CrashScreen(final GameApp game, final String details) {
        this.game = game;
        this.details = details == null ? "(no crash details)" : details;
    }

    @Override
    public void dispose() {
        // Each resource is released in its own guard, so a failure disposing the stage still lets
        // the batch be disposed. The null checks cover dispose before show.
        try {
            if (stage != null) stage.dispose();
        } catch (Throwable ignored) {
        }
        try {
            if (batch != null) batch.dispose();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(UiSkin.colorBackground.r, UiSkin.colorBackground.g, UiSkin.colorBackground.b, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The gradient uses the stage camera's projection so it spans the stage's world area, and
        // it is drawn before stage.draw so it stays behind the actors.
        if (UiSkin.gradientTexture != null) {
            batch.setProjectionMatrix(stage.getCamera().combined);
            batch.begin();
            batch.setColor(Color.WHITE);
            batch.draw(UiSkin.gradientTexture, 0, 0, stage.getWidth(), stage.getHeight());
            batch.end();
        }
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Passing true recentres the camera, and the world keeps the size set in show.
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void show() {
        int width = game.getSettings().getWindowWidth();
        int height = game.getSettings().getWindowHeight();
        // World size comes from the saved window settings rather than the current backbuffer.
        // Scaling.none maps one world unit to one screen pixel.
        stage = new Stage(new ScalingViewport(Scaling.none, width, height));
        batch = new SpriteBatch();
        Gdx.input.setInputProcessor(stage);
        UiSkin.init();

        // Outer table fills the stage.
        Table root = new Table();
        root.setFillParent(true);
        root.pad(24);
        stage.addActor(root);

        // Card content table on the card background.
        Table card = new Table();
        card.setBackground(UiSkin.cardBackground);
        card.pad(20);

        Label title = new Label("An unexpected error occurred", UiSkin.lightLabelStyle);
        title.setAlignment(Align.left);

        Label subtitle = new Label("Copy the details below and send them to support.", UiSkin.mutedLabelStyle);
        subtitle.setAlignment(Align.left);

        Label detailsLabel = new Label(details, UiSkin.secondaryLabelStyle);
        detailsLabel.setWrap(true);
        detailsLabel.setAlignment(Align.topLeft);
        Table detailsHost = new Table();
        detailsHost.setBackground(UiSkin.panelBackground);
        detailsHost.pad(12);
        detailsHost.add(detailsLabel).grow();

        ScrollPane scroll = new ScrollPane(detailsHost);
        scroll.setFadeScrollBars(false);
        // Horizontal scrolling is off, so the wrapped label breaks lines at the pane width and
        // only vertical scrolling remains.
        scroll.setScrollingDisabled(true, false);

        TextButton copyButton = UiSkin.createTextButton("Copy");
        TextButton closeButton = UiSkin.createAltTextButton("Close");
        copyButton.addListener(new CopyListener(this));
        closeButton.addListener(new ExitListener(this));

        Table divider = new Table();
        // The two hairlines expand equally, so the 9x9 marker sits centred between them.
        divider.add(new Image(UiSkin.hoverDrawable)).expandX().fillX().height(1f).padRight(10);
        divider.add(new Image(UiSkin.selectionDrawable)).size(9f, 9f);
        divider.add(new Image(UiSkin.hoverDrawable)).expandX().fillX().height(1f).padLeft(10);

        Table actions = new Table();
        actions.add(copyButton).height(38).width(140).padRight(12);
        actions.add(closeButton).height(38).width(140);

        // Clamped to leave room for margins and the header. For a 1280x720 stage the pane is
        // min(920, 1200) = 920 wide and min(560, 500) = 500 high.
        float scrollWidth = Math.min(920, this.stage.getWidth() - 80);
        float scrollHeight = Math.min(560, this.stage.getHeight() - 220);

        card.add(title).growX().left().row();
        card.add(subtitle).growX().left().padTop(4).row();
        card.add(divider).growX().padTop(10).padBottom(10).row();
        card.add(scroll).width(scrollWidth).height(scrollHeight).growX().row();
        card.add(actions).padTop(12).left();

        // Center the card on top of everything.
        root.add(card).center();

        // Keyboard shortcuts: Ctrl+C copies, Escape exits.
        stage.addListener(new CrashKeyListener(this));
    }
}
