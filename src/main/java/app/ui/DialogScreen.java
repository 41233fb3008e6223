/*
 * Shows a menu panel that slides in from the right over a full-screen gradient and slides out
 * again before a chosen action runs. The constructor sorts every action into a back item, slider
 * rows or footer buttons, builds a scene2d table inside a card container and centres it on the
 * stage. The table holds a header, an optional subtitle, a scrolling list and a footer. The
 * listener classes call back into close, and the closing flag lets it take effect once. Sizes and
 * font scales follow the portrait flag, so updateOrientation must run before buildContent, and
 * resize rebuilds the table when orientation flips.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;
import java.util.List;

public class DialogScreen extends ScreenAdapter {

    /**
     * True when the world is taller than it is wide; set by updateOrientation and read by every
     * size choice in buildContent, createSliderRow and layoutPanel.
     */
    private boolean portrait = false;

    private final GameApp host;
    private final String title;
    private final String subtitle;
    /**
     * Rows of the scrolling list; kept apart from allItems, which only feeds the back, slider and
     * footer lists.
     */
    private final List<MenuAction> items;
    /**
     * Align constant used for toggle labels and list button text.
     */
    private final int alignment;

    private final SpriteBatch batch;
    private final Stage stage;

    private Table content;
    private Container<Table> panel;

    /**
     * Package-visible so BackListener can run its action after the slide-out; null means the
     * header gets no back button.
     */
    MenuAction backItem = null;
    private final List<MenuAction> sliderItems = new ArrayList<>();
    private final List<MenuAction> buttonItems = new ArrayList<>();

    /**
     * Set by the first close call and never cleared, so later taps during or after the slide-out
     * queue no second animation or action.
     */
    private boolean closing;
    /**
     * Makes the slide-in happen only on the first animated layout.
     */
    private boolean shown = false;

    /**
     * Sorts allItems three ways. A label equal to the localized "id_back" (ignoring case) becomes
     * backItem, and a later match replaces an earlier one. A SliderItem becomes a slider row, and
     * anything else becomes a footer button. items is shown in the list on its own.
     */
    public DialogScreen(GameApp host, String title, String subtitle, List<MenuAction> items, List<MenuAction> allItems, int alignment) {
        this.host = host;
        this.title = title;
        this.subtitle = subtitle;
        this.items = items;
        this.alignment = alignment;

        batch = new SpriteBatch();
        stage = new Stage(UiHelper.createViewport());
        // The stage takes all input from here on, so the dialog's buttons and sliders receive
        // touches.
        Gdx.input.setInputProcessor(stage);

        UiSkin.init();

        // The back check comes first, so an item whose label matches the translated back text
        // becomes backItem even if it is a SliderItem.
        for (MenuAction item : allItems) {
            String language = host.getSettings().getLanguage();
            if (item.getLabel().equalsIgnoreCase(Assets.translate(language, "id_back"))) {
                backItem = item;
            } else if (item instanceof SliderItem) {
                sliderItems.add(item);
            } else {
                buttonItems.add(item);
            }
        }

        // Must precede buildContent and layoutPanel, which both read portrait.
        updateOrientation();

        content = buildContent();
        content.pack();

        panel = new Container<>(content);
        panel.setBackground(UiSkin.cardBackground);
        // fill stretches the content table to the size layoutPanel gives the container.
        panel.fill();
        stage.addActor(panel);

        // First layout with animate set, which starts the panel off the right edge.
        layoutPanel(true);
        Assets.playSound(1);
    }

    private Table createSliderRow(SliderItem item, float fontScale) {
        Table row = new Table();
        row.setBackground(UiSkin.creamButtonUp);
        row.pad(8f, 14f, 8f, 14f);

        Label nameLabel = new Label(item.getName(), UiSkin.secondaryLabelStyle);
        nameLabel.setFontScale(fontScale);
        row.add(nameLabel).expandX().fillX().left().padRight(10f);

        Slider.SliderStyle sliderStyle = new Slider.SliderStyle();
        sliderStyle.background = UiSkin.progressBackground;
        sliderStyle.knob = UiSkin.progressKnob;
        // These minimum sizes are set on the shared UiSkin.progressKnob drawable itself, not a
        // copy, so they apply to every slider using it.
        sliderStyle.knob.setMinWidth(portrait ? 40f : 20f);
        sliderStyle.knob.setMinHeight(portrait ? 40f : 20f);
        // Arguments are min, max and step size, taken from getMin, getMax and getStep.
        Slider slider = new Slider(item.getMin(), item.getMax(), item.getStep(), false, sliderStyle);
        float startValue = 0f;
        // Any Throwable from the value source is swallowed and the slider starts at 0.
        try {
            if (item.getValueSource() != null) startValue = item.getValueSource().get();
        } catch (Throwable ignored) {}
        // Set before any listener is attached, so the initial value never reaches the value
        // consumer or callback.
        slider.setValue(startValue);
        // Portrait gives a wider and taller track, 200 by 50 against 100 by 32.
        row.add(slider).width(portrait ? 200f : 100f).height(portrait ? 50f : 32f).padRight(12f);

        // The label shows the value times 100, rounded: a start value of 0.4 gives "40%".
        int pct = Math.round(slider.getValue() * 100f);
        Label valueLabel = new Label(pct + "%", UiSkin.primaryLabelStyle);
        valueLabel.setFontScale(fontScale);
        row.add(valueLabel).width(50f).right();

        // SliderListener reacts to every value change; SliderReleaseListener reacts only when the
        // touch ends.
        slider.addListener(new SliderListener(this, slider, valueLabel, item));
        slider.addListener(new SliderReleaseListener(this, item));
        return row;
    }

    private void layoutPanel(boolean animate) {
        Viewport viewport = stage.getViewport();
        float worldWidth = viewport.getWorldWidth();
        float worldHeight = viewport.getWorldHeight();
        // Landscape example with an 800 by 480 world: w = min(max(480, 320), 760) = 480 and h =
        // min(max(432, 220), 456) = 432. With a 300 by 200 world the floors are capped: w =
        // min(320, 285) = 285 and h = min(220, 190) = 190.
        float w, h;
        if (portrait) {
            w = worldWidth * 0.95f;
            h = worldHeight * 0.90f;
        } else {
            w = Math.min(Math.max(worldWidth * 0.60f, 320f), worldWidth * 0.95f);
            h = Math.min(Math.max(worldHeight * 0.90f, 220f), worldHeight * 0.95f);
        }

        // The size is worked out before this guard, but nothing is applied until the container
        // exists.
        if (panel == null) return;

        panel.setSize(w, h);

        // Centres the panel; for the 800 by 480 example that is x 160 and y 24.
        float targetX = (worldWidth - w) / 2f;
        float targetY = (worldHeight - h) / 2f;

        // The first animated call puts the panel at the right edge, keeping its final y, and moves
        // it to the centre in 0.3 seconds.
        if (animate && !shown) {
            panel.setPosition(worldWidth, targetY);
            panel.clearActions();
            panel.addAction(Actions.moveTo(targetX, targetY, 0.3f, Interpolation.smooth));
            shown = true;
        } else {
            // Later calls, as from resize, snap straight to the centre.
            panel.setPosition(targetX, targetY);
        }
    }

    /**
     * Labels equal to the translated "id_ok" or "id_save", ignoring case, get the alternate button
     * style in the footer.
     */
    private boolean isConfirmItem(MenuAction item) {
        String language = host.getSettings().getLanguage();
        String label = item.getLabel();
        return label.equalsIgnoreCase(Assets.translate(language, "id_ok")) || label.equalsIgnoreCase(Assets.translate(language, "id_save"));
    }

    private void updateOrientation() {
        portrait = stage.getViewport().getWorldHeight() > stage.getViewport().getWorldWidth();
    }

    private Table buildContent() {
        host.getSettings().getLanguage();
        // Portrait scales text by 1.3 and raises the header from 36 to 70 and list rows from 40 to
        // 60.
        float fontScale = portrait ? 1.3f : 1f;
        float height = portrait ? 70f : 36f;
        float itemHeight = portrait ? 60f : 40f;

        Table root = new Table();
        root.top().left();

        // Header bar
        Table header = new Table();
        header.setBackground(UiSkin.headerBackground);

        if (backItem != null) {
            ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
            style.up = UiSkin.buttonUp;
            style.down = UiSkin.buttonDown;
            TextureRegion region = new TextureRegion(Assets.backButtonIdle);
            style.imageUp = new TextureRegionDrawable(region);
            style.imageDown = style.imageUp;

            ImageButton backButton = new ImageButton(style);
            if (portrait) {
                backButton.getImageCell().expand().fill();
            }
            backButton.addListener(new BackListener(this));

            // Square button at 90% of header height (32.4 landscape, 63 portrait); the negative
            // left pad pulls it 4 units toward the edge.
            header.add(backButton).size(height * 0.9f, height * 0.9f).left().padLeft(-4f);
        }

        Label titleLabel = new Label(title, UiSkin.accentLabelStyle);
        titleLabel.setAlignment(Align.center);
        titleLabel.setFontScale(fontScale);
        // expandX gives the title all header width the back button leaves, so it stays centred in
        // that space.
        header.add(titleLabel).expandX().center();

        root.add(header).growX().height(height).row();

        // Subtitle
        if (subtitle != null && !subtitle.isEmpty()) {
            Table subHeader = new Table();
            subHeader.setBackground(UiSkin.headerBackground);
            Label subLabel = new Label(subtitle, UiSkin.darkLabelStyle);
            subLabel.setAlignment(Align.left);
            subLabel.setFontScale(fontScale * 0.9f);
            subHeader.add(subLabel).expandX().left().pad(4f, 12f, 4f, 12f);
            root.add(subHeader).growX().row();
        }

        // Scrollable list
        Table listContent = new Table();
        // These defaults apply to every list cell: full width and 3 units of spacing.
        listContent.top().defaults().growX().space(3f);

        for (MenuAction item : items) {
            Cell<?> listCell;
            // ToggleItems become a label plus checkbox row; every other item becomes a wrapping
            // text button.
            if (item instanceof ToggleItem) {
                ToggleItem toggle = (ToggleItem) item;
                Table toggleRow = new Table();
                toggleRow.setBackground(UiSkin.creamButtonUp);
                toggleRow.pad(6f, 12f, 6f, 12f);

                Label toggleLabel = new Label(toggle.getLabel(), UiSkin.secondaryLabelStyle);
                toggleLabel.setFontScale(fontScale);
                toggleRow.add(toggleLabel).expandX().align(alignment);

                TextureRegionDrawable drawOff = new TextureRegionDrawable(new TextureRegion(Assets.checkboxIdle));
                TextureRegionDrawable drawOn = new TextureRegionDrawable(new TextureRegion(Assets.checkboxActive));

                ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
                style.imageUp = drawOff;
                style.imageChecked = drawOn;
                ImageButton button = new ImageButton(style);
                // The state is set before ToggleListener is attached, so showing the current state
                // never calls toggle.
                button.setChecked(toggle.isToggled());
                button.getImage().setScaling(Scaling.fit);
                button.getImageCell().grow();
                button.addListener(new ToggleListener(this, toggle, button));

                // The checkbox cell is a square itemHeight on each side, right-aligned in the row.
                toggleRow.add(button).size(itemHeight).align(Align.right | Align.center);

                listCell = listContent.add(toggleRow).growX().height(itemHeight);
            } else {
                TextButton button = UiSkin.createTextButton(item.getLabel());
                button.getLabel().setFontScale(fontScale);
                button.getLabel().setAlignment(alignment);
                button.getLabel().setWrap(true);
                button.addListener(new ItemClickListener(this, item));
                listCell = listContent.add(button).growX();
            }
            listCell.row();
        }

        // Slider items inside scrollable list
        if (!sliderItems.isEmpty()) {
            // Empty 4-unit cell that separates the sliders from the list items above.
            listContent.add().height(4f).row();
            for (MenuAction item : sliderItems) {
                if (!(item instanceof SliderItem)) continue;
                Table sliderRow = createSliderRow((SliderItem) item, fontScale);
                listContent.add(sliderRow).growX().row();
            }
        }

        ScrollPane scroll = new ScrollPane(listContent);
        // Only vertical scrolling; the list is forced to the pane's width.
        scroll.setScrollingDisabled(true, false);
        scroll.setFadeScrollBars(false);
        scroll.setFlickScroll(true);
        // grow lets the scroll pane take all height the header and footer leave, which keeps the
        // footer at the bottom.
        root.add(scroll).grow().row();

        // Button items
        if (!buttonItems.isEmpty()) {
            Table buttonsContainer = new Table();
            buttonsContainer.defaults().growX().space(4f);

            // Footer buttons share the header's height, 36 or 70.
            float buttonHeight = portrait ? 70f : 36f;

            for (MenuAction item : buttonItems) {
                TextButton button;
                if (isConfirmItem(item)) {
                    button = UiSkin.createAltTextButton(item.getLabel());
                } else {
                    button = UiSkin.createTextButton(item.getLabel());
                }
                button.getLabel().setFontScale(fontScale);
                button.addListener(new OptionClickListener(this, item));
                buttonsContainer.add(button).height(buttonHeight).row();
            }

            root.add(buttonsContainer).growX().padBottom(4f).row();
        }

        return root;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Plays sound 2, slides the panel to the right edge at its current height over 0.3 seconds,
     * then runs action; only the first call does anything.
     */
    void close(Runnable action) {
        if (closing) return;
        closing = true;
        Assets.playSound(2);
        panel.addAction(Actions.sequence(
            Actions.moveTo(stage.getViewport().getWorldWidth(), panel.getY(), 0.3f, Interpolation.smooth),
            Actions.run(action)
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

        // The clear colour fills any area the gradient does not cover.
        Gdx.gl.glClearColor(UiSkin.colorBackground.r, UiSkin.colorBackground.g,
            UiSkin.colorBackground.b, 1f);
        Gdx.gl.glClear(GL30.GL_COLOR_BUFFER_BIT);

        // Drawing the gradient with the stage camera makes it cover exactly the world area.
        batch.setProjectionMatrix(stage.getViewport().getCamera().combined);
        batch.begin();
        batch.setColor(Color.WHITE);
        batch.draw(UiSkin.gradientTexture, 0, 0,
            stage.getViewport().getWorldWidth(),
            stage.getViewport().getWorldHeight());
        batch.end();

        // The stage is drawn after the gradient so the panel appears on top.
        stage.act(delta);
        stage.draw();
    }

    /**
     * The viewport is updated with the camera centred. Content is rebuilt only when orientation
     * flips, because sizes depend on it. The rebuild reads slider values again from their
     * value sources.
     */
    @Override
    public void resize(int w, int h) {
        stage.getViewport().update(w, h, true);
        boolean wasPortrait = portrait;
        updateOrientation();
        if (wasPortrait != portrait) {
            // The old table is detached before the new one is built, and its listeners go with it.
            panel.setActor(null);
            content = buildContent();
            panel.setActor(content);
        }
        // Runs on every resize, so the panel is resized and recentred without animation.
        layoutPanel(false);
    }

}
