/*
 * Holds the game's UI assets in public static fields and builds them in a fixed order.
 * loadTextures queues every pack1 PNG on one shared AssetManager and blocks until they are loaded.
 * loadGraphics then takes those textures into plain fields, nine-patches, region arrays and
 * looping quest-icon animations, and also sets up fonts, translations, audio and the dictionary.
 * reload builds whole resource groups through separate loader objects and marks each group in
 * loadedGroups so it is built once until clearLoaded, clearLocalData or an asset-manager rebuild
 * clears the mark. Font choice is spread over initFonts, applyLanguageFont, getFontFor and
 * setLabelText, which share the defaultFont, thaiFont, laoFont and currentFont fields.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.XmlReader;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so one set of assets is shared by the whole program. Fields stay null
 * until loadGraphics, initFonts or reload assign them.
 */
public class Assets {
    /** Skill icon textures keyed by skill id. */
    public static HashMap<Integer, TextureRegion> regionsById
            = new HashMap<Integer, TextureRegion>();

    /** Font chosen for the current language. */
    public static BitmapFont activeFont;

    /**
     * These textures are owned by the shared asset manager and are fetched through loadTexture.
     * They stop being usable once that manager is disposed or replaced.
     */
    public static Texture playerStatusBackdrop, monsterStatusBackdrop;
    public static Texture statusBarGrey, statusBarHealth, statusBarMana;
    public static Texture statusBarMonster, statusBarXp;
    /**
     * Built in loadGraphics with 2-pixel fixed left and right edges and no top or bottom border,
     * so a bar stretches only across its middle.
     */
    public static NinePatch statusBarGreyPatch, statusBarHealthPatch, statusBarManaPatch;
    public static NinePatch statusBarMonsterPatch, statusBarXpPatch;
    public static Texture checkboxActive, checkboxIdle, deleteButtonIdle, deleteButtonActive;
    public static Texture settingsIdle, settingsActive;
    /**
     * Built through loadNinePatch, so each texture must already be loaded by loadTextures and gets
     * linear filtering.
     */
    public static NinePatch smallBoxBackdrop, contextMenuBackdrop, loadingBarPatch, loadingBarBackdropPatch;
    public static NinePatch textfieldIdlePatch, targetWhitePatch, targetRedPatch;
    public static Texture loadingBackground;

    /**
     * Assigned by the GRAPHICS case of reload. If a loader's constructor or load call throws, its
     * field keeps its earlier value, which is null on the first run.
     */
    public static SubOutfitLoader subOutfitLoaderRef;
    public static OutfitLoader outfitLoaderRef;
    public static CreatureLoader mobLoaderRef;
    public static LightSourceLoader lightLoaderRef;
    /**
     * Set by loadDictionary only when a dictionary file exists and the ShortTable constructor
     * succeeds. Otherwise it keeps its previous value.
     */
    public static ShortTable dictionaryRef;
    public static TileCache tileCacheRef;

    public static NinePatch chatBackdropPatch;
    public static NinePatch goldPlatinumPatch;

    public static Texture skillAttackActive, skillAttackIdle;
    public static Texture skillDefenseActive, skillDefenseIdle;
    public static Texture amuletActive, amuletIdle;
    public static Texture armorActive, armorIdle;
    public static Texture capeEquippedActive, capeEquippedIdle;
    public static Texture equippedActive, equippedIdle;
    public static Texture helmetActive, helmetIdle;
    public static Texture legsActive, legsIdle;
    public static Texture ringActive, ringIdle;
    public static Texture shieldActive, shieldIdle;
    public static Texture inventoryActive, inventoryIdle;
    public static Texture showChatIdle, showChatActive;
    /** The joystick toggle's picture. */
    public static Texture toggleIcon;
    public static Texture menuActive, menuIdle, marketplaceActive, marketplaceIdle;
    public static Texture contextAttack, contextTalk, contextGo, contextDrop;
    public static Texture contextLookMagnifier, contextUseEquip, contextTake;
    public static Texture indicatorTriangleMarker;
    public static Texture chatPublicActive, chatPublicIdle, chatGlobalActive, chatGlobalIdle;
    public static Texture chatGuildActive, chatGuildIdle;
    /**
     * A 1-pixel-wide white texture whose height is the current font's line height. It is built at
     * the end of loadGraphics, after the language font has been picked.
     */
    public static Drawable emptyDrawable;
    public static NinePatch targetCyanPatch;
    public static NinePatch textfieldActivePatch;
    /**
     * Nine-slice drawables over clamp-wrapped textures. The grid backgrounds use 5-pixel borders
     * and the interface backdrop uses 8-pixel borders.
     */
    public static Drawable interfaceBackdrop, gridBackgroundIdle, gridBackgroundActive;
    public static NinePatch vocationIdlePatch, vocationActivePatch;

    public static Texture newsTexture, menuScreenBackdrop;
    public static Texture backButtonIdle, backButtonActive, closeButtonIdle, closeButtonActive;
    public static Texture lockIdle, lockActive;
    public static NinePatch mainMenuPatch, questLogPatch, headerPatch, paymentHeaderPatch, headerListboxPatch;
    public static NinePatch listItemIdlePatch, listItemActivePatch;
    public static NinePatch listItemHighlightedIdlePatch, listItemHighlightedActivePatch;
    public static NinePatch conversationPatch;
    public static NinePatch buttonDefaultIdlePatch, buttonDefaultActivePatch;
    public static NinePatch buttonGreenIdlePatch, buttonGreenActivePatch;

    public static Texture spritesBackdrop;
    /**
     * Four 118×118 slices taken side by side from the top row of spritesBackdrop.
     */
    public static TextureRegion spriteRegion0, spriteRegion1, spriteRegion2, spriteRegion3;
    public static Texture characterAddTexture, flagEnglish, flagIndonesian;
    public static Texture flagMalay, flagPortuguese, flagThai, flagPolish, flagSpanish;
    public static TileLoader tileLoaderRef;
    public static ItemLoader itemLoaderRef;
    public static EffectLoader effectLoaderRef;
    public static IconLoader iconLoaderRef;
    /**
     * 48 regions cut from a 6×8 grid of 32-pixel cells, stored row by row.
     */
    public static TextureRegion[] skillIconRegions;
    public static Texture chatPrivateActive, chatPrivateIdle, okChatActive, okChatIdle;
    public static Texture passwordHideIdle, passwordHideActive, passwordShowIdle, passwordShowActive;
    public static Texture randomizeIdle, randomizeActive;
    /**
     * 30 regions from two rows of fifteen 23-pixel cells. The index is row × 15 + column.
     */
    public static TextureRegion[] iconSymbolRegions;
    /**
     * 45 regions from three rows of fifteen 23-pixel cells, indexed the same way as
     * iconSymbolRegions.
     */
    public static TextureRegion[] statusSymbolRegions;
    public static Texture gotoIndicator;
    /**
     * Covers the whole goto texture, which uses linear filtering rather than the nearest filtering
     * the icon sheets use.
     */
    public static TextureRegion gotoIndicatorRegion;
    public static Texture gotoWalkIndicator;
    public static TextureRegion gotoWalkIndicatorRegion;
    /**
     * Incremental fonts draw new glyphs from their generator on demand, so the generators are kept
     * alive until disposeFonts.
     */
    public static FreeTypeFontGenerator defaultFontGenerator, thaiFontGenerator, laoFontGenerator;
    /**
     * currentFont and activeFont are always assigned together and point at one of the three
     * generated fonts. currentFont is also the font measured when emptyDrawable is built.
     */
    public static BitmapFont defaultFont, thaiFont, laoFont, currentFont;

    /**
     * Creates a font whose glyphs are rasterised when first used, with full hinting and the same
     * filter for shrinking and enlarging. initFonts passes 16 with nearest filtering on desktop.
     */
    private static BitmapFont generateFont(FreeTypeFontGenerator gen, int size, Texture.TextureFilter filter) {
        FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
        p.size = size;
        p.incremental = true;
        p.hinting = FreeTypeFontGenerator.Hinting.Full;
        p.minFilter = filter;
        p.magFilter = filter;
        return gen.generateFont(p);
    }

    /**
     * The texture comes from the asset manager through loadTexture, so the path must be one that
     * loadTextures queued. l, r, t and b are the fixed border widths in pixels.
     */
    private static NinePatch loadNinePatch(String p, int l, int r, int t, int b) {
        return new NinePatch(loadTexture(p), l, r, t, b);
    }

    /**
     * Looping animations keyed by id. loadGraphics registers ids 1 to 3, and registering an id
     * again replaces its animation.
     */
    private static final IntMap<Animation<TextureRegion>> animations = new IntMap<Animation<TextureRegion>>();

    /**
     * Returns null for an id of zero or less, or for an id with no registered animation. Otherwise
     * it returns the looping frame for the time: with 4 frames of 0.15 s, time 0.65 gives frame 4,
     * which wraps to frame 0.
     */
    public static TextureRegion getAnimationFrame(int id, float time) {
        if (id <= 0) return null;
        Animation<TextureRegion> animation = animations.get(id);
        if (animation == null) return null;
        return animation.getKeyFrame(time, true);
    }

    /** Makes a TextureRegion without storing it. */
    private static TextureRegion createRegion(Texture sheet, int x, int y, int w, int h) {
        return new TextureRegion(sheet, x, y, w, h);
    }

    /** Shrinks a region's texture coordinates by the given number of pixels on every side. */
    private static void insetRegion(TextureRegion region, float inset) {
        // Converts a pixel inset into texture units. For a hypothetical 512-pixel-wide sheet, an
        // inset of 0.05 adds about 0.0000977 to u and subtracts the same from u2, so sampling
        // stays just inside the cell.
        Texture sheet = region.getTexture();
        float du = inset / sheet.getWidth();
        float dv = inset / sheet.getHeight();
        region.setU(region.getU() + du);
        region.setV(region.getV() + dv);
        region.setU2(region.getU2() - du);
        region.setV2(region.getV2() - dv);
    }

    /**
     * Maps a language code to its id-to-text table. Each non-English table starts as a copy of the
     * English one, so an id missing from a language still finds the English text.
     */
    public static final Map<String, Map<String, String>> translations = new HashMap<String, Map<String, String>>();
    /**
     * This order drives both loadLanguages and the cycling in nextLanguage. "lo" is not in the
     * list, although applyLanguageFont accepts it.
     */
    public static final String[] languageCodes = { "en", "id", "ms", "pt", "th", "pl", "es" };

    /**
     * Returns the id itself when the language is not loaded or the id is unknown. An id whose text
     * is empty returns the empty string, because the check uses containsKey.
     */
    public static String translate(String langCode, String id) {
        Map<String, String> langMap = translations.get(langCode);
        if (langMap != null && langMap.containsKey(id)) {
            return langMap.get(id);
        }
        return id;
    }

    /**
     * Reads an XML tree of file, then body, then trans-unit elements, keeping each unit's id
     * attribute and the text of its source child. A missing file gives an empty map. A parse error
     * is logged, and any entries read before the error are kept.
     */
    private static Map<String, String> loadLanguageFile(XmlReader reader, String lang) {
        Map<String, String> map = new HashMap<String, String>();
        // For example, "pt" gives "lang/pt/dorvabex_lang_pt.xml". A copy in local storage takes
        // precedence over the bundled one.
        String relPath = "lang/" + lang + "/dorvabex_lang_" + lang + ".xml";
        // The override copy lives under the DORVABEX folder in local storage, and the internal
        // copy is used only when that file is absent.
        String localStorage = Gdx.files.getLocalStoragePath() + "DORVABEX/";
        FileHandle fh = Gdx.files.absolute(localStorage + relPath);
        if (!fh.exists()) fh = Gdx.files.internal(relPath);
        if (!fh.exists()) {
            Gdx.app.error("Assets", "Arquivo de idioma nao encontrado: " + relPath);
            return map;
        }
        try {
            XmlReader.Element root = reader.parse(fh);
            XmlReader.Element fileElem = root.getChildByName("file");
            if (fileElem == null) return map;
            XmlReader.Element bodyElem = fileElem.getChildByName("body");
            if (bodyElem == null) return map;
            // Units without an id or without a source element are skipped. When two units share an
            // id, the later one wins.
            for (XmlReader.Element unitElem : bodyElem.getChildrenByName("trans-unit")) {
                String idAttr = unitElem.getAttribute("id");
                XmlReader.Element sourceElem = unitElem.getChildByName("source");
                if (idAttr != null && sourceElem != null) {
                    // A source element with no text is stored as an empty string; other text is
                    // trimmed.
                    map.put(idAttr, sourceElem.getText() != null ? sourceElem.getText().trim() : "");
                }
            }
        } catch (Exception e) {
            Gdx.app.error("Assets", "Arquivo de idioma ilegivel: " + relPath, e);
        }
        return map;
    }

    /** Creates the fonts if any is missing and makes the default font current. */
    public static void initFonts() {
        // Fonts are generated only when at least one of the three is missing. In that case all
        // three are generated again, and only the current font is reset when all already exist.
        if (defaultFont != null && thaiFont != null && laoFont != null) {
            currentFont = defaultFont;
            activeFont = defaultFont;
            return;
        }
        int size;
        Texture.TextureFilter filter;
        // Mobile scales the size with screen density and uses linear filtering; desktop stays at 16 with nearest.
        if (Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS) {
            // The size follows screen density and is truncated: density 2.0 gives 2 × 16 × 0.5 =
            // 16, density 3.0 gives 24, and density 1.3 gives 10.4, which becomes 10.
            size = (int) (Gdx.graphics.getDensity() * 16f * 0.5f);
            filter = Texture.TextureFilter.Linear;
        } else {
            size = 16;
            filter = Texture.TextureFilter.Nearest;
        }

        // Each generator reads a bundled internal file, and its font uses the same size and filter
        // as the other two.
        defaultFontGenerator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_default.ttf"));
        defaultFont = generateFont(defaultFontGenerator, size, filter);

        thaiFontGenerator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_thai.ttf"));
        thaiFont = generateFont(thaiFontGenerator, size, filter);

        laoFontGenerator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_lao.ttf"));
        laoFont = generateFont(laoFontGenerator, size, filter);

        // A fresh set always starts on the default font; applyLanguageFont switches it afterwards.
        currentFont = defaultFont;
        activeFont = defaultFont;
    }

    public static void playSound(int effectId) {
        // Hands the id straight to AudioManager with no checks here.
        AudioManager.playSound(effectId);
    }

    /** Splits the first row of a sheet into looping frames, flipping them vertically when requested. */
    private static void registerAnimation(int id, Texture tex, int fW, int fH, int numFR, float dur, boolean flip) {
        // Cuts the whole sheet into fW × fH cells but takes frames only from the first row. numFR
        // must not exceed the cells in that row, or the array access throws.
        TextureRegion[][] tmp = TextureRegion.split(tex, fW, fH);
        TextureRegion[] frames = new TextureRegion[numFR];
        for (int i = 0; i < numFR; ++i) {
            frames[i] = tmp[0][i];
            // flip(false, true) mirrors each frame vertically. The split regions are fresh
            // objects, so flipping them touches only this animation.
            if (flip) frames[i].flip(false, true);
        }
        Animation<TextureRegion> a = new Animation<TextureRegion>(dur, frames);
        // Looping mode makes getAnimationFrame wrap past the last frame instead of holding it.
        a.setPlayMode(Animation.PlayMode.LOOP);
        animations.put(id, a);
    }

    /**
     * Queues the UI textures and waits until they are loaded.
     */
    public static void loadTextures(Settings client) {
        // Stored so that finishLoading can queue the same textures again after it rebuilds the
        // asset manager.
        assetsClient = client;
        // These calls only queue the loads, and nothing is read until finishLoading. Every path
        // that loadGraphics passes to loadTexture or loadNinePatch must be queued here, because
        // AssetManager.get throws for an asset that is not loaded. The skill icon PNGs are read
        // directly and are not queued.
        assetManager.load("pack1/news_1.png", Texture.class);
        assetManager.load("pack1/npc_can_take_quest_icon.png", Texture.class);
        assetManager.load("pack1/npc_done_quest_icon.png", Texture.class);
        assetManager.load("pack1/npc_incomplete_quest_icon.png", Texture.class);
        assetManager.load("pack1/icons_symbols.png", Texture.class);
        assetManager.load("pack1/statussymbolsicons_125.png", Texture.class);
        assetManager.load("pack1/goto_indicator.png", Texture.class);
        assetManager.load("pack1/goto_walk_indicator.png", Texture.class);
        assetManager.load("pack1/background_playerstatus_125.png", Texture.class);
        assetManager.load("pack1/backdrop_monsterstatus_125.png", Texture.class);
        assetManager.load("pack1/statusbar_grey_125.png", Texture.class);
        assetManager.load("pack1/statusbar_health_125.png", Texture.class);
        assetManager.load("pack1/statusbar_mana_125.png", Texture.class);
        assetManager.load("pack1/statusbar_monster_125.png", Texture.class);
        assetManager.load("pack1/statusbar_xp_125.png", Texture.class);
        assetManager.load("pack1/target_white.png", Texture.class);
        assetManager.load("pack1/target_red.png", Texture.class);
        assetManager.load("pack1/target_cyan.png", Texture.class);
        assetManager.load("pack1/tile_button_ShowChat_idle_175.png", Texture.class);
        assetManager.load("pack1/tile_button_ShowChat_active_175.png", Texture.class);
        assetManager.load("pack1/tile_button_joystick_175.png", Texture.class);
        assetManager.load("pack1/goldplatinum_status.png", Texture.class);
        assetManager.load("pack1/backdrop_chat.png", Texture.class);
        assetManager.load("pack1/grid_background_idle.png", Texture.class);
        assetManager.load("pack1/grid_background_active.png", Texture.class);
        assetManager.load("pack1/backdrop_mainmenu.png", Texture.class);
        assetManager.load("pack1/backdrop_header.png", Texture.class);
        assetManager.load("pack1/backdrop_paymentheader.png", Texture.class);
        assetManager.load("pack1/backdrop_header-listbox.png", Texture.class);
        assetManager.load("pack1/textfield_listitem_idle.png", Texture.class);
        assetManager.load("pack1/textfield_listitem_active.png", Texture.class);
        assetManager.load("pack1/textfield_listitem_highlighted_idle.png", Texture.class);
        assetManager.load("pack1/textfield_listitem_highlighted_active.png", Texture.class);
        assetManager.load("pack1/conversation_backdrop.png", Texture.class);
        assetManager.load("pack1/button_back_idle_125.png", Texture.class);
        assetManager.load("pack1/button_back_active_125.png", Texture.class);
        assetManager.load("pack1/tile_button_close_idle_175.png", Texture.class);
        assetManager.load("pack1/tile_button_close_active_175.png", Texture.class);
        assetManager.load("pack1/backdrop_menuscreen_125.png", Texture.class);
        assetManager.load("pack1/checkbox_active_125.png", Texture.class);
        assetManager.load("pack1/checkbox_idle_125.png", Texture.class);
        assetManager.load("pack1/button_default_idle.png", Texture.class);
        assetManager.load("pack1/button_default_active.png", Texture.class);
        assetManager.load("pack1/button_green_idle.png", Texture.class);
        assetManager.load("pack1/button_green_active.png", Texture.class);
        assetManager.load("pack1/button_delete_idle_125.png", Texture.class);
        assetManager.load("pack1/button_delete_active_125.png", Texture.class);
        assetManager.load("pack1/lock_idleTexture.png", Texture.class);
        assetManager.load("pack1/lock_activeTexture.png", Texture.class);
        assetManager.load("pack1/settings_idle.png", Texture.class);
        assetManager.load("pack1/settings_active.png", Texture.class);
        assetManager.load("pack1/backdrop_smallbox.png", Texture.class);
        assetManager.load("pack1/textfield_usertext_Idle.png", Texture.class);
        assetManager.load("pack1/textfield_usertext_Active.png", Texture.class);
        assetManager.load("pack1/statusbar_loading.png", Texture.class);
        assetManager.load("pack1/statusbar_loading_backdrop.png", Texture.class);
        assetManager.load("pack1/vocation_background_idle.png", Texture.class);
        assetManager.load("pack1/QuestLog.png", Texture.class);
        assetManager.load("pack1/backdrop_button_contextmenu_idle.png", Texture.class);
        assetManager.load("pack1/backdrop_button_contextmenu_active.png", Texture.class);
        assetManager.load("pack1/vocation_background_active.png", Texture.class);
        assetManager.load("pack1/tile_button_contextmenu_attack_175.png", Texture.class);
        assetManager.load("pack1/tile_button_contextmenu_talk_175.png", Texture.class);
        assetManager.load("pack1/tile_button_contextmenu_go_175.png", Texture.class);
        assetManager.load("pack1/tile_button_contextmenu_drop_175.png", Texture.class);
        assetManager.load("pack1/tile_button_contextmenu_lookmagnifier_175.png", Texture.class);
        assetManager.load("pack1/tile_button_contextmenu_useequip_175.png", Texture.class);
        assetManager.load("pack1/tile_button_contextmenu_take_175.png", Texture.class);
        assetManager.load("pack1/indicator_trianglemarker.png", Texture.class);
        assetManager.load("pack1/backdrop_sprites_125.png", Texture.class);
        assetManager.load("pack1/backdrop_interface.png", Texture.class);
        assetManager.load("pack1/Mainmenu_CharacterAdd_125.png", Texture.class);
        assetManager.load("pack1/button_skillAttack_active.png", Texture.class);
        assetManager.load("pack1/button_skillAttack_idle.png", Texture.class);
        assetManager.load("pack1/button_skillDefense_active.png", Texture.class);
        assetManager.load("pack1/button_skillDefense_idle.png", Texture.class);
        assetManager.load("pack1/button_amulet_active_175.png", Texture.class);
        assetManager.load("pack1/button_amulet_idle_175.png", Texture.class);
        assetManager.load("pack1/button_armor_active_175.png", Texture.class);
        assetManager.load("pack1/button_armor_idle_175.png", Texture.class);
        assetManager.load("pack1/button_equipped_active_175.png", Texture.class);
        assetManager.load("pack1/cape_button_equipped_active_175.png", Texture.class);
        assetManager.load("pack1/cape_button_equipped_idle_175.png", Texture.class);
        assetManager.load("pack1/button_equipped_idle_175.png", Texture.class);
        assetManager.load("pack1/button_helmet_active_175.png", Texture.class);
        assetManager.load("pack1/button_helmet_idle_175.png", Texture.class);
        assetManager.load("pack1/button_legs_active_175.png", Texture.class);
        assetManager.load("pack1/button_legs_idle_175.png", Texture.class);
        assetManager.load("pack1/button_ring_active_175.png", Texture.class);
        assetManager.load("pack1/button_ring_idle_175.png", Texture.class);
        assetManager.load("pack1/button_shield_active_175.png", Texture.class);
        assetManager.load("pack1/button_shield_idle_175.png", Texture.class);
        assetManager.load("pack1/tile_button_inventory_active_175.png", Texture.class);
        assetManager.load("pack1/tile_button_inventory_idle_175.png", Texture.class);
        assetManager.load("pack1/tile_button_menu_active_175.png", Texture.class);
        assetManager.load("pack1/tile_button_menu_idle_175.png", Texture.class);
        assetManager.load("pack1/button_marketplace_active.png", Texture.class);
        assetManager.load("pack1/button_marketplace_idle.png", Texture.class);
        assetManager.load("pack1/button_passwordhide_idle_150.png", Texture.class);
        assetManager.load("pack1/button_passwordhide_active_150.png", Texture.class);
        assetManager.load("pack1/button_passwordshow_idle_150.png", Texture.class);
        assetManager.load("pack1/button_passwordshow_active_150.png", Texture.class);
        assetManager.load("pack1/button_randomize_idle_150.png", Texture.class);
        assetManager.load("pack1/button_randomize_active_150.png", Texture.class);
        assetManager.load("pack1/tile_button_chat-public_active_175.png", Texture.class);
        assetManager.load("pack1/tile_button_chat-public_idle_175.png", Texture.class);
        assetManager.load("pack1/tile_button_chat-global_active_175.png", Texture.class);
        assetManager.load("pack1/tile_button_chat-global_idle_175.png", Texture.class);
        assetManager.load("pack1/tile_button_chat-guild_active_175.png", Texture.class);
        assetManager.load("pack1/tile_button_chat-guild_idle_175.png", Texture.class);
        assetManager.load("pack1/tile_button_chat-private_active_175.png", Texture.class);
        assetManager.load("pack1/tile_button_chat-private_idle_175.png", Texture.class);
        assetManager.load("pack1/button_okchat_active_125.png", Texture.class);
        assetManager.load("pack1/button_okchat_idle_125.png", Texture.class);
        assetManager.load("pack1/flags_eng_125.png", Texture.class);
        assetManager.load("pack1/flags_indo_125.png", Texture.class);
        assetManager.load("pack1/flags_malay_125.png", Texture.class);
        assetManager.load("pack1/flags_pt_125.png", Texture.class);
        assetManager.load("pack1/flags_thai_125.png", Texture.class);
        assetManager.load("pack1/flags_pl_125.png", Texture.class);
        assetManager.load("pack1/flags_es_125.png", Texture.class);
        assetManager.load("pack1/skill_icons.png", Texture.class);
        assetManager.load("pack1/loading_bg.png", Texture.class);
        // Blocks until the queue is empty. On a shut-down or disposed manager it rebuilds the
        // manager and repeats this method once.
        finishLoading();
    }

    /**
     * Owned here: buildBackdrop replaces it and disposeFonts disposes it.
     */
    public static Texture gameBackdrop;

    /** Renders a new backdrop texture, disposing the previous one. */
    public static void buildBackdrop(Settings client, int altId, int mainId, int thirdLayerId,
            int secondLayerId, int firstLayerId, int spare1, int color2, int color1, int color3, int color4, int spare2) {
        // The previous texture is disposed before the new one is made, so any holder of the old
        // reference must drop it.
        if (gameBackdrop != null) gameBackdrop.dispose();
        // All eleven arguments after client are passed to setState unchanged and in the same
        // order.
        dorvabex.render.SpriteStackActor stack = new dorvabex.render.SpriteStackActor(client);
        stack.setState(altId, mainId, thirdLayerId, secondLayerId, firstLayerId, spare1, color2, color1, color3, color4, spare2);
        gameBackdrop = stack.renderToTexture();
    }
    /**
     * True only while finishLoading is re-running loadTextures, so a second failure during that
     * run throws instead of recursing.
     */
    private static boolean rebuildingAssets;

    /**
     * A null label is ignored. The font is chosen from the characters in the text, and null text
     * draws with the default font and shows as "".
     */
    public static void setLabelText(Label label, String text) {
        if (label == null) return;
        BitmapFont needed = getFontFor(text);
        Label.LabelStyle ls = label.getStyle();
        // The style is copied rather than edited, because one LabelStyle can be shared by many
        // labels. No copy is made when the font already matches.
        if (ls != null && ls.font != needed) {
            Label.LabelStyle fresh = new Label.LabelStyle(ls);
            fresh.font = needed;
            label.setStyle(fresh);
        }
        label.setText(text == null ? "" : text);
    }

    private static void disposeQuietly(Disposable d) {
        // A null argument is ignored, and any Throwable thrown while disposing is printed instead
        // of propagating.
        if (d == null) return;
        try {
            d.dispose();
        } catch (Throwable t) {
            System.out.println("[Assets] dispose skipped for " + d.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Groups that reload has already handled. Entries are removed by clearLoaded and cleared by
     * clearLocalData and by the asset-manager rebuild in finishLoading.
     */
    private static final Set<ResourceKind> loadedGroups = new HashSet<ResourceKind>();
    private static Settings assetsClient;

    public static void clearLoaded(ResourceKind[] groups) {
        // Removing a group that is not marked does nothing. Removed groups are built again on the
        // next reload that asks for them.
        for (ResourceKind kind : groups) {
            loadedGroups.remove(kind);
        }
    }

    /** Loads every requested group that is not loaded yet; failures are logged and the group is still marked. */
    public static void reload(ResourceKind[] groups, Settings client) {
        AssetManager am = getAssetManager();
        // The GL limits are read and logged only on the first call.
        logGlInfo();
        // The DORVABEX folder is created before its absolute path is handed to the loaders.
        FileHandle localDir = Gdx.files.local("DORVABEX");
        localDir.mkdirs();
        // Loaders receive this absolute path, or an empty string after the Android check below.
        String localStorage = localDir.file().getAbsolutePath();
        // On Android, fall back to internal files when no local pack10 is present.
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            FileHandle bundledPack10 = Gdx.files.local("DORVABEX/pack10");
            // An empty string is passed when the local pack10 folder is missing or has no entries.
            if (!bundledPack10.exists() || bundledPack10.list().length == 0) localStorage = "";
        }
        // Groups are processed in array order. A group listed twice is built once, because it is
        // marked at the end of its first pass.
        for (ResourceKind kind : groups) {
            if (loadedGroups.contains(kind)) continue;
            switch (kind) {
                // Each loader has its own try, so one failure is logged without stopping the rest.
                // A null client makes the two loaders that read the tile size fail, and those
                // failures are logged too.
                case GRAPHICS:
                    try { iconLoaderRef = new IconLoader(am, localStorage); iconLoaderRef.loadAll(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "IconLoader falhou", t); }
                    try { effectLoaderRef = new EffectLoader(am, localStorage); effectLoaderRef.loadEffects(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "EffectLoader falhou", t); }
                    try { lightLoaderRef = new LightSourceLoader(am, localStorage); lightLoaderRef.loadAll(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "LightLoader falhou", t); }
                    try { tileLoaderRef = new TileLoader(am, localStorage); tileLoaderRef.loadPacks(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "TileLoader falhou", t); }
                    try { itemLoaderRef = new ItemLoader(am, localStorage); itemLoaderRef.loadAll(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "ItemLoader falhou", t); }
                    try { mobLoaderRef = new CreatureLoader(am, localStorage, client.getTileSize()); mobLoaderRef.loadAll(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "MobLoader falhou", t); }
                    try { subOutfitLoaderRef = new SubOutfitLoader(am, localStorage); subOutfitLoaderRef.loadAll(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "SubOutfitLoader falhou", t); }
                    try { outfitLoaderRef = new OutfitLoader(am, localStorage, client.getTileSize(), client.getTileSize()); outfitLoaderRef.loadOutfits(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "OutfitLoader falhou", t); }
                    break;
                // loadMap does nothing, so this case only marks the group.
                case MAP: try { loadMap(client); } catch (Throwable t) { Gdx.app.error("Assets.reload", "loadClientMap falhou", t); } break;
                case SOUND: try {
                        final String localPath = Gdx.files.getLocalStoragePath() + "DORVABEX/pack5/";
                        // Playing sounds are stopped before the audio system is set up again from
                        // the pack5 folder. The volumes are then taken from the settings.
                        AudioManager.stopAll();
                        AudioManager.initialize(localPath);
                        AudioManager.setEffectsVolume(client.getSfxVolume());
                        AudioManager.setMusicVolume(client.getAmbientVolume());
                    } catch (Throwable t) { Gdx.app.error("Assets.reload", "Audio reload falhou", t); }
                    break;
                case DICTIONARY: try { loadDictionary(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "loadDictionary falhou", t); } break;
                // loadLanguages clears the table again itself, so the result is the same.
                case LANGUAGE: try { translations.clear(); loadLanguages(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "loadLanguage falhou", t); } break;
                default:
                    break;
            }
            // A group that failed is retried only after clearLoaded or clearLocalData removes this
            // mark.
            loadedGroups.add(kind);
        }
    }

    static boolean isAbsolutePath(String p) {
        // For example, "C:\x" and "d:/x" match the drive pattern and "/data" matches the slash
        // test. "C:x", "pack1/a.png" and null all return false.
        return p != null && (p.matches("^[A-Za-z]:[\\\\/].*") || p.startsWith("/"));
    }

    public static Texture getFlagTexture(String langCode) {
        // The match is case-sensitive: "PT", "lo" and any other unlisted code return the English
        // flag. The result is null if loadGraphics has not run yet.
        if (langCode == null) return flagEnglish;
        switch (langCode) {
            case "en": return flagEnglish;
            case "id": return flagIndonesian;
            case "ms": return flagMalay;
            case "pt": return flagPortuguese;
            case "th": return flagThai;
            case "pl": return flagPolish;
            case "es": return flagSpanish;
            default: return flagEnglish;
        }
    }

    /**
     * Deletes everything in the local DORVABEX folder except map, pack5 and settings.xml,
     * and marks all resource groups as not loaded.
     */
    public static void clearLocalData() {
        // Works on the same DORVABEX folder inside local storage that the loaders and the audio
        // and language overrides read.
        String base = Gdx.files.getLocalStoragePath() + "DORVABEX";
        FileHandle dir = Gdx.files.absolute(base);
        // Nothing happens if the DORVABEX folder is missing or is a plain file.
        if (!dir.exists() || !dir.isDirectory()) return;
        for (FileHandle child : dir.list()) {
            String name = child.name();
            // Names are compared exactly and case-sensitively, so "Map" would be deleted.
            if ("map".equals(name) || "pack5".equals(name) || "settings.xml".equals(name)) continue;
            if (child.isDirectory()) child.deleteDirectory(); else child.delete();
        }
        // Clearing every mark makes the next reload build all the groups it is given.
        loadedGroups.clear();
    }

    public static void loadGraphics(Settings client) {
        // initFonts must run first, because applyLanguageFont returns early while defaultFont is
        // null and the emptyDrawable step below reads currentFont. loadTextures must already have
        // finished.
        initFonts();
        applyLanguageFont(client != null ? client.getLanguage() : null);
        Texture npcCan = loadTexture("pack1/npc_can_take_quest_icon.png");
        // loadTexture has just set linear filtering on this shared texture, and this call
        // overrides it. Any later loadTexture for the same path would set it back to linear.
        npcCan.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        npcCan.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // Animation ids 1, 2 and 3 each use four 32-pixel frames of 0.15 s, so one cycle lasts 0.6
        // s, and the frames are flipped vertically.
        registerAnimation(1, npcCan, 32, 32, 4, 0.15f, true);
        Texture npcDone = loadTexture("pack1/npc_done_quest_icon.png");
        npcDone.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        npcDone.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        registerAnimation(2, npcDone, 32, 32, 4, 0.15f, true);
        Texture npcIncomplete = loadTexture("pack1/npc_incomplete_quest_icon.png");
        npcIncomplete.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        npcIncomplete.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        registerAnimation(3, npcIncomplete, 32, 32, 4, 0.15f, true);
        Texture iconSym = loadTexture("pack1/icons_symbols.png");
        iconSym.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        iconSym.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // The sheet must hold at least two rows of fifteen 23-pixel cells, 345 × 46 pixels. For
        // example, row 1, column 3 is stored at index 18.
        TextureRegion[][] iconSrc = TextureRegion.split(iconSym, 23, 23);
        iconSymbolRegions = new TextureRegion[30];
        int iconIdx = 0;
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 15; c++) {
                TextureRegion region = iconSrc[r][c];
                insetRegion(region, 0.05f);
                iconSymbolRegions[iconIdx++] = region;
            }
        }
        Texture statusSym = loadTexture("pack1/statussymbolsicons_125.png");
        statusSym.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        statusSym.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // Three rows are read this time, so the sheet needs at least 345 × 69 pixels. Row 2,
        // column 0 lands at index 30.
        TextureRegion[][] statusSrc = TextureRegion.split(statusSym, 23, 23);
        statusSymbolRegions = new TextureRegion[45];
        int statusIdx = 0;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 15; c++) {
                TextureRegion region = statusSrc[r][c];
                insetRegion(region, 0.05f);
                statusSymbolRegions[statusIdx++] = region;
            }
        }
        Texture skillIcons = loadTexture("pack1/skill_icons.png");
        skillIcons.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        skillIcons.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // Six rows of eight 32-pixel cells need a 256 × 192 sheet. Row 2, column 5 lands at index
        // 21.
        TextureRegion[][] skillIconSrc = TextureRegion.split(skillIcons, 32, 32);
        skillIconRegions = new TextureRegion[48];
        int skillIconIdx = 0;
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 8; c++) {
                TextureRegion region = skillIconSrc[r][c];
                insetRegion(region, 0.05f);
                skillIconRegions[skillIconIdx++] = region;
            }
        }
        // Skill icon table. Each row maps skill id to resource filename.
        String[][] skills = {
            {"1","skillicon_warriors_vigor.png"},
            {"2","skillicon_bloodlust.png"},
            {"3","skillicon_juggernaut.png"},
            {"4","skillicon_toughness.png"},
            {"5","skillicon_titans_body.png"},
            {"6","skillicon_colossus.png"},
            {"7","skillicon_focus.png"},
            {"8","skillicon_arcane_intellect.png"},
            {"9","skillicon_archon.png"},
            {"10","skillicon_mana_barrier.png"},
            {"11","skillicon_runic_skin.png"},
            {"12","skillicon_archmage.png"}
        };
        // These icons are read straight from internal files, outside the asset manager. A missing
        // file is skipped, so regionsById can hold fewer than 12 entries. The textures of an
        // earlier load are disposed first.
        for (TextureRegion r : regionsById.values()) r.getTexture().dispose();
        regionsById.clear();
        for (String[] skill : skills) {
            try {
                // Any exception while reading, decoding or parsing a row drops only that skill's
                // entry, with no log.
                FileHandle fh = Gdx.files.internal("pack1/" + skill[1]);
                if (fh.exists()) {
                    Texture t = new Texture(fh);
                    t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                    regionsById.put(Integer.parseInt(skill[0]), new TextureRegion(t));
                }
            } catch (Exception ignored) {}
        }
        // From here on, loadTexture leaves these textures with linear filtering. They are shared
        // with the asset manager rather than copies.
        playerStatusBackdrop = loadTexture("pack1/background_playerstatus_125.png");
        monsterStatusBackdrop = loadTexture("pack1/backdrop_monsterstatus_125.png");
        statusBarGrey = loadTexture("pack1/statusbar_grey_125.png");
        statusBarHealth = loadTexture("pack1/statusbar_health_125.png");
        statusBarMana = loadTexture("pack1/statusbar_mana_125.png");
        statusBarMonster = loadTexture("pack1/statusbar_monster_125.png");
        statusBarXp = loadTexture("pack1/statusbar_xp_125.png");
        gotoIndicator = loadTexture("pack1/goto_indicator.png");
        gotoIndicator.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        gotoIndicatorRegion = new TextureRegion(gotoIndicator);
        gotoWalkIndicator = loadTexture("pack1/goto_walk_indicator.png");
        gotoWalkIndicator.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        gotoWalkIndicatorRegion = new TextureRegion(gotoWalkIndicator);
        // The status bar patches reuse the textures loaded just above instead of fetching them
        // again.
        statusBarGreyPatch = new NinePatch(statusBarGrey, 2, 2, 0, 0);
        statusBarHealthPatch = new NinePatch(statusBarHealth, 2, 2, 0, 0);
        statusBarManaPatch = new NinePatch(statusBarMana, 2, 2, 0, 0);
        statusBarMonsterPatch = new NinePatch(statusBarMonster, 2, 2, 0, 0);
        statusBarXpPatch = new NinePatch(statusBarXp, 2, 2, 0, 0);
        chatBackdropPatch = loadNinePatch("pack1/backdrop_chat.png", 8, 8, 8, 8);
        goldPlatinumPatch = loadNinePatch("pack1/goldplatinum_status.png", 8, 8, 8, 8);
        skillAttackActive = loadTexture("pack1/button_skillAttack_active.png");
        skillAttackIdle = loadTexture("pack1/button_skillAttack_idle.png");
        skillDefenseActive = loadTexture("pack1/button_skillDefense_active.png");
        skillDefenseIdle = loadTexture("pack1/button_skillDefense_idle.png");
        showChatIdle = loadTexture("pack1/tile_button_ShowChat_idle_175.png");
        showChatActive = loadTexture("pack1/tile_button_ShowChat_active_175.png");
        toggleIcon = loadTexture("pack1/tile_button_joystick_175.png");
        amuletActive = loadTexture("pack1/button_amulet_active_175.png");
        amuletIdle = loadTexture("pack1/button_amulet_idle_175.png");
        armorActive = loadTexture("pack1/button_armor_active_175.png");
        armorIdle = loadTexture("pack1/button_armor_idle_175.png");
        capeEquippedActive = loadTexture("pack1/cape_button_equipped_active_175.png");
        capeEquippedIdle = loadTexture("pack1/cape_button_equipped_idle_175.png");
        equippedActive = loadTexture("pack1/button_equipped_active_175.png");
        equippedIdle = loadTexture("pack1/button_equipped_idle_175.png");
        helmetActive = loadTexture("pack1/button_helmet_active_175.png");
        helmetIdle = loadTexture("pack1/button_helmet_idle_175.png");
        legsActive = loadTexture("pack1/button_legs_active_175.png");
        legsIdle = loadTexture("pack1/button_legs_idle_175.png");
        ringActive = loadTexture("pack1/button_ring_active_175.png");
        ringIdle = loadTexture("pack1/button_ring_idle_175.png");
        shieldActive = loadTexture("pack1/button_shield_active_175.png");
        shieldIdle = loadTexture("pack1/button_shield_idle_175.png");
        inventoryActive = loadTexture("pack1/tile_button_inventory_active_175.png");
        inventoryIdle = loadTexture("pack1/tile_button_inventory_idle_175.png");
        menuActive = loadTexture("pack1/tile_button_menu_active_175.png");
        menuIdle = loadTexture("pack1/tile_button_menu_idle_175.png");
        marketplaceActive = loadTexture("pack1/button_marketplace_active.png");
        marketplaceIdle = loadTexture("pack1/button_marketplace_idle.png");
        loadingBackground = loadTexture("pack1/loading_bg.png");
        contextAttack = loadTexture("pack1/tile_button_contextmenu_attack_175.png");
        contextTalk = loadTexture("pack1/tile_button_contextmenu_talk_175.png");
        contextGo = loadTexture("pack1/tile_button_contextmenu_go_175.png");
        contextDrop = loadTexture("pack1/tile_button_contextmenu_drop_175.png");
        contextLookMagnifier = loadTexture("pack1/tile_button_contextmenu_lookmagnifier_175.png");
        contextUseEquip = loadTexture("pack1/tile_button_contextmenu_useequip_175.png");
        contextTake = loadTexture("pack1/tile_button_contextmenu_take_175.png");
        indicatorTriangleMarker = loadTexture("pack1/indicator_trianglemarker.png");
        chatPublicActive = loadTexture("pack1/tile_button_chat-public_active_175.png");
        chatPublicIdle = loadTexture("pack1/tile_button_chat-public_idle_175.png");
        chatGlobalActive = loadTexture("pack1/tile_button_chat-global_active_175.png");
        chatGlobalIdle = loadTexture("pack1/tile_button_chat-global_idle_175.png");
        chatGuildActive = loadTexture("pack1/tile_button_chat-guild_active_175.png");
        chatGuildIdle = loadTexture("pack1/tile_button_chat-guild_idle_175.png");
        chatPrivateActive = loadTexture("pack1/tile_button_chat-private_active_175.png");
        chatPrivateIdle = loadTexture("pack1/tile_button_chat-private_idle_175.png");
        okChatActive = loadTexture("pack1/button_okchat_active_125.png");
        okChatIdle = loadTexture("pack1/button_okchat_idle_125.png");
        passwordHideIdle = loadTexture("pack1/button_passwordhide_idle_150.png");
        passwordHideActive = loadTexture("pack1/button_passwordhide_active_150.png");
        passwordShowIdle = loadTexture("pack1/button_passwordshow_idle_150.png");
        passwordShowActive = loadTexture("pack1/button_passwordshow_active_150.png");
        randomizeIdle = loadTexture("pack1/button_randomize_idle_150.png");
        randomizeActive = loadTexture("pack1/button_randomize_active_150.png");
        Texture gridIdleTexture = loadTexture("pack1/grid_background_idle.png");
        gridIdleTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // The texture is set to clamp at its edges before the nine-slice drawable with 5-pixel
        // borders is built over it.
        gridBackgroundIdle = new dorvabex.patch.NineSliceDrawable(gridIdleTexture, 5, 5, 5, 5);
        Texture gridActiveTexture = loadTexture("pack1/grid_background_active.png");
        gridActiveTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        gridBackgroundActive = new dorvabex.patch.NineSliceDrawable(gridActiveTexture, 5, 5, 5, 5);
        Texture ifaceTex = loadTexture("pack1/backdrop_interface.png");
        ifaceTex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        interfaceBackdrop = new dorvabex.patch.NineSliceDrawable(ifaceTex, 8, 8, 8, 8);
        newsTexture = loadTexture("pack1/news_1.png");
        menuScreenBackdrop = loadTexture("pack1/backdrop_menuscreen_125.png");
        questLogPatch = loadNinePatch("pack1/QuestLog.png", 16, 16, 16, 16);
        mainMenuPatch = loadNinePatch("pack1/backdrop_mainmenu.png", 16, 16, 16, 16);
        headerPatch = loadNinePatch("pack1/backdrop_header.png", 32, 32, 16, 16);
        // The borders are uneven here: 32 left, 16 right, 20 top and 16 bottom.
        paymentHeaderPatch = loadNinePatch("pack1/backdrop_paymentheader.png", 32, 16, 20, 16);
        headerListboxPatch = loadNinePatch("pack1/backdrop_header-listbox.png", 16, 16, 8, 8);
        listItemIdlePatch = loadNinePatch("pack1/textfield_listitem_idle.png", 16, 16, 8, 8);
        conversationPatch = loadNinePatch("pack1/conversation_backdrop.png", 8, 8, 8, 8);
        listItemActivePatch = loadNinePatch("pack1/textfield_listitem_active.png", 16, 16, 8, 8);
        listItemHighlightedIdlePatch = loadNinePatch("pack1/textfield_listitem_highlighted_idle.png", 16, 16, 8, 8);
        listItemHighlightedActivePatch = loadNinePatch("pack1/textfield_listitem_highlighted_active.png", 16, 16, 8, 8);
        buttonDefaultIdlePatch = loadNinePatch("pack1/button_default_idle.png", 16, 16, 16, 16);
        buttonDefaultActivePatch = loadNinePatch("pack1/button_default_active.png", 16, 16, 16, 16);
        buttonGreenIdlePatch = loadNinePatch("pack1/button_green_idle.png", 16, 16, 16, 16);
        buttonGreenActivePatch = loadNinePatch("pack1/button_green_active.png", 16, 16, 16, 16);
        vocationIdlePatch = loadNinePatch("pack1/vocation_background_idle.png", 16, 16, 16, 16);
        vocationActivePatch = loadNinePatch("pack1/vocation_background_active.png", 16, 16, 16, 16);
        backButtonIdle = loadTexture("pack1/button_back_idle_125.png");
        backButtonActive = loadTexture("pack1/button_back_active_125.png");
        closeButtonIdle = loadTexture("pack1/tile_button_close_idle_175.png");
        closeButtonActive = loadTexture("pack1/tile_button_close_active_175.png");
        lockIdle = loadTexture("pack1/lock_idleTexture.png");
        lockActive = loadTexture("pack1/lock_activeTexture.png");
        checkboxActive = loadTexture("pack1/checkbox_active_125.png");
        checkboxIdle = loadTexture("pack1/checkbox_idle_125.png");
        deleteButtonIdle = loadTexture("pack1/button_delete_idle_125.png");
        deleteButtonActive = loadTexture("pack1/button_delete_active_125.png");
        settingsIdle = loadTexture("pack1/settings_idle.png");
        settingsActive = loadTexture("pack1/settings_active.png");
        contextMenuBackdrop = loadNinePatch("pack1/backdrop_button_contextmenu_idle.png", 8, 8, 8, 8);
        smallBoxBackdrop = loadNinePatch("pack1/backdrop_smallbox.png", 8, 8, 8, 8);
        // The loading bar uses 10, 7, 8 and 10 pixels for left, right, top and bottom. Its
        // backdrop below keeps only a 1-pixel left border.
        loadingBarPatch = loadNinePatch("pack1/statusbar_loading.png", 10, 7, 8, 10);
        loadingBarBackdropPatch = loadNinePatch("pack1/statusbar_loading_backdrop.png", 1, 10, 10, 10);
        textfieldIdlePatch = loadNinePatch("pack1/textfield_usertext_Idle.png", 8, 8, 8, 8);
        textfieldActivePatch = loadNinePatch("pack1/textfield_usertext_Active.png", 8, 8, 8, 8);
        targetWhitePatch = loadNinePatch("pack1/target_white.png", 8, 8, 8, 8);
        targetRedPatch = loadNinePatch("pack1/target_red.png", 8, 8, 8, 8);
        targetCyanPatch = loadNinePatch("pack1/target_cyan.png", 8, 8, 8, 8);
        spritesBackdrop = loadTexture("pack1/backdrop_sprites_125.png");
        // The slices start at x = 0, 118, 236 and 354, so the backdrop must be at least 472 pixels
        // wide and 118 tall.
        int sliceWidth = 118;
        spriteRegion0 = createRegion(spritesBackdrop, 0, 0, sliceWidth, 118);
        spriteRegion1 = createRegion(spritesBackdrop, sliceWidth, 0, sliceWidth, 118);
        spriteRegion2 = createRegion(spritesBackdrop, sliceWidth * 2, 0, sliceWidth, 118);
        spriteRegion3 = createRegion(spritesBackdrop, sliceWidth * 3, 0, sliceWidth, 118);
        characterAddTexture = loadTexture("pack1/Mainmenu_CharacterAdd_125.png");
        flagEnglish = loadTexture("pack1/flags_eng_125.png");
        flagIndonesian = loadTexture("pack1/flags_indo_125.png");
        flagMalay = loadTexture("pack1/flags_malay_125.png");
        flagPortuguese = loadTexture("pack1/flags_pt_125.png");
        flagThai = loadTexture("pack1/flags_thai_125.png");
        flagSpanish = loadTexture("pack1/flags_es_125.png");
        flagPolish = loadTexture("pack1/flags_pl_125.png");
        // The pixel height comes from the font applyLanguageFont picked above, rounded to the
        // nearest pixel: a line height of 18.6 gives a 19-pixel-tall texture.
        int rowHeight = Math.round(currentFont.getLineHeight());
        Pixmap pm = new Pixmap(1, rowHeight, Pixmap.Format.RGBA8888);
        pm.setColor(1, 1, 1, 1);
        pm.fill();
        Texture emptyTex = new Texture(pm);
        pm.dispose();
        emptyDrawable = new TextureRegionDrawable(new TextureRegion(emptyTex));
        // Languages, audio and the dictionary are also built per group by reload. loadGraphics
        // does not mark loadedGroups, so a later reload of those groups runs them again.
        loadLanguages();
        // The audio folder is pack5 under local storage, the same path the SOUND case of reload
        // uses.
        AudioManager.initialize(Gdx.files.getLocalStoragePath() + "DORVABEX/pack5/");
        // Without settings the volumes stay as they are.
        if (client != null) {
            AudioManager.setEffectsVolume(client.getSfxVolume());
            AudioManager.setMusicVolume(client.getAmbientVolume());
        }
        loadDictionary();
    }

    /** Returns the language after the given one; an unknown code counts as the first. */
    public static String nextLanguage(String current) {
        // Starting at index 0 means an unknown or null code moves on to "id". The last code, "es",
        // wraps back to "en".
        int idx = 0;
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(current)) {
                idx = i;
                break;
            }
        }
        idx = (idx + 1) % languageCodes.length;
        return languageCodes[idx];
    }

    public static void disposeFonts() {
        // Besides the fonts and generators, this disposes the backdrop and the shared asset
        // manager, after which every texture taken from that manager is unusable.
        disposeQuietly(gameBackdrop);
        gameBackdrop = null;
        disposeQuietly(currentFont);
        currentFont = null;
        disposeQuietly(defaultFont);
        defaultFont = null;
        disposeQuietly(thaiFont);
        thaiFont = null;
        disposeQuietly(laoFont);
        laoFont = null;
        disposeQuietly(defaultFontGenerator);
        defaultFontGenerator = null;
        disposeQuietly(thaiFontGenerator);
        thaiFontGenerator = null;
        disposeQuietly(laoFontGenerator);
        laoFontGenerator = null;
        // The field still points at the disposed manager. finishLoading replaces it only when a
        // later load fails with a message that mentions shutdown or disposed.
        disposeQuietly(assetManager);
    }

    public static void loadMap(Settings client) {
        // The map group needs no loading here.
    }

    /**
     * Created with ExternalFileResolver when the class is initialised. It is replaced only in
     * finishLoading.
     */
    private static AssetManager assetManager = createAssetManager();

    public static AssetManager getAssetManager() {
        return assetManager;
    }

    /** Picks the font for the given language and refreshes the UI skin. */
    public static void applyLanguageFont(String langCode) {
        // Does nothing until initFonts has created the default font.
        if (defaultFont == null) return;
        if (langCode == null) langCode = "";
        // Input is trimmed and lower-cased, so " TH " picks the Thai font and null falls through
        // to the default font.
        langCode = langCode.trim().toLowerCase();
        // If the requested script font is missing, the default font is used instead.
        if (langCode.equals("th") && thaiFont != null) {
            currentFont = thaiFont;
            activeFont = thaiFont;
        } else if (langCode.equals("lo") && laoFont != null) {
            currentFont = laoFont;
            activeFont = laoFont;
        } else {
            currentFont = defaultFont;
            activeFont = defaultFont;
        }
        // The skin is refreshed on every call once the default font exists, even when the font did
        // not change.
        UiSkin.refreshFonts();
    }

    public static BitmapFont getFontFor(String text) {
        // Null or empty text gets the default font, or currentFont when there is no default font.
        if (text == null || text.isEmpty()) return defaultFont != null ? defaultFont : currentFont;
        boolean hasThai = false, hasLao = false;
        // The first character in the Thai block (U+0E00 to U+0E7F) or the Lao block (U+0E80 to
        // U+0EFF) decides the font and ends the scan. In mixed text the earliest such character
        // wins, so "ab" followed by a Thai letter gets the Thai font.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x0E00 && c <= 0x0E7F) { hasThai = true; break; }
            if (c >= 0x0E80 && c <= 0x0EFF) { hasLao = true; break; }
        }
        if (hasThai && thaiFont != null) return thaiFont;
        if (hasLao && laoFont != null) return laoFont;
        return defaultFont != null ? defaultFont : currentFont;
    }

    /**
     * Stays null until logGlInfo reads the limits successfully. It is volatile so that getGlInfo
     * on another thread sees the written string.
     */
    private static volatile String glInfo = null;
    /**
     * Stays 0 until logGlInfo has run successfully.
     */
    public static int maxTextureSize = 0;
    private static boolean glInfoLogged = false;

    public static String getGlInfo() {
        return glInfo;
    }

    private static Texture loadTexture(String p) {
        // AssetManager.get throws if the path was not queued and loaded by loadTextures. Each call
        // also resets the shared texture's filter to linear.
        Texture texture = assetManager.get(p, Texture.class);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return texture;
    }

    /** Reads and logs the GL limits once. */
    public static void logGlInfo() {
        if (glInfoLogged) return;
        // The flag is set before the reads, so a failure is logged once and never retried.
        glInfoLogged = true;
        try {
            IntBuffer ib = BufferUtils.newIntBuffer(16);
            // The buffer holds 16 ints, but only the first value is read.
            Gdx.gl.glGetIntegerv(GL20.GL_MAX_TEXTURE_SIZE, ib);
            maxTextureSize = ib.get(0);
            String renderer = Gdx.gl.glGetString(GL20.GL_RENDERER);
            String version = Gdx.gl.glGetString(GL20.GL_VERSION);
            glInfo = "maxTex=" + maxTextureSize + " renderer=" + renderer + " version=" + version;
            Gdx.app.log("GLINFO", "GL_MAX_TEXTURE_SIZE=" + maxTextureSize
                    + " renderer=" + renderer + " version=" + version);
        } catch (Throwable t) {
            Gdx.app.error("GLINFO", "could not read GL limits", t);
        }
    }

    private static TextureRegion dpadFace;
    private static TextureRegion dpadAltFace;

    public static TextureRegion getDpadFace() {
        // Returns the cached region when it exists. While it is null, every call tries to load the
        // atlas again.
        if (dpadFace != null) return dpadFace;
        try {
            AssetManager am = getAssetManager();
            // The local storage path is chosen with the same Android pack10 check that reload
            // uses.
            String localStorage = Gdx.files.local("DORVABEX").file().getAbsolutePath();
            if (Gdx.app.getType() == Application.ApplicationType.Android) {
                FileHandle bundledPack10 = Gdx.files.local("DORVABEX/pack10");
                if (!bundledPack10.exists() || bundledPack10.list().length == 0) localStorage = "";
            }
            FileHandle fh = IconLoader.resolveFile(localStorage, "atlas_15.4.png", 2);
            if (fh == null) return null;
            String p = fh.file().getAbsolutePath();
            // The atlas is loaded synchronously with the manager's own finishLoading, which also
            // completes anything else queued. The rebuild recovery in the private finishLoading
            // does not cover this call.
            if (!am.isLoaded(p, Texture.class)) { am.load(p, Texture.class); am.finishLoading(); }
            Texture atlas = am.get(p, Texture.class);
            atlas.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            // The atlas holds two 128 × 128 faces side by side: the first at x = 0 and the
            // alternate at x = 128.
            dpadFace = new TextureRegion(atlas, 0, 0, 128, 128);
            dpadAltFace = new TextureRegion(atlas, 128, 0, 128, 128);
        } catch (Exception e) {
            // Errors are logged and null is returned, so a later call retries.
            Gdx.app.error("Assets", "getDpadFace failed", e);
        }
        return dpadFace;
    }

    /** Second face of the d-pad atlas; loads the atlas if needed and falls back to the first face. */
    public static TextureRegion getDpadAltFace() {
        if (dpadAltFace == null) getDpadFace();
        // The alternate face is returned when it exists; otherwise the first face, which may also
        // be null.
        return dpadAltFace != null ? dpadAltFace : dpadFace;
    }

    private static void finishLoading() {
        try {
            assetManager.finishLoading();
        } catch (GdxRuntimeException e) {
            // valueOf turns a null message into "null", which matches neither keyword and is
            // rethrown.
            String msg = String.valueOf(e.getMessage());
            // Only a GdxRuntimeException whose message mentions shutdown or disposed triggers a
            // rebuild; every other exception is rethrown.
            if (msg.contains("shutdown") || msg.contains("disposed")) {
                Gdx.app.log("Assets", "AssetManager was disposed; rebuilding it and reloading");
                if (rebuildingAssets) {
                    throw new GdxRuntimeException("AssetManager still unusable after rebuild");
                }
                rebuildingAssets = true;
                try {
                    assetManager = createAssetManager();
                    // Loaders built by reload still hold the old manager, so their groups are
                    // unmarked and will be built again on the next reload.
                    loadedGroups.clear();
                    // This repeats the whole queue through loadTextures, whose own finishLoading
                    // runs while rebuildingAssets is true, so a second failure of the same kind
                    // throws.
                    loadTextures(assetsClient);
                } finally {
                    // The flag is reset even when the repeat throws, so a later failure can
                    // attempt another rebuild.
                    rebuildingAssets = false;
                }
                return;
            }
            throw e;
        }
    }

    private static AssetManager createAssetManager() {
        // A single resolver handles both the relative pack1 paths and the absolute paths used by
        // the loaders and the d-pad atlas.
        return new AssetManager(new ExternalFileResolver());
    }

    private static void loadLanguages() {
        // English is read first and used as the base for every other language. For example, if
        // English has btn_ok and btn_back but the Portuguese file has only btn_ok, then "pt" gets
        // the Portuguese btn_ok and the English btn_back.
        translations.clear();
        XmlReader reader = new XmlReader();
        Map<String, String> enMap = loadLanguageFile(reader, "en");
        translations.put("en", enMap);
        for (String code : languageCodes) {
            if (!code.equals("en")) {
                Map<String, String> merged = new HashMap<String, String>(enMap);
                // The XML reader is reused for every file, and entries from each language's file
                // replace the English text for the same ids.
                merged.putAll(loadLanguageFile(reader, code));
                translations.put(code, merged);
            }
        }
    }

    private static void loadDictionary() {
        String localPath = Gdx.files.getLocalStoragePath() + "DORVABEX/pack3/";
        // The copy in local storage takes precedence, and the internal pack3 copy is used only
        // when that file is absent.
        FileHandle fh = Gdx.files.absolute(localPath + "dictionary040.cli");
        if (!fh.exists()) fh = Gdx.files.internal("pack3/dictionary040.cli");
        if (fh.exists()) {
            try {
                byte[] data = fh.readBytes();
                // Only IOException is caught, and it can come only from the ShortTable
                // constructor, because readBytes does not declare it. A failed read throws an
                // unchecked exception that reaches the caller, which reload catches and logs.
                dictionaryRef = new ShortTable(data);
            } catch (IOException e) {
            }
        }
    }
}
