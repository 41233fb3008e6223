package app.ui;

import app.ui.util.IdConsumer;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import dorvabex.game.menu.ButtonIcon;
import dorvabex.game.menu.GameMenuOverlay;
import dorvabex.render.SpriteStackActor;

import java.io.IOException;
import java.util.List;

/**
 * Full-screen outfit shop overlay with tabbed parts / color selection,
 * panel animations, and server callbacks.
 */
public final class OutfitShop {

    private Group overlay;
    private Actor dimmer;
    /** The dimmer's own texture, disposed when the overlay is removed. */
    private Texture dimTexture;
    private Table panel;

    // --- Layout scaling ---
    /** Stage width captured when the shop opens. */
    private float stageWidth = 0f;
    /** Stage height captured when the shop opens. */
    private float stageHeight = 0f;
    /** True when running on a compact / mobile / portrait-oriented layout. */
    private boolean compact = false;
    /** Font scale applied to UI labels in compact mode. */
    private float fontScale = 1f;
    /** 1.0 on desktop, larger on mobile so items are easier to tap. */
    private float scale = 1f;
    /** Grid column count; fewer in compact mode. */
    private int columns = 4;

    // Guard to avoid sending ready twice when leaving
    private boolean leaving = false;

    // Connection for outgoing callbacks
    private final GameClient connection;

    /**
     * Private constructor; use {@link #open} instead.
     *
     * @param c  server connection for outbound callbacks
     */
    private OutfitShop(GameClient c) {
        this.connection = c;
    }

    /**
     * Reorders the three high bytes of the packed value into a 24-bit RGB and ignores the low byte
     * unless the result is zero. For example, 0x11223344 gives 0x332211. A value whose high three
     * bytes are zero falls back to its low 24 bits, so 0x00000080 gives 0x000080. Zero in both
     * places yields white, so this never returns 0.
     */
    private static int unpackColor(int packed) {
        // Takes the three high bytes of the packed value in reverse order.
        int rgb = ((packed >>> 8) & 0xFF) << 16
                | ((packed >>> 16) & 0xFF) << 8
                | (packed >>> 24) & 0xFF;

        // If that is zero, fall back to the low 24 bits as they are.
        if (rgb == 0) rgb = packed & 0x00FFFFFF;
        if (rgb == 0) return 0x00FFFFFF; // both zero = white
        return rgb;
    }

    /**
     * Opens the outfit shop with the given parts and color options.
     *
     * @param stage      the scene2d stage to render on
     * @param config     the settings (language, tile sizes) the shop reads
     * @param title      dialog title; "Outfit Shop" when null or empty
     * @param subOutfit  current sub-outfit
     * @param lookType   current look type
     * @param hair       current hair part
     * @param skin       current skin part
     * @param body       current body part
     * @param misc       current misc part
     * @param hairColor  server-sent hair color
     * @param skinColor  server-sent skin color
     * @param bodyColor1 server-sent body primary color
     * @param bodyColor2 server-sent body secondary color
     * @param miscColor  server-sent misc color
     * @param outfitParts raw parts groups: {@code [serverId, unknown, visualId, ...]} per slot
     * @param colors      raw colors groups: {@code [serverId, packedColor, ...]} per slot
     * @param client      game client for sending selections back to the server
     * @return the created shop instance
     */
    public static OutfitShop open(Stage stage,
                                  Settings config,
                                  String title,
                                  int subOutfit,
                                  int lookType,
                                  int hair,
                                  int skin,
                                  int body,
                                  int misc,
                                  int hairColor,
                                  int skinColor,
                                  int bodyColor1,
                                  int bodyColor2,
                                  int miscColor,
                                  List<int[]> outfitParts,
                                  List<int[]> colors,
                                  GameClient client) {

        // A menu still closing would free the shop's preview textures on its reset: it goes first.
        GameMenuOverlay.closeImmediately();
        ShopState state = new ShopState(config, subOutfit, lookType, hair, skin, body, misc, hairColor, skinColor, bodyColor1, bodyColor2, miscColor, outfitParts, colors);

        OutfitShop shop = new OutfitShop(client);
        // A null or empty title shows "Outfit Shop" instead.
        shop.setupShop(stage, title == null || title.isEmpty() ? "Outfit Shop" : title, state);
        // ============================================================
        // DEBUG: Print everything the server sent
        // ============================================================
        System.out.println("===============================================");
        System.out.println("SHOP OPENED: "+title);
        System.out.println("  lookType=" + lookType + "  subOutfit=" + subOutfit);
        System.out.println("  hair=0x" + Integer.toHexString(hair).toUpperCase()
                + "  skin=0x" + Integer.toHexString(skin).toUpperCase()
                + "  body=0x" + Integer.toHexString(body).toUpperCase()
                + "  misc=0x" + Integer.toHexString(misc).toUpperCase());
        System.out.println("  hairColor=0x" + Integer.toHexString(hairColor).toUpperCase()
                + "  skinColor=0x" + Integer.toHexString(skinColor).toUpperCase()
                + "  bodyColor1=0x" + Integer.toHexString(bodyColor1).toUpperCase()
                + "  bodyColor2=0x" + Integer.toHexString(bodyColor2).toUpperCase()
                + "  miscColor=0x" + Integer.toHexString(miscColor).toUpperCase());
        if (outfitParts != null) {
            System.out.println("  --- RAW outfitParts (before reorder) ---");
            for (int i = 0; i < outfitParts.size(); i++) {
                int[] part = outfitParts.get(i);
                StringBuilder sb = new StringBuilder("  outfitParts[" + i + "]: ");
                for (int j = 0; part != null && j + 2 < part.length; j += 3)
                    sb.append("{serverId=").append(part[j])
                            .append(" unk=").append(part[j + 1])
                            .append(" visualId=0x").append(Integer.toHexString(part[j + 2]).toUpperCase())
                            .append("} ");
                System.out.println(sb);
            }
            System.out.println("  --- REORDERED outfitParts ---");
            if (outfitParts != null) {
                String[] names = {"slot0(hair)", "slot1(skin)", "slot2(body)", "slot3(misc)"};
                for (int i = 0; i < outfitParts.size(); i++) {
                    int[] part = outfitParts.get(i);
                    StringBuilder sb = new StringBuilder("  reordered[" + i + "] " + names[i] + ": ");
                    for (int j = 0; part != null && j + 2 < part.length; j += 3)
                        sb.append("{serverId=").append(part[j])
                                .append(" unk=").append(part[j + 1])
                                .append(" visualId=0x").append(Integer.toHexString(part[j + 2]).toUpperCase())
                                .append("} ");
                    System.out.println(sb);
                }
            }
        }
        if (colors != null) {
            System.out.println("  --- RAW colorParts (before reorder) ---");
            for (int i = 0; i < colors.size(); i++) {
                int[] col = colors.get(i);
                StringBuilder sb = new StringBuilder("  colorParts[" + i + "]: ");
                for (int j = 0; col != null && j + 1 < col.length; j += 2)
                    sb.append("{serverId=").append(col[j])
                            .append(" packed=0x").append(Integer.toHexString(col[j + 1]).toUpperCase())
                            .append(" rgb=#").append(String.format("%06X", unpackColor(col[j + 1])))
                            .append("} ");
                System.out.println(sb);
            }
        }
        System.out.println("===============================================");
        return shop;
    }

    private Actor createBackButton(float size, Runnable onClick) {
        ImageButton.ImageButtonStyle st = new ImageButton.ImageButtonStyle();
        st.up = st.down = getPlainDrawable();
        Drawable img = Assets.backButtonIdle != null
                ? new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle))
                : new TextureRegionDrawable(new TextureRegion(createWhiteTexture()));
        Drawable imgDown = Assets.backButtonActive != null
                ? new TextureRegionDrawable(new TextureRegion(Assets.backButtonActive))
                : img;
        st.imageUp = img;   // the actual drawable for the up state
        st.imageDown = imgDown; // the actual drawable for the pressed state
        ImageButton b = new ImageButton(st);
        b.getImage().setScaling(Scaling.fit);
        // Inset factor: compact mode uses the full cell
        float inset = compact ? 1f : 0.92f;
        b.getImageCell().size(size * inset, size * inset).center();
        b.setSize(size, size);
        b.addListener(new RunOnClick(this, onClick));
        return b;
    }

    /**
     * Creates the disabled button that holds the outfit preview image.
     */
    private Actor createPreviewButton(ShopState state, float size) {
        Button.ButtonStyle st = new Button.ButtonStyle();
        Drawable bg = getPlainDrawable();
        st.checked = bg;
        st.down = bg;
        st.up = bg;
        Button btn = new Button(st);
        btn.setTransform(false);
        btn.setSize(size, size);
        btn.defaults().center();
        state.previewImage = new Image();
        state.previewImage.setScaling(Scaling.fit);
        state.previewImage.setAlign(Align.center);
        float inset = compact ? 1f : 0.92f;
        btn.add(state.previewImage).size(size * inset, size * inset).center();
        // Disabled and not touchable, this button is only a frame for the preview. All of its
        // states share one background.
        btn.setDisabled(true);
        btn.setTouchable(Touchable.disabled);
        return btn;
    }

    /**
     * Creates a grid button using the slot backgrounds
     * and sets the given actor as its child.
     */
    private Actor createActorButton(ShopState state,Actor content, Runnable onClick) {
        float itemSize = UiHelper.getHeight(state.config) * scale;

        Button.ButtonStyle st = new Button.ButtonStyle();
        st.over = st.up = getPlainDrawable();
        st.checked = st.down = getSelectedDrawable();
        Button btn = new Button(st);
        btn.defaults().center();
        float inset = compact ? 1f : 0.92f;
        btn.add(content).size(itemSize * inset, itemSize * inset).center();
        // pack lays out the child first. setSize then forces the cell to a square of itemSize.
        btn.pack();
        btn.setSize(itemSize, itemSize);
        btn.addListener(new ClickOrDragListener(this, onClick));
        return btn;
    }

    /**
     * Renders an outfit preview using the {@link SpriteStackActor} engine
     * and wraps the resulting texture in an {@link Image}.
     *
     * @param outfit the outfit to render
     * @return an {@link Image} ready to be added to the button grid, or null
     *         when nothing can be rendered
     */
    private Image renderPreview(ShopState state, ButtonIcon outfit) {
        try {
            // Any of these paths returns null: the look-type check passing, all four parts being
            // zero, a null texture, or any Throwable. Callers must handle a null image.
            // refreshPreview keeps the previous drawable when this happens.
            if (UiHelper.isSupportedCode(outfit.lookType)) {
                return null;
            }

            // Colors are passed through opaqueColor, so a slot color of zero renders as white.
            if ((outfit.hair | outfit.skin | outfit.body | outfit.misc) != 0) {
                int hairColor = opaqueColor(outfit.hairColor);
                int skinColor = opaqueColor(outfit.skinColor);
                int bodyColor1 = opaqueColor(outfit.bodyColor1);
                int bodyColor2 = opaqueColor(outfit.bodyColor2);
                int miscColor = opaqueColor(outfit.miscColor);

                SpriteStackActor engine = new SpriteStackActor(state.config);
                engine.setState(outfit.subOutfit, outfit.lookType,
                        outfit.hair, outfit.skin, outfit.body, outfit.misc,
                        hairColor, skinColor, bodyColor1, bodyColor2, miscColor);

                Texture tex = engine.renderToTexture();
                if (tex == null) return null;

                TextureRegionDrawable drawable = new TextureRegionDrawable(new TextureRegion(tex));
                GameMenuOverlay.trackTexture(tex);
                Image preview = new Image(drawable);
                preview.setScaling(Scaling.fit);
                return preview;
            }
            else{
                return null;
            }
        } catch (Throwable t) {
            Gdx.app.error("OutfitShop", "Preview render failed", t);
            return null;
        }
    }

    private ImageButton createCloseButton(float size) {
        Drawable plain = createTransparentDrawable();
        Drawable closeImage = Assets.closeButtonIdle != null
                ? new TextureRegionDrawable(new TextureRegion(Assets.closeButtonIdle))
                : new TextureRegionDrawable(new TextureRegion(createWhiteTexture()));
        ImageButton.ImageButtonStyle st = new ImageButton.ImageButtonStyle();
        st.up = plain;
        st.down = plain;
        st.imageUp = closeImage;
        st.imageDown = closeImage;
        ImageButton b = new ImageButton(st);
        b.getImage().setScaling(Scaling.fit);
        b.getImageCell().pad(0).size(size * 0.9f, size * 0.9f);
        b.addListener(new OutfitShopCloseListener(this));
        return b;
    }

    private Table buildTabs(ShopState state) {
        Table t = new Table();
        t.setBackground(new NinePatchDrawable(Assets.headerListboxPatch));
        t.top().left();
        t.defaults().top().left();
        float pad = compact ? 8f : 4f;
        t.pad(pad, pad * 2, pad, pad * 2);

        // The tab index is passed straight through as the parts slot index, 0 to 3.
        TextButton btnHair = createButton(lookupText(state,"id_hair", "Hair"), () -> {
                    state.selectedTab = 0;
                    showPartsTab(state,  0);
        });
        TextButton btnHead = createButton(lookupText(state,"id_head", "Head"), () -> {
                    state.selectedTab = 1;
                    showPartsTab(state,  1);
        });
        TextButton btnBody = createButton(lookupText(state,"id_body", "Body"), () -> {
                    state.selectedTab = 2;
                    showPartsTab(state,  2);
        });
        TextButton btnExtras = createButton(lookupText(state,"id_extras", "Misc"), () -> {
                    state.selectedTab = 3;
                    showPartsTab(state,  3);
        });

        // The group lets only one tab be checked at a time.
        new ButtonGroup<>(btnHair, btnHead, btnBody, btnExtras);
        btnHair.setChecked(true);
        float gap = compact ? 15f : 6f;
        t.add(btnHair).left().padRight(gap);
        t.add(btnHead).left().padRight(gap);
        t.add(btnBody).left().padRight(gap);
        t.add(btnExtras).left();
        return t;
    }

    private Table buildTitleRow(String titleText, Settings config, float height) {
        Table row = new Table();
        Drawable bg = new NinePatchDrawable(Assets.headerPatch);
        row.setBackground(bg);

        float p = compact ? 5f : 10f;
        // Top row: icon placeholder + title + close
        Actor icon = new Actor();
        icon.setTouchable(Touchable.disabled);

        Label title = new Label("", new Label.LabelStyle(Assets.activeFont, Color.WHITE));
        title.setText(titleText == null ? "" : titleText);
        title.setAlignment(Align.center);
        if (compact) title.setFontScale(fontScale * 1.1f);

        ImageButton close = createCloseButton(height);

        row.add(icon).size(height, height).left().padLeft(-p / 2);
        row.add(title).expandX().fillX().center().height(height);
        row.add(close).size(height, height).right().padRight(-p / 2);

        row.pack();
        row.setHeight(height);
        row.invalidateHierarchy();
        row.validate();
        return row;
    }

    private Table buildPanel(String titleText, ShopState state) {

        float refH = UiHelper.getHeight(state.config);
        float itemSize = refH * scale;

        int rows = compact ? 4 : 6;

        float pad = compact ? 12f : 10f;
        // In compact mode the title row has a fixed height
        float itemRowH = compact ? 80f : UiHelper.getScaledHeight(state.config);
        float tabRowH = UiHelper.patchRowHeight(Assets.headerListboxPatch, Math.max(24f, itemRowH * (compact ? 0.6f : 0.7f)));

        float step = UiHelper.computeStep(refH);
        // The left column holds the preview and back button stacked. With itemSize 64 and step 8,
        // its height is 2×64 + 8 = 136.
        float gridH = itemSize * 2 + step; // preview + back button stacked
        float gridW = itemSize * columns + step * (columns - 1);
        // This is the height of a full page of rows. Desktop uses 6 rows, so 6×64 + 5×8 = 424 with
        // the numbers above. contentH takes the larger of this and the left column.
        float gridHf = itemSize * rows   + step * (rows   - 1);

        // Predict the panel width from tab content: measure tabs table first
        Table tabsPre = buildTabs(state);
        tabsPre.pack();
        float tabsPrefW = tabsPre.getPrefWidth();
        float tabsPrefH = Math.max(tabRowH, tabsPre.getPrefHeight());

        TextButton finish = createTextButton(lookupText(state,"id_save", "Salvar"), () -> {
            try {
                System.out.println("===============================================");
                System.out.println("SAVING OUTFIT:");
                System.out.println("  parts:  hair=0x" + Integer.toHexString(state.hair).toUpperCase() + "  skin=0x" + Integer.toHexString(state.skin).toUpperCase() + "  body=0x" + Integer.toHexString(state.body).toUpperCase() + "  misc=0x" + Integer.toHexString(state.misc).toUpperCase());
                System.out.println("  colors: hairC=#" + String.format("%06X", state.hairColor) + "  skinC=#" + String.format("%06X", state.skinColor) + "  bodyC1=#" + String.format("%06X", state.bodyColor1) + "  bodyC2=#" + String.format("%06X", state.bodyColor2) + "  miscC=#" + String.format("%06X", state.miscColor));
                System.out.println("  serverIds: hairId=" + state.hairId + " skinId=" + state.skinId + " bodyId=" + state.bodyId + " miscId=" + state.miscId);
                System.out.println("  colorServerIds: hairCId=" + state.hairColorId + " skinCId=" + state.skinColorId + " bodyC1Id=" + state.bodyColor1Id + " bodyC2Id=" + state.bodyColor2Id + " miscCId=" + state.miscColorId);
                System.out.println("===============================================");
                // The outfit is sent using the server ids, not the visual ids or RGB values. Ready
                // is sent after it, and the shop stays open afterwards.
                this.connection.sendSetOutfit(
                        state.hairId, state.skinId, state.bodyId, state.miscId,
                        state.hairColorId, state.skinColorId, state.bodyColor1Id, state.bodyColor2Id, state.miscColorId);
                this.connection.markRefreshPending();
                this.connection.sendReady();
            } catch (Exception e) {
                Gdx.app.error("OutfitShop", "Failed to send RequestSetOutfit", e);
            }
        });
        if (compact) {
            finish.getLabel().setFontScale(fontScale * 1.25f);
            finish.pad(20f, 60f, 20f, 60f);
        }
        finish.pack();
        float finishPrefW = finish.getPrefWidth();


        // Final panel dimensions
        float contentW = pad * 2 + itemSize + 15f + Math.max(gridW, Math.max(tabsPrefW, finishPrefW));
        float contentH = pad * 2 + itemRowH + tabsPrefH + 10f + Math.max(gridH, gridHf) + 10f + finish.getHeight();

        // Falls back to the window size when the stage size was never captured.
        float sw = stageWidth > 0 ? stageWidth : Gdx.graphics.getWidth();
        float sh = stageHeight > 0 ? stageHeight : Gdx.graphics.getHeight();

        float maxW = compact ? sw * 0.75f : sw * 0.70f;
        float maxH = sh * 0.90f;
        // Each cap never drops below 320×220. On a 400-wide desktop stage, maxW is 280 but the
        // width may still reach 320.
        contentW = Math.min(contentW, Math.max(320f, maxW));
        contentH = Math.min(contentH, Math.max(220f, maxH));
        // In compact mode, maximize panel width to fill available space
        if (compact && contentW < maxW) contentW = maxW;

        Table root = new Table();
        root.top(); // pins all children to top
        Drawable bg = new NinePatchDrawable(Assets.mainMenuPatch);
        root.setBackground(bg);
        root.pad(pad);
        root.setSize(contentW, contentH);

        // Title row
        Table titleRow = buildTitleRow(titleText, state.config, itemRowH);

        // Tab row frame
        Table tabRow = new Table();
        tabRow.setBackground(new NinePatchDrawable(Assets.headerListboxPatch));
        tabRow.pad(4f, 8f, 4f, 8f);
        tabRow.add(tabsPre).left().top();
        tabRow.pack();

        // Left column: preview + back button
        Actor preview = createPreviewButton(state,itemSize);

        Actor back = createBackButton(itemSize, () -> {
            try {
                // The footer choice below is sent even if sendReady throws, because only that call
                // is inside the try.
                this.connection.sendReady();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.connection.sendMenuFooterChoice(0, 111);
        });

        Table leftCol = new Table().top().left();
        leftCol.add(preview).size(itemSize, itemSize).row();
        leftCol.add(back).size(itemSize, itemSize).padTop(step).row();

        // Item grid scroll area
        state.itemGrid = new Table().top().left();
        ScrollPane gridScroll = new ScrollPane(state.itemGrid);
        // The grid scrolls only vertically, and the bar stays visible with no fade.
        gridScroll.setScrollingDisabled(true, false);
        gridScroll.setFadeScrollBars(false);
        gridScroll.setForceScroll(false, true);
        gridScroll.setOverscroll(false, true);

        // Wrap gridScroll in a container
        Table gridCell = new Table().top().left();
        gridCell.add(gridScroll).top().left().expand().fill();

        // Content row: left column + item grid cell
        Table rowContent = new Table().top().left();
        rowContent.add(leftCol).top().left().size(itemSize, gridH).padRight(15f);
        rowContent.add(gridCell).top().left().expand().fill();

        ScrollPane contentScroll = new ScrollPane(rowContent);
        contentScroll.setScrollingDisabled(false, false);
        contentScroll.setFadeScrollBars(false);
        contentScroll.setForceScroll(false, true);
        contentScroll.setOverscroll(false, true);

        // Footer row
        Table footerRow = new Table();
        footerRow.right();
        footerRow.add(finish).right().pad(0, 0, 10, 10);

        root.add(titleRow).growX().height(itemRowH).row();
        root.add(tabRow).growX().height(tabsPrefH).row();
        root.add(contentScroll).grow().padTop(10f).row();
        root.add(footerRow).growX().right().padTop(10f).row();

        // Show the selected parts tab
        refreshPreview(state);
        showPartsTab(state, state.selectedTab);

        return root;
    }

    /**
     * Creates a styled text button with standard 9-patch backgrounds.
     *
     * @param text     button label
     * @param onClick  action to run on tap
     * @return the fully styled button
     */
    private TextButton createTextButton(String text, Runnable onClick) {
        TextButton.TextButtonStyle st = new TextButton.TextButtonStyle();
        st.font = Assets.getFontFor(text);

        NinePatchDrawable up = Assets.buttonDefaultIdlePatch != null ?  new NinePatchDrawable(Assets.buttonDefaultIdlePatch)  : new NinePatchDrawable(Assets.smallBoxBackdrop);
        NinePatchDrawable down = Assets.buttonDefaultActivePatch != null ? new NinePatchDrawable(Assets.buttonDefaultActivePatch) : up;

        st.up = up;
        st.over = up;
        st.down = down;
        // Checked uses the same patch as up, so the button looks the same whether or not it is
        // checked.
        st.checked = up;
        TextButton b = new TextButton(text, st);
        b.pad(6f, 16f, 6f, 16f);
        if (compact) b.getLabel().setFontScale(fontScale);
        b.addListener(new RunAndUncheckListener(this,onClick, b));
        return b;
    }

    /**
     * Shows the generic parts tab for the given slot index.
     *
     * @param slotIndex 0 = hair, 1 = skin, 2 = body, 3 = misc
     */
    private void showPartsTab(ShopState state, int slotIndex) {
        state.itemGrid.clearChildren();
        state.itemGrid.top().left(); // re-alignment when changing tabs

        String[] slotNames = {"hair", "skin", "body", "misc"};
        System.out.println("--- showOutfitPartsTab slot=" + slotIndex + " (" + (slotIndex < 4 ? slotNames[slotIndex] : "?") + ") ---");

        // get data based on index
        int[] data = (state.outfitParts != null && state.outfitParts.size() > slotIndex) ? state.outfitParts.get(slotIndex) : null;

        // A missing, null or empty group shows a "No items." label instead of a grid.
        if (data == null || data.length == 0) {
            System.out.println("  (no items for this slot)");
            Label errLabel = UiHelper.createLabel("No items.", Color.WHITE, false, Align.left);
            if (compact) errLabel.setFontScale(fontScale);
            state.itemGrid.add(errLabel).top().left();
            return;
        }

        // Parts are stored as [serverId, unknown, visualId] triples. A length that is not a
        // multiple of 3 drops the remainder, so a length of 8 gives 2 items.
        int count = data.length / 3;
        System.out.println("  itemCount=" + count);

        fillGrid(state, count, i -> {
            int base = i * 3;
            final int serverId = data[base];
            final int visualId = data[base + 2];
            System.out.println("  PART[" + i + "] serverId=" + serverId
                    + " visualId=0x" + Integer.toHexString(visualId).toUpperCase()
                    + " (" + visualId + ")");
            // Each cell previews the current outfit with only this slot swapped. The copy made by
            // withPart leaves the live state alone until the cell is clicked.
            return createActorButton(state, renderPreview(state, withPart(state.currentOutfit(), slotIndex, visualId)), () -> {
                // apply visual change + update only the relevant ID
                setPart(state, slotIndex, visualId);

                int nextColorTab = 2;

                // Map the server id to the variable of the slot
                // Slots order: 0=Hair, 1=Skin, 2=Body, 3=Misc
                switch (slotIndex) {
                    case 0:
                        state.hairId = serverId;
                        break; // ID for Hair
                    case 1:
                        state.skinId = serverId;
                        break; // ID for Skin
                    case 2:
                        state.bodyId = serverId;
                        break; // ID for Body
                    case 3:
                        state.miscId = serverId;
                        break; // ID for Misc
                }


                System.out.println(">>> CLICKED PART slot=" + slotIndex
                        + " (" + slotNames[slotIndex] + ")"
                        + " serverId=" + serverId
                        + " visualId=0x" + Integer.toHexString(visualId).toUpperCase()
                        + " | NOW: hair=0x" + Integer.toHexString(state.hair).toUpperCase()
                        + " skin=0x" + Integer.toHexString(state.skin).toUpperCase()
                        + " body=0x" + Integer.toHexString(state.body).toUpperCase()
                        + " misc=0x" + Integer.toHexString(state.misc).toUpperCase());

                // slot 0=Hair, 1=Skin, 2=Body, 3=Misc
                refreshPreview(state);
                // Picks the color tab that follows this part slot. Hair goes to color 0, skin to
                // color 1, body keeps the default 2 (body1, which then chains to body2), and misc
                // goes to color 4. Color and part slot numbering differ because body has two
                // colors.
                if (slotIndex == 0) nextColorTab = 0;
                else if (slotIndex == 1) nextColorTab = 1;
                else if (slotIndex == 3) nextColorTab = 4;

                showColorTab(state,  nextColorTab, false);
            });
        });
        state.itemGrid.invalidateHierarchy();
    }

    /**
     * An index outside 0–3 changes nothing.
     */
    private static void setPart(ShopState state, int slotIndex, int visualId) {
        switch (slotIndex) {
            case 0: state.hair = visualId; break;
            case 1: state.skin = visualId; break;
            case 2: state.body = visualId; break;
            case 3: state.misc = visualId; break;
        }
    }

    private void fillGrid(ShopState state,  int count,  ActorFactory factory) {
        float height = UiHelper.getHeight(state.config);
        float cellSize = height * scale;
        float step = UiHelper.computeStep(height);

        Table grid = new Table();
        grid.top().left(); // rows stack from top, left-aligned within the table
        grid.defaults().space(step).size(cellSize, cellSize).top().left();
        for (int i = 0; i < count; i++) {
            grid.add(factory.make(i));
            // A row ends after every columns-th item. With 3 columns, breaks come after items 2, 5
            // and 8.
            if ((i + 1) % columns == 0) grid.row();
        }
        // Fixed width so ScrollPane always has a correct prefWidth to scroll against
        state.itemGrid.add(grid).top().left().width(columns * cellSize + (columns - 1) * step);
    }

    /**
     * Shows the per-slot color tab for the given slot.
     *
     * @param slotIndex 0 = hair, 1 = skin, 2 = body1, 3 = body2, 4 = misc
     */
    private void showColorTab(ShopState state, int slotIndex, boolean chainToMisc) {
        state.itemGrid.clearChildren();
        state.itemGrid.top().left(); // re-alignment when changing tabs

        String[] slotNames = {"hair", "skin", "body1", "body2", "misc"};
        System.out.println("--- showColorTab slot=" + slotIndex
                + " (" + (slotIndex < 5 ? slotNames[slotIndex] : "?") + ")"
                + " returnToPartsAfter=" + chainToMisc + " ---");

        // get data using index 0-4
        int[] data = (state.colorParts != null && state.colorParts.size() > slotIndex) ? state.colorParts.get(slotIndex) : null;

        // A missing, null or empty color group shows a "No colors." label.
        if (data == null || data.length == 0) {
            System.out.println("  (no colors for this slot)");
            Label errLabel = UiHelper.createLabel("No colors.", Color.WHITE, false, Align.left);
            if (compact) errLabel.setFontScale(fontScale);
            state.itemGrid.add(errLabel).top().left();
            return;
        }

        // Colors are stored in pairs, so a length of 7 gives 3 colors.
        int total = data.length / 2;
        System.out.println("  colorCount=" + total);

        fillGrid(state, total, idx -> {
            int base = idx * 2;
            final int serverId = data[base];
            final int visualId = data[base + 1];
            final int rgb = unpackColor(visualId);

            System.out.println("  COLOR[" + idx + "] serverId=" + serverId
                    + " packed=0x" + Integer.toHexString(visualId).toUpperCase()
                    + " resolved=#" + String.format("%06X", rgb));

            // Each cell previews the unpacked RGB value, and the same value is stored on click.
            // This keeps findColor's comparison consistent.
            return createActorButton(state, renderPreview(state, withColor(state.currentOutfit(), slotIndex, rgb)), () -> {
                // apply visuals
                setColor(state, slotIndex, rgb);

                // Map to the server id variables
                // Slots: 0=Hair, 1=Skin, 2=Body1, 3=Body2, 4=Misc
                switch (slotIndex) {
                    case 0:
                        state.hairColorId = serverId;
                        break; // Hair Color ID
                    case 1:
                        state.skinColorId = serverId;
                        break; // Skin Color ID
                    case 2:
                        state.bodyColor1Id = serverId;
                        break; // Body1 Color ID
                    case 3:
                        state.bodyColor2Id = serverId;
                        break; // Body2 Color ID
                    case 4:
                        state.miscColorId = serverId;
                        break; // Misc Color ID
                }

                System.out.println(">>> CLICKED COLOR slot=" + slotIndex
                        + " (" + slotNames[slotIndex] + ")"
                        + " serverId=" + serverId
                        + " rgb=#" + String.format("%06X", rgb)
                        + " | NOW: hairC=#" + String.format("%06X", state.hairColor)
                        + " skinC=#" + String.format("%06X", state.skinColor)
                        + " bodyC1=#" + String.format("%06X", state.bodyColor1)
                        + " bodyC2=#" + String.format("%06X", state.bodyColor2)
                        + " miscC=#" + String.format("%06X", state.miscColor));

                refreshPreview(state);

                // after body1 show body2, then return to the parts tab
                if (slotIndex == 2 && !chainToMisc) {
                    showColorTab(state,  3, true);
                } else {
                    showPartsTab(state, state.selectedTab);
                }
            });
        });
        state.itemGrid.invalidateHierarchy();
    }

    /**
     * An index outside 0–4 changes nothing.
     */
    private static void setColor(ShopState state, int slotIndex, int rgb) {
        switch (slotIndex) {
            case 0: state.hairColor = rgb; break;
            case 1: state.skinColor = rgb; break;
            case 2: state.bodyColor1 = rgb; break;
            case 3: state.bodyColor2 = rgb; break;
            case 4: state.miscColor = rgb; break;
        }
    }

    /**
     * Creates the full-screen overlay, dimmer, panel, and wires up the
     * slide-in animation.
     */
    private void setupShop(Stage stage, String titleText, ShopState state) {
        // Dismiss any previous instance
        dismiss();

        // Capture stage size
        stageWidth = stage.getWidth();
        stageHeight = stage.getHeight();

        // Detect compact / mobile / portrait layout
        boolean touchPlatform = (Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS);
        // A 720×1280 stage counts as portrait, so even a desktop window goes compact when it is
        // taller than it is wide.
        boolean portrait = stageHeight > stageWidth;
        compact = touchPlatform || portrait;

        // These fields must be set before buildPanel runs, because the panel, grid and buttons
        // read compact, scale, fontScale and columns when they are built. Compact mode makes cells
        // 2.1 times larger in three columns instead of four.
        if (compact) {
            fontScale = 1.3f;
            scale = 2.1f;
            columns = 3;
        } else {
            fontScale = 1.0f;
            scale = 1.0f;
            columns = 4;
        }

        overlay = new Group();
        overlay.setTouchable(Touchable.enabled);
        overlay.setSize(stageWidth, stageHeight);
        overlay.setPosition(0, 0);
        stage.addActor(overlay);
        overlay.toFront();

        ToastPopup.raiseOverlay();

        dimmer = createDimmer();
        overlay.addActor(dimmer);
        panel = buildPanel(titleText, state);
        panel.setTouchable(Touchable.enabled);
        overlay.addActor(panel);

        // Bind the initial parts and colors to their server ids
        bindServerIds(state);

        // Show the selected parts tab
        showPartsTab(state, state.selectedTab);

        // Slide in from the right edge of the screen
        float pw = panel.getWidth();
        float ph = panel.getHeight();
        float destY = (stageHeight - ph) * 0.5f;
        panel.setPosition(stageWidth, destY);
        // Starts just off the right edge (x = stageWidth) and slides to centre over 0.18 s. With a
        // 1280-wide stage and an 896-wide panel, it ends at x = 192.
        panel.addAction(Actions.moveTo((stageWidth - pw) * 0.5f, destY, 0.18f, Interpolation.smooth));

        overlay.addListener(new OutfitShopBackKeyListener(this));
        stage.setKeyboardFocus(overlay);

    }

    /**
     * The first triple whose visualId equals the target wins. A missing or null slot group, or no
     * match, leaves the id untouched. A trailing partial triple is skipped: a length of 7 holds
     * two triples and the last value is ignored.
     */
    private static void findPart(List<int[]> parts, int index, int targetVisualId, IdConsumer consumer) {
        if (parts.size() <= index || parts.get(index) == null) return;
        int[] p = parts.get(index);
        // Parts are packed in triples: [serverId, unknown, visualId]
        // We iterate by 3 and check index base+2 for the visualId
        for (int i = 0; i + 2 < p.length; i += 3) {
            if (p[i + 2] == targetVisualId) {
                consumer.accept(p[i]); // p[i] is the Server ID
                return;
            }
        }
    }

    /**
     * Drops the top byte and maps zero to white, so the renderer never gets an all-zero color. For
     * example, 0xFF000000 becomes 0x000000 and then 0xFFFFFF, while 0x80336699 becomes 0x336699.
     */
    private static int opaqueColor(int argb) {
        int rgb = argb & 0x00FFFFFF;
        return rgb != 0 ? rgb : 0x00FFFFFF;
    }

    /**
     * Looks up the server ids of the current parts and colors.
     */
    private void bindServerIds(ShopState state) {
        // Parts
        if (state.outfitParts != null) {
            findPart(state.outfitParts, 0, state.hair, (id) -> state.hairId = id); // Hair ID
            findPart(state.outfitParts, 1, state.skin, (id) -> state.skinId = id); // Skin ID

            findPart(state.outfitParts, 2, state.body, (id) -> state.bodyId = id); // Body ID
            findPart(state.outfitParts, 3, state.misc, (id) -> state.miscId = id); // Misc ID
        }

        // Colors
        // 0: Hair, 1: Skin, 2: Body1, 3: Body2, 4: Misc
        if (state.colorParts != null) {
            findColor(state.colorParts, 0, state.hairColor, (id) -> state.hairColorId = id); // Hair Color
            findColor(state.colorParts, 1, state.skinColor, (id) -> state.skinColorId = id); // Skin Color
            findColor(state.colorParts, 2, state.bodyColor1, (id) -> state.bodyColor1Id = id); // Body 1 Color
            findColor(state.colorParts, 3, state.bodyColor2, (id) -> state.bodyColor2Id = id); // Body 2 Color
            findColor(state.colorParts, 4, state.miscColor, (id) -> state.miscColorId = id); // Misc Color
        }
    }

    /**
     * Colors are stored as [serverId, packedColor] pairs. A pair matches only when unpackColor of
     * its packed value equals targetRgb exactly, so the state color must be in the same 24-bit
     * form that unpackColor produces. The first match wins. A missing or null group, or no match,
     * leaves the id unchanged, and an odd trailing value is skipped.
     */
    private static void findColor(List<int[]> colors, int index, int targetRgb, IdConsumer consumer) {
        if (colors.size() <= index || colors.get(index) == null) return;
        int[] col = colors.get(index);
        // Colors are packed in pairs: [serverId, packed_visualId]
        for (int i = 0; i + 1 < col.length; i += 2) {
            if (unpackColor(col[i + 1]) == targetRgb) {
                consumer.accept(col[i]); // Extract and pass the Server ID
                return;
            }
        }
    }

    /**
     * This works on a copy, so grid previews never change the current outfit. An unknown slot
     * returns an unchanged copy.
     */
    private static ButtonIcon withPart(ButtonIcon base, int slotIndex, int visualId) {
        ButtonIcon p = copyPart(base);
        switch (slotIndex) {
            case 0:
                p.hair = visualId;
                return p;
            case 1:
                p.skin = visualId;
                return p;
            case 2:
                p.body = visualId;
                return p;
            case 3:
                p.misc = visualId;
                return p;
        }
        return p;
    }

    private static ButtonIcon copyPart(ButtonIcon base) {
        return new ButtonIcon(base.subOutfit, base.lookType, base.hair, base.skin, base.body, base.misc,
                base.hairColor, base.skinColor, base.bodyColor1, base.bodyColor2, base.miscColor);
    }

    /**
     * This works on a copy. An unknown slot index returns it unchanged.
     */
    private static ButtonIcon withColor(ButtonIcon base, int slotIndex, int rgb) {
        ButtonIcon p = copyPart(base);
        switch (slotIndex) {
            case 0:
                p.hairColor = rgb;
                return p;
            case 1:
                p.skinColor = rgb;
                return p;
            case 2:
                p.bodyColor1 = rgb;
                return p;
            case 3:
                p.bodyColor2 = rgb;
                return p;
            case 4:
                p.miscColor = rgb;
                return p;
        }
        return p;
    }

    private static String lookupText(ShopState state,String key, String fallback) {
        // Any exception, or a missing or empty translation, falls back to the given text.
        try {
            String lang = (state != null && state.config != null) ? state.config.getLanguage() : null;
            String val = Assets.translate(lang, key);
            if (val != null && !val.isEmpty()) return val;
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    /**
     * Creates a styled tab button with standard 9-patch backgrounds.
     */
    private TextButton createButton(String text, Runnable onClick) {
        TextButton.TextButtonStyle st = new TextButton.TextButtonStyle();
        st.font = Assets.getFontFor(text);

        NinePatchDrawable up = Assets.buttonDefaultIdlePatch != null ? new NinePatchDrawable(Assets.buttonDefaultIdlePatch) : new NinePatchDrawable(Assets.smallBoxBackdrop);
        NinePatchDrawable down = Assets.buttonDefaultActivePatch != null ? new NinePatchDrawable(Assets.buttonDefaultActivePatch) : up;

        st.up = up;
        st.over = up;
        st.down = down;
        // The checked style uses the pressed patch, so the active tab looks held down.
        // createTextButton uses the up patch for checked instead, so it never looks latched.
        st.checked = down;
        TextButton b = new TextButton(text, st);
        b.pad(6f, 12f, 6f, 12f);
        if (compact) {
            b.getLabel().setFontScale(fontScale * 1.15f);
            b.pad(15f, 30f, 15f, 30f);
        }
        b.addListener(new RunOnTap(this, onClick));
        return b;
    }

    private void refreshPreview(ShopState state) {
        Image image = renderPreview(state, state.currentOutfit());
        // On a null render the previous preview stays on screen.
        if (image != null) {
            state.previewImage.setDrawable(image.getDrawable());
            state.previewImage.invalidateHierarchy();
        }
    }

    // ---- Drawable factory helpers ----
    /**
     * Returns the plain (un-selected) button background.
     */
    private Drawable getPlainDrawable() {
        return Assets.gridBackgroundIdle != null ? Assets.gridBackgroundIdle : new NinePatchDrawable(Assets.smallBoxBackdrop);
    }

    /**
     * Returns the selected button background, falling back to plain.
     */
    private Drawable getSelectedDrawable() {
        return Assets.gridBackgroundActive != null ? Assets.gridBackgroundActive : getPlainDrawable();
    }

    /**
     * Creates a 1×1 fully transparent drawable.
     */
    private static Drawable createTransparentDrawable() {
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(0f, 0f, 0f, 0f);
        pm.fill();
        Texture tex = new Texture(pm);
        pm.dispose();
        return new TextureRegionDrawable(new TextureRegion(tex));
    }

    private static Texture createWhiteTexture() {
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE);
        pm.fill();
        Texture tex = new Texture(pm);
        pm.dispose();
        return tex;
    }

    public void close() {
        dismiss();
    }

    /**
     * Leave shop: send ready and close.
     */
    void leaveShop() {
        // leaving is never reset, so ready is sent at most once per instance. open always builds a
        // new instance.
        if (leaving) return;
        leaving = true;
        try {
            this.connection.markRefreshPending();
            this.connection.sendReady();
        } catch (Exception e) {
            Gdx.app.error("OutfitShop", "Failed to send RequestLeaveShop", e);
        } finally {
            dismiss();
        }
    }

    /**
     * Creates a dark semi-transparent image covering the stage area
     * and fades it in.
     */
    private Actor createDimmer() {
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE);
        pm.fill();
        Texture tex = new Texture(pm);
        pm.dispose();
        dimTexture = tex;
        Image dim = new Image(new TextureRegionDrawable(new TextureRegion(tex)));

        float aw = stageWidth > 0 ? stageWidth : (overlay != null ? overlay.getWidth() : Gdx.graphics.getWidth());
        float ah = stageHeight > 0 ? stageHeight : (overlay != null ? overlay.getHeight() : Gdx.graphics.getHeight());

        dim.setSize(aw, ah);
        // The texture is white and the actor color tints it. It starts fully transparent and fades
        // to black at alpha 0.55 over 0.12 s.
        dim.setColor(0, 0, 0, 0f);
        dim.addAction(Actions.color(new Color(0, 0, 0, 0.55f), 0.12f, Interpolation.smooth));
        // The dimmer is touchable and covers the whole stage, so any touch outside the panel lands
        // on it. Nothing beneath the overlay gets hit.
        dim.setTouchable(Touchable.enabled);
        dim.addListener(new TouchConsumer(this));
        return dim;
    }

    /**
     * Slides the panel out and removes the overlay.
     */
    private void dismiss() {
        if (overlay == null) return;
        try {
            if (panel != null) {
                // Slide panel out to the left then clean up
                panel.addAction(Actions.sequence(
                        Actions.moveTo(-panel.getWidth(), panel.getY(), 0.2f, Interpolation.smooth),
                        Actions.run(() -> {
                            if (overlay != null) overlay.remove();
                            if (dimTexture != null) dimTexture.dispose();
                            overlay = null;
                            panel = null;
                            dimmer = null;
                        })
                ));
            } else {
                overlay.remove();
                if (dimTexture != null) dimTexture.dispose();
                overlay = null;
                panel = null;
                dimmer = null;
            }
        } catch (Throwable t) {
            // ignored
        }
    }
}
