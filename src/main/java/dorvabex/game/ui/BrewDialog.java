/*
 * Builds a centered scene2d popup with two views that share one Table. The first is a shelf grid
 * of ingredient tiles under five filter tiles. The second is a recipe view of each ingredient's
 * have/required counts with Brew, Favourite and Back buttons. Each show method calls ensureBuilt,
 * clears and rebuilds the whole table, then ends in layoutPopup. setShelfData stores parallel
 * per-ingredient arrays and shows the shelf; filter tiles rerun showShelf through selectedFilter,
 * and item tiles pass their array index to the handler.
 */
package dorvabex.game.ui;

import app.ui.Assets;
import app.ui.SpriteAnimation;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

public class BrewDialog {

    /**
     * Sized to the whole stage on each layout. It is created once and reused, and hide only hides
     * it.
     */
    private Group root;
    private Table table;
    private Label title;
    private final Stage stage;
    /**
     * Set true by both show methods and false by hide; read only through isShowing.
     */
    private boolean visible = false;
    /**
     * One 1x1 white texture shared by all instances, tinted to draw the scrollbar track and knob.
     */
    private static Texture whiteTexture;
    final PanelControl handler;
    private String recipeName;
    /**
     * Parallel arrays indexed by ingredient position, with ingredientIds setting the loop length.
     * ingredientNames and ingredientDone are read without bounds checks at every shown index, so
     * they must be at least as long. ingredientFilters and ingredientBonus are bounds-checked and
     * may be shorter or null.
     */
    private int[] ingredientIds;
    private String[] ingredientNames;
    private boolean[] ingredientDone;
    private int[] ingredientFilters;
    private boolean[] ingredientBonus;
    /**
     * Filter tiles in display order: -2 bonus entries, -1 everything, then categories 0, 1 and 2.
     */
    private static final int[] filterValues = {-2, -1, 0, 1, 2};
    /**
     * Package-visible so FilterClickListener can set it. It starts at -1 (show all) and persists
     * across setShelfData calls, except for the bonus reset there.
     */
    int selectedFilter = -1;
    /**
     * Uses the first frame of the item's animation as a static icon; a null return makes callers
     * draw a placeholder label instead.
     */
    private TextureRegion getIcon(int itemId) {
        SpriteAnimation anim = Assets.itemLoaderRef.getItem(itemId);
        if (anim == null) return null;
        return anim.getFrameAt(0f);
    }
    private Label createLabel(String text, Color color, float scale) {
        // Null text becomes an empty label, so callers may pass absent names.
        Label label = new Label(text == null ? "" : text, new Label.LabelStyle(Assets.currentFont, color));
        label.setFontScale(scale);
        label.setAlignment(Align.center);
        return label;
    }
    /**
     * Scales a base size by width relative to 620, clamped to 0.85–2.6 times. For w = 700 the
     * factor is about 1.13, so base 0.66 gives about 0.745; for w = 400 the ratio 0.65 is raised
     * to 0.85.
     */
    private static float scaleFor(float w, float base) { return base * Math.max(0.85f, Math.min(2.6f, w / 620f)); }
    public BrewDialog(Stage stage, PanelControl handler) {
        this.stage = stage;
        this.handler = handler;
    }
    private ScrollPane createScrollPane(Table content) {
        ScrollPane.ScrollPaneStyle style = new ScrollPane.ScrollPaneStyle();
        // Both drawables tint the same white region, giving a translucent dark track and an opaque
        // tan knob at least 25 tall.
        TextureRegionDrawable base = new TextureRegionDrawable(new TextureRegion(getWhiteTexture()));
        Drawable trackDrawable = base.tint(new Color(0f, 0f, 0f, 0.22f));
        Drawable knobDrawable = base.tint(new Color(0.62f, 0.55f, 0.38f, 0.95f));
        trackDrawable.setMinWidth(5);
        trackDrawable.setMinHeight(5);
        knobDrawable.setMinWidth(5);
        knobDrawable.setMinHeight(25);
        style.vScroll = trackDrawable;
        style.vScrollKnob = knobDrawable;
        ScrollPane pane = new ScrollPane(content, style);
        // Scrollbars stay visible and sit on the right beside the content. Only vertical scrolling
        // is allowed, with no overscroll bounce.
        pane.setFadeScrollBars(false);
        pane.setScrollbarsOnTop(false);
        pane.setScrollBarPositions(false, true);
        pane.setScrollingDisabled(true, false);
        pane.setOverscroll(false, false);
        pane.setFlickScroll(true);
        return pane;
    }


    private Table createButton(float w, String text, Color color) {
        // Padding grows with popup width but has floors of 10 and 20; at w = 700 it is 12.6
        // vertical and 28 horizontal.
        float padY = Math.max(10f, w * 0.018f), padX = Math.max(20f, w * 0.04f);
        Table btn = new Table();
        btn.setBackground(new NinePatchDrawable(Assets.headerPatch));
        btn.add(createLabel(text, color, scaleFor(w, 0.86f))).pad(padY, padX, padY, padX);
        btn.setTouchable(Touchable.enabled);
        return btn;
    }

    // -1 matches everything, -2 matches bonus entries, other values match the filter category
    private boolean matchesFilter(int i, int filter) {
        if (filter == -1) return true;
        // An index past the end of the bonus or filter array, or a null array, counts as
        // non-matching.
        if (filter == -2) return ingredientBonus != null && i < ingredientBonus.length && ingredientBonus[i];
        return ingredientFilters != null && i < ingredientFilters.length && ingredientFilters[i] == filter;
    }
    private int countMatching(int filter) {
        // Returns 0 before any shelf data is set.
        if (ingredientIds == null) return 0;
        int count = 0;
        for (int i = 0; i < ingredientIds.length; i++) {
            if (matchesFilter(i, filter)) count++;
        }
        return count;
    }
    private void layoutPopup(float w, float h) {
        // Root is resized to the current stage on every show, so centering follows stage size
        // changes, and toFront keeps the popup above actors added later. Example: a 1280x720 stage
        // with w 700 and h 576 places the table at (290, 72).
        table.setSize(w, h);
        table.setPosition((stage.getWidth() - w) / 2f, (stage.getHeight() - h) / 2f);
        root.setSize(stage.getWidth(), stage.getHeight());
        root.setVisible(true);
        root.toFront();
    }
    private static Texture getWhiteTexture() {
        if (whiteTexture == null) {
            Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pm.setColor(Color.WHITE);
            pm.fill();
            whiteTexture = new Texture(pm);
            pm.dispose();
        }
        return whiteTexture;
    }
    private boolean isPhoneLayout() {
        // Android, iOS or any portrait window counts as phone layout, which uses the full 85%/80%
        // of the stage with no pixel cap.
        return Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS || Gdx.graphics.getHeight() > Gdx.graphics.getWidth();
    }
    private void ensureBuilt() {
        // Idempotent: only the first call creates root and the table and adds root to the stage.
        if (root != null) return;
        root = new Group();
        table = new Table();
        table.setBackground(new NinePatchDrawable(Assets.mainMenuPatch));
        root.addActor(table);
        stage.addActor(root);
    }
    /**
     * Called from setShelfData and FilterClickListener. Shelf data must be set first, because the
     * filter and grid loops read ingredientIds.length directly.
     */
    final void showShelf() {
        ensureBuilt();
        table.clear();
        visible = true;
        int count = countMatching(selectedFilter);
        final float sw = stage.getWidth(), sh = stage.getHeight();
        // Desktop example on a 1280x720 stage: pw = min(1088, 700) = 700 and ph = min(576, 800) =
        // 576.
        final float pw = isPhoneLayout() ? sw * 0.85f : Math.min(sw * 0.85f, 700f);
        final float ph = isPhoneLayout() ? sh * 0.80f : Math.min(sh * 0.80f, 800f);
        final float pad = 5f;
        // The inner width pw − 35 is split into a column count rounded from a target tile width
        // (158 on phone, 104 otherwise) and clamped to 2–12. For pw = 700, 665 / 104 ≈ 6.39 rounds
        // to 6, so tileW ≈ 110.8; the next line recomputes the same 6 columns.
        final float tileW = (pw - 30f - pad) / Math.max(2, Math.min(12, Math.round((pw - 30f - pad) / (isPhoneLayout() ? 158f : 104f))));
        final int cols = Math.max(2, Math.min(12, Math.round((pw - 30f - pad) / tileW)));
        final float iconSize = tileW * 0.56f;
        // For pw = 700 the label scale is about 0.745, so labelH ≈ 25.3; with a 62.1 icon, cellH ≈
        // 101.4, which is used only as the fallback row height.
        final float labelH = 34f * scaleFor(pw, 0.66f);
        final float cellH = iconSize + labelH + 14f;
        // Ceiling division with at least one row: 13 entries in 6 columns give 3 rows.
        final int rows = Math.max(1, (count + cols - 1) / cols);
        title = createLabel(recipeName, Color.WHITE, scaleFor(pw, 1.05f));
        title.setWrap(true);
        table.add(title).colspan(cols).width(pw - 28f).padTop(10f).padBottom(4f).row();
        // Five filter tiles share the popup width; dividing by 5.4 rather than 5 leaves room for
        // each tile's 3-unit padding. For pw = 700 a tile is about 123 wide with a 67 icon.
        float fSize = (pw - 34f) / 5.4f;
        float fIcon = fSize * 0.54f;
        Table fRow = new Table();
        // Each tile counts its own matches over all entries, whatever the current selection, and
        // previews the first match's icon, dimmed to half alpha unless selected.
        for (int fv : filterValues) {
            boolean selected = selectedFilter == fv;
            int cnt = 0;
            int firstIconId = -1;
            for (int i = 0; i < ingredientIds.length; i++) {
                if (matchesFilter(i, fv)) {
                    cnt++;
                    if (firstIconId < 0) firstIconId = ingredientIds[i];
                }
            }
            Table fb = new Table();
            fb.setBackground(selected ? Assets.gridBackgroundActive : Assets.gridBackgroundIdle);
            fb.pad(2f);
            TextureRegion fBitmap = firstIconId >= 0 ? getIcon(firstIconId) : null;
            if (fBitmap != null) {
                Image img = new Image(new TextureRegionDrawable(fBitmap));
                img.setScaling(Scaling.fit);
                if (!selected) img.setColor(1f, 1f, 1f, 0.5f);
                fb.add(img).size(fIcon).pad(4f).row();
            } else {
                // Reached when no entry matches or the first match has no icon: the bonus tile
                // shows a gold "+" and the others a gray "?".
                String lab = (fv == -2) ? "+" : "?";
                fb.add(createLabel(lab, (fv == -2) ? new Color(1f, 0.84f, 0.35f, 1f) : Color.GRAY, scaleFor(pw, 1.4f))).size(fIcon).pad(4f).row();
            }
            fb.add(createLabel(String.valueOf(cnt), selected ? Color.WHITE : Color.GRAY, scaleFor(pw, 0.72f))).padBottom(2f);
            fb.setTouchable(Touchable.enabled);
            fb.addListener(new FilterClickListener(this, fv));
            fRow.add(fb).width(fSize).pad(3f);
        }
        table.add(fRow).colspan(cols).padBottom(6f).row();
        Table grid = new Table();
        int shown = 0;
        float measuredRowH = 0f;
        // Only entries matching selectedFilter get tiles, but i stays the index into the full
        // arrays. ItemClickListener therefore reports that index, not the tile's position in the
        // filtered grid.
        for (int i = 0; i < ingredientIds.length; i++) {
            if (!matchesFilter(i, selectedFilter)) continue;
            Table cellTable = new Table();
            cellTable.setBackground(Assets.gridBackgroundIdle);
            cellTable.pad(2f);
            TextureRegion bitmap = getIcon(ingredientIds[i]);
            if (bitmap != null) {
                Image img = new Image(new TextureRegionDrawable(bitmap));
                img.setScaling(Scaling.fit);
                // Entries not marked done are drawn at 72% alpha.
                if (!ingredientDone[i]) img.setColor(1f, 1f, 1f, 0.72f);
                cellTable.add(img).size(iconSize).pad(3f).row();
            } else {
                cellTable.add(createLabel("?", Color.GRAY, scaleFor(pw, 0.9f))).size(iconSize).pad(3f).row();
            }
            // Bonus entries get a "+ " prefix; the name wraps and is cut with an ellipsis at the
            // fixed label height.
            Label lb = createLabel((ingredientBonus != null && i < ingredientBonus.length && ingredientBonus[i] ? "+ " : "") + ingredientNames[i], Color.WHITE, scaleFor(pw, 0.66f));
            lb.setWrap(true);
            lb.setEllipsis(true);
            cellTable.add(lb).width(tileW - 12f).height(labelH).padBottom(2f);
            cellTable.setTouchable(Touchable.enabled);
            cellTable.addListener(new ItemClickListener(this, i));
            grid.add(cellTable).width(tileW - 6f).pad(3f);
            // The first tile is packed once, and its preferred height plus 6 for its top and
            // bottom padding becomes the height of every row.
            if (measuredRowH == 0f) {
                cellTable.pack();
                measuredRowH = cellTable.getPrefHeight() + 6f;
            }
            shown++;
            // Starts a new grid row after every cols tiles.
            if (shown % cols == 0) grid.row();
        }
        // With nothing shown, measuredRowH stays 0 and the fallback below uses cellH instead.
        if (shown == 0) {
            grid.add(createLabel("Nothing on this shelf.", Color.LIGHT_GRAY, 0.85f)).pad(24f);
        }
        ScrollPane scroll = createScrollPane(grid);
        fRow.pack();
        // Rough height of everything outside the scroll pane: the filter row, plus a fixed 168,
        // plus a width-scaled 16 (about 18 at pw = 700).
        float chromeH = fRow.getPrefHeight() + 24f * 7f + scaleFor(pw, 16f);
        if (measuredRowH <= 0) measuredRowH = cellH + 6f;
        float contentH = rows * measuredRowH + 10f;
        // The viewport fits the content but is at least 1.6 rows and at most the room left in ph.
        // Example: 3 rows of 107.4 give contentH 332.2; with chromeH 316 and ph 576 the limit 260
        // beats the 171.8 minimum, so scrollH = 260.
        float scrollH = Math.max(measuredRowH * 1.6f, Math.min(contentH, ph - chromeH));
        // This width works out to pw − 24.
        table.add(scroll).colspan(cols).width((pw - 30f - pad) + pad + 6f).height(scrollH).row();
        // Gives the pane scroll focus so the mouse wheel scrolls it without hovering first.
        stage.setScrollFocus(scroll);
        if (contentH > scrollH) {
            // The hint appears only when the matching entries overflow the viewport; count is the
            // number of matches for the selected filter.
            table.add(createLabel(count + " recipes — scroll for more", Color.LIGHT_GRAY, scaleFor(pw, 0.66f))).colspan(cols).width(pw - 28f).padTop(2f).row();
        }
        Table footer = new Table();
        footer.add(createButton(pw, "Close", Color.WHITE)).pad(10f);
        footer.setTouchable(Touchable.enabled);
        footer.addListener(new ShelfCloseClickListener(this));
        table.add(footer).colspan(cols).padBottom(10f).row();
        // Popup height is the estimated content height, capped at ph.
        layoutPopup(pw, Math.min(scrollH + chromeH, ph));
    }
    /**
     * Rebuilds the same table as a recipe view and leaves the shelf fields alone, so showShelf can
     * later redraw the shelf with its filter. ingredientIds, ingredientNames, have and required
     * are parallel and read at every index of ingredientIds; this parameter shadows the shelf
     * field.
     */
    public void showBrewRecipe(String name, int itemId, String description, boolean canBrew, String warning, int[] ingredientIds, String[] ingredientNames, int[] have, int[] required, boolean isFavorite) {
        ensureBuilt();
        table.clear();
        visible = true;
        float sw = stage.getWidth(), sh = stage.getHeight();
        float pw = isPhoneLayout() ? sw * 0.85f : Math.min(sw * 0.85f, 700f);
        float ph = isPhoneLayout() ? sh * 0.80f : Math.min(sh * 0.80f, 800f);
        // Uses 20-unit side padding, so contentW is pw − 40.
        float pad = 20f, contentW = pw - pad * 2f;
        Label lab = createLabel(name, Color.WHITE, scaleFor(pw, 1.05f)); lab.setWrap(true);
        table.add(lab).width(contentW).padTop(10f).row();
        TextureRegion bm = getIcon(itemId);
        if (bm != null) {
            Image img = new Image(new TextureRegionDrawable(bm));
            img.setScaling(Scaling.fit);
            table.add(img).size(Math.min(pw * 0.30f, 190f)).padTop(10f).padBottom(6f).row();
        }
        Label desc = createLabel(description, Color.WHITE, scaleFor(pw, 1.05f)); desc.setWrap(true);
        table.add(desc).width(contentW).padBottom(10f).row();
        Table grid = new Table();
        for (int i = 0; i < ingredientIds.length; i++) {
            TextureRegion icon = getIcon(ingredientIds[i]);
            Cell<?> cell;
            if (icon != null) {
                Image iconImage = new Image(new TextureRegionDrawable(icon));
                iconImage.setScaling(Scaling.fit);
                cell = grid.add(iconImage);
            } else {
                // A blank label keeps the icon column width when the item has no icon.
                cell = grid.add(createLabel(" ", Color.GRAY, 0.9f));
            }
            cell.size(Math.min(pw * 0.085f, 64f)).pad(6f);
            // An ingredient is satisfied when have is at least required. Unsatisfied rows get a
            // pink name and a red count; satisfied ones get a green count.
            boolean enough = have[i] >= required[i];
            Label nameLabel = createLabel(ingredientNames[i], enough ? Color.WHITE : new Color(1f, 0.78f, 0.72f, 1f), scaleFor(pw, 0.82f));
            nameLabel.setAlignment(Align.left); nameLabel.setWrap(true);
            grid.add(nameLabel).width(contentW * 0.5f).padLeft(8f).left();
            Label cnt = createLabel(have[i] + " / " + required[i], enough ? new Color(0.45f, 0.95f, 0.45f, 1f) : new Color(1f, 0.45f, 0.40f, 1f), scaleFor(pw, 0.9f));
            cnt.setAlignment(Align.right);
            grid.add(cnt).width(contentW * 0.26f).padRight(10f).right();
            grid.row();
        }
        ScrollPane sp = createScrollPane(grid);
        // Row height is the icon size plus 12 padding and 2 spare. For pw = 700 the icon is 59.5
        // and rowH 73.5; with 4 ingredients and ph 576, spH = max(147, min(304, 241.9)) = 241.9.
        float rowH = Math.min(pw * 0.085f, 64f) + 14f;
        float spH = Math.max(rowH * 2f, Math.min(rowH * ingredientIds.length + 10f, ph * 0.42f));
        table.add(sp).width(pw - pad * 2f + 16f).height(spH).row();
        stage.setScrollFocus(sp);
        // The warning row is added only for a non-empty message.
        if (warning != null && !warning.isEmpty()) {
            Label warn = createLabel(warning, new Color(1f, 0.45f, 0.40f, 1f), scaleFor(pw, 0.78f));
            table.add(warn).width(contentW).padTop(6f).row();
        }
        Table btns = new Table();
        // The Brew button is always shown but gets its listener only when canBrew, and is grayed
        // otherwise.
        Table brewBtn = createButton(pw, "Brew", canBrew ? new Color(0.45f, 0.95f, 0.45f, 1f) : Color.GRAY);
        if (canBrew) {
            brewBtn.addListener(new BrewClickListener(this));
        }
        Table okBtn = createButton(pw, "Back", Color.WHITE);
        okBtn.addListener(new RecipeBackClickListener(this));
        // Phone layout shortens the favourite label to just "+" or "-".
        boolean small = isPhoneLayout();
        Table favBtn = createButton(pw, isFavorite ? (small ? "-" : "- Favourite") : (small ? "+" : "+ Favourite"), isFavorite ? new Color(1f, 0.84f, 0.35f, 1f) : Color.LIGHT_GRAY);
        favBtn.addListener(new FavouriteClickListener(this));
        btns.add(brewBtn).pad(6f); btns.add(favBtn).pad(6f); btns.add(okBtn).pad(6f);
        table.add(btns).padTop(6f).padBottom(10f).row();
        // The height estimate adds the icon allowance even when no icon was added, plus a
        // width-scaled 190 for the remaining rows, capped at ph.
        layoutPopup(pw, Math.min(spH + Math.min(pw * 0.30f, 190f) + scaleFor(pw, 190f), ph));
    }
    /**
     * Keeps references to the given arrays rather than copies, and shows the shelf at once.
     */
    public void setShelfData(String name, int[] ids, String[] names, boolean[] done, int[] filters, boolean[] extra) {
        recipeName = name;
        ingredientIds = ids;
        ingredientNames = names;
        ingredientDone = done;
        ingredientFilters = filters;
        ingredientBonus = extra;
        // If the bonus tab is selected but the new data has no bonus entries, the shelf falls back
        // to showing everything so it does not open empty. Other empty category filters are kept.
        if (selectedFilter == -2 && countMatching(-2) == 0) selectedFilter = -1;
        showShelf();
    }

    public boolean isShowing() { return visible; }
    public void hide() {
        // Root is only hidden, so the next show reuses it; clearing the table drops the old tiles
        // and their listeners.
        visible = false;        
        if (root != null) root.setVisible(false);        
        if (table != null) table.clear();
    }
}
