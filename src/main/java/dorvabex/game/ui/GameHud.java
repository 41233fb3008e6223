/*
 * Builds and runs the in-game HUD on a scene2d stage. The constructor creates every widget in
 * fixed groups and wires listeners that call back into the package methods here. Public setters,
 * fed from server packets, change widgets and then call relayout, layoutStatusPanel or
 * layoutOverlays so the subclass can place them again. updatePlayerTracking runs every frame and
 * redraws both maps from the shared spawn map, the live unit map and the player's zone position.
 * The popup and the trade window each live in one field, so opening a new one removes the old one;
 * a second logout question is refused while one is open.
 */
package dorvabex.game.ui;

import app.ui.Assets;
import app.ui.CellPosition;
import app.ui.GameApp;
import app.ui.GameClient;
import app.ui.OverlayRenderer;
import app.ui.Settings;
import app.ui.SpriteAnimation;
import app.ui.UnitSprite;
import app.ui.util.ValueConsumer;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The in-game HUD: chat, item slots, status values, target plate, notifications, minimap, depot,
 * popups and the Escape chain. It builds every actor once and adds it to the stage; the subclass
 * (ChatWindow) places them for landscape or portrait. The constructor calls no overridable method,
 * because the subclass's field initialisers run after it.
 */
public abstract class GameHud {
    /** Longest whisper target name. */
    static final int MAX_TARGET_LENGTH = 15;
    /**
     * Hotbar and backpack counts size slotButtons, slotCooldowns and slotProgress together: 9 + 8
     * = 17 entries, hotbar first.
     */
    static final int HOTBAR_SLOTS = 9;
    static final int BACKPACK_SLOTS = 8;
    /** Radius in tiles of the small map in the HUD frame. */
    static final int FRAME_RADIUS = 12;
    /**
     * Depot buttons per grid row; showDepot starts a new row after every sixth slot.
     */
    static final int DEPOT_COLUMNS = 6;
    /** Width of the target plate's bar and of the frame bars, in plate/frame units. */
    static final float FRAME_BAR_WIDTH = 105f;

    protected final Stage stage;
    protected final GameApp app;
    protected final GameClient net;
    /**
     * Holds the language, the player's zone position, the scale and slot size, and the Show FPS
     * switch, all read throughout this class.
     */
    protected final Settings player;
    protected final OverlayRenderer world;
    /** Minimap data from packet 203: cell to colour (0xRRGGBB). */
    protected final Map<CellPosition, Integer> monsterSpawnPoints;
    /**
     * Live units by id. renderMap draws every unit on the drawn floor, and updatePlayerTracking
     * redraws for them at most every 0.5 s while the map is not empty.
     */
    protected final Map<Integer, UnitSprite> renderedMonsters;

    // chat
    protected ChatChannel chatMode = ChatChannel.LOCAL;
    /**
     * One message list per channel. updateChatPreview picks the list of the current chatMode and
     * shows its last four entries.
     */
    protected final List<String> localMessages = new ArrayList<>();
    protected final List<String> whisperMessages = new ArrayList<>();
    protected final List<String> guildMessages = new ArrayList<>();
    protected final List<String> globalMessages = new ArrayList<>();
    protected String whisperTarget;
    /**
     * True while a whisper has no usable target. The placeholder and the whisper panel then show
     * the id_name prompt instead of the id_chat_with text.
     */
    protected boolean replyPending;
    protected Label whisperLabel;
    protected Group chatPanel;
    protected Image chatPanelBackground;
    protected ScrollPane buttonScroll;
    protected ImageButton sayTab, globalTab, whisperTab, guildTab;
    protected ScrollPane chatScroll;
    protected Table chatTable;
    protected ChatField chatInput;
    /**
     * The two styles refreshChatStyle swaps between: light grey text without focus, white text
     * with focus. They share the same cursor and selection look.
     */
    protected TextField.TextFieldStyle chatInputStyle, chatInputFocusedStyle;
    /** Holds the input and the send bubble; visible while the input is open. */
    protected Group chatInputBar;
    protected Image chatInputFrame, chatInputFocusFrame;
    /** The send bubble above the input, shown while there is text to send. */
    protected Container<Label> textBubble;
    /** The whisper target panel above the input (private channel only). */
    protected Table whisperPanel;
    /** Landscape only: the last lines of the current channel over a button that toggles the chat. */
    protected Stack chatStack;
    protected ImageButton chatBackButton;
    protected Container<Label> chatScrollContainer;
    protected ImageButton chatButton, chatToggleButton;

    // controls
    /** Backpack slots 101..108, each an empty-slot image under an item button. */
    protected Stack[] slotStacks;
    protected Image slotBackdrop;
    protected ImageButton toggleButton, mapToggleButton, actionButton;
    /** Hotbar slots 1..9. */
    protected ImageButton[] hotbarButtons;
    /**
     * Attack skill at index 0 and defense skill at index 1, each sending its own footer choice
     * when clicked.
     */
    protected ImageButton[] functionButtons;
    /**
     * True on Android and iOS; set once in the constructor from the application type.
     */
    protected boolean touchControlsEnabled;
    /** Joystick direction (100..103); set by the world screen. */
    public ValueConsumer<Byte> onDirectionChanged;
    /** Joystick released; set by the world screen. */
    public Runnable releaseCallback;
    protected Label landscapeLabel;

    // status
    protected Table statusBar;
    /**
     * hpLabel and mpLabel show "current/max"; moneyLabel shows gold and silver. All three sit in
     * statusBar.
     */
    protected Label hpLabel, mpLabel, moneyLabel;
    /** The frame rate, shown while Show FPS is on. */
    protected Label fpsLabel;
    protected Image hudFrame;
    protected Image frameBarBackground, frameTopBar, frameMiddleBar, frameBottomBar;
    /**
     * frameHiddenText receives the experience text from setExperience; frameSideText receives the
     * level.
     */
    protected Label frameTopBarText, frameMiddleBarText, frameSideText, frameHiddenText;
    /**
     * One container per status-mask bit, at most 32, shown or hidden by setStatusIcons.
     */
    protected Container<Image>[] statusIcons;
    /** Timed notifications with an icon (left side). */
    protected Table notificationGroup;
    /** Text notifications with a countdown bar (top right). */
    protected Table notificationTable;

    // target plate
    protected Group targetPlate;
    protected Image targetPlateBackground, targetBar;
    protected Label targetNameLabel;
    /**
     * nameTextX is the name's left edge in plate coordinates, set to 30 by buildTargetPlate and
     * used by layoutNameText.
     */
    protected float nameTextX, nameBase, nameTextMaxScale = 1f, nameTextAnchor, nameTextScale = 1f;
    /**
     * Makes layoutNameText fit the name into the plate's width with an ellipsis instead of giving
     * it its full preferred width.
     */
    protected boolean compactNameMode;

    // minimap
    /** The small map in the HUD; a click opens the minimap panel. */
    protected Container<Image> rightColumnFrame;
    /** The small map picture. */
    protected Image frameMapImage;
    protected Image frameMarker;
    protected Group minimapGroup;
    protected Image minimapContent;
    /**
     * Tiles shown on each side of the minimap panel's centre: 25 gives a picture of 2 × 25 + 1 =
     * 51 pixels per side.
     */
    protected int minimapRadius = 25;
    /** Centre of the minimap panel. */
    protected int lastX, lastY, lastFloor;
    /**
     * Set while the minimap is being dragged. updatePlayerTracking does not recentre the panel
     * during a drag, and hideMinimapPanel clears the flag.
     */
    protected boolean minimapDragging;
    /** A press on the minimap that has not moved far enough to be a drag. */
    protected boolean tapPending;
    /** Drag anchor on the minimap, in its local coordinates. */
    protected float dragAnchorX, dragAnchorY;
    /** A minimap tile was tapped; set by the world screen. */
    public ValueConsumer<CellPosition> onTileChanged;

    // slots and depot
    /** Hotbar buttons (0..8) then backpack buttons (9..16). */
    protected ImageButton[] slotButtons;
    /**
     * The active cooldown bar per slot index (same indices as slotButtons), replaced by
     * startCooldown.
     */
    protected Actor[] slotCooldowns;
    /**
     * Item id per slot, written by setSlotItem: hotbar slot n goes to index n − 1, backpack slot
     * 101 + n goes to index n.
     */
    protected final int[] hotbarSlotState = new int[HOTBAR_SLOTS];
    protected final int[] backpackSlotState = new int[BACKPACK_SLOTS];
    /** Item per hotbar slot, indexed by slot - 1. */
    protected final int[] slotItems = new int[HOTBAR_SLOTS];
    /**
     * Set through setLocked, which lays the HUD out again straight away.
     */
    protected boolean inputLocked;
    /**
     * True when player.scale is below Settings.scaleLow. layoutMinimap refreshes it on every call,
     * even while the panel is closed.
     */
    protected boolean lowResMode;
    protected Table depotPanel;
    /**
     * A touch-catching actor added just before the depot panel, so it lies under it. hideDepot
     * hides the two together.
     */
    protected Actor touchOverlay;
    /**
     * The depot arrays start empty and showDepot replaces them together, so they always share one
     * length; findFreeSlot relies on that.
     */
    protected ImageButton[] depotSlots = new ImageButton[0];
    protected int[] depotItems = new int[0];
    protected boolean[] depotLocked = new boolean[0];
    protected boolean[] marketSlots = new boolean[0];
    /**
     * Zero-based page shown in the depot; the page label adds one.
     */
    protected int depotPage;
    /**
     * Cleared whenever a depot page arrives and whenever the depot hides.
     */
    protected boolean pageRequestPending;
    protected boolean dragInProgress;
    /**
     * A single DragAndDrop holds the hotbar's sources and targets and those of the current depot
     * page, so a drag that starts in one group can end on a target of the other.
     */
    protected final DragAndDrop dragAndDrop = new DragAndDrop();
    protected Drawable emptySlotDrawable;
    /**
     * A region over the shared 1 × 1 white texture, tinted for the chat cursor, the text selection
     * and the red frame marker.
     */
    protected TextureRegion whitePixel;

    // misc
    protected Group popupGroup;
    /**
     * The same button object as actionButton. layoutOverlays lays menuButtonHighlight over its
     * scaled bounds.
     */
    protected ImageButton mainMenuButton;
    protected Image menuButtonHighlight;
    /** A modal dialog (the logout confirmation) is open; active while it takes input. */
    public boolean modal;
    /**
     * Set and cleared together with modal, by confirmLogout and closeModal.
     */
    protected boolean active;
    /** A window with a close callback (trade) is open. */
    public boolean busy;
    /** The player asked to log out (OK on the question): the server's close is no error. */
    public boolean loggingOut;

    /**
     * Static, so it is created once and shared by every HUD instance; dispose does not touch it.
     */
    private static Texture whiteTexture;
    /**
     * The fixed tone bar per slot index, replaced or removed by setSlotItem.
     */
    private final Actor[] slotProgress = new Actor[HOTBAR_SLOTS + BACKPACK_SLOTS];
    /**
     * Drag sources and targets of the current depot page, kept so showDepot can unregister them
     * before it builds the next page.
     */
    private final List<DragAndDrop.Source> depotSources = new ArrayList<>();
    private final List<DragAndDrop.Target> depotTargets = new ArrayList<>();
    private ChatInputKeyListener chatKeyListener;
    private Label previewLabel;
    /**
     * The last line and channel the preview was built from, used to skip rebuilding when nothing
     * changed.
     */
    private String previewLast;
    private ChatChannel previewMode;
    /**
     * The full width of the target bar. buildTargetPlate replaces this default with a width
     * derived from the plate size.
     */
    private float targetBarWidth = FRAME_BAR_WIDTH;
    private Image minimapBackground;
    private ImageButton zoomButton, closeButton;
    private Texture mapTexture, frameTexture;
    /**
     * Map cells of one floor as {x, y, colour}; dotsFloor records which floor they belong to.
     */
    private final List<int[]> floorDots = new ArrayList<>();
    /**
     * MIN_VALUE matches no floor, so the first redraw always collects the dots.
     */
    private int dotsFloor = Integer.MIN_VALUE;
    /**
     * Entry count of monsterSpawnPoints at the last collection. Starting at -1 makes the first
     * update see a change.
     */
    private int mapSize = -1;
    /**
     * trackX starts at MIN_VALUE, so the first updatePlayerTracking counts as a move and draws the
     * frame map.
     */
    private int trackX = Integer.MIN_VALUE, trackY, trackZ;
    /**
     * Seconds since the last map redraw. Units alone trigger a redraw once it reaches 0.5.
     */
    private float unitRedrawTimer;
    /**
     * The tile tapped on the minimap, drawn yellow. It is cleared when the player steps onto it.
     */
    private CellPosition selectedTile;
    private Label depotTitle, depotPageLabel;
    private Table depotGrid;
    private Table modalGroup, tradeGroup;
    /**
     * Close action of the open trade window; fireCloseCallback runs it at most once.
     */
    private Runnable closeCallback;
    /**
     * Frame of the last close by Enter. Starting at -2 keeps openChat from blocking at frames 0
     * and 1, because 0 − (−2) = 2 is more than 1.
     */
    private long closedOnFrame = -2;
    /**
     * The latest gold and silver amounts; each setter updates one, and moneyLabel always shows
     * both.
     */
    private long gold, silver;

    protected GameHud(Stage stage, GameApp app, GameClient client, Settings settingsRef,
                      Map<CellPosition, Integer> monsterSpawnPoints,
                      Map<Integer, UnitSprite> renderedMonsters,
                      OverlayRenderer overlay) {
        this.stage = stage;
        this.app = app;
        this.net = client;
        this.player = settingsRef;
        this.world = overlay;
        this.monsterSpawnPoints = monsterSpawnPoints;
        this.renderedMonsters = renderedMonsters;
        // Touch controls depend only on the platform, not on a setting.
        touchControlsEnabled = Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS;
        // whitePixel must exist before buildChat, which builds the chat input's cursor and
        // selection from it.
        whitePixel = new TextureRegion(whiteTexture());
        emptySlotDrawable = Assets.gridBackgroundIdle;
        buildChat();
        buildControls();
        buildStatus();
        buildTargetPlate();
        buildMinimap();
        buildDepot();
        // Listening on the root catches key events wherever keyboard focus is, since they bubble
        // up to it.
        stage.getRoot().addListener(new EscapeKeyListener(this));
        stage.addActor(new UpdateActor(this));
    }

    // ---------------------------------------------------------------- subclass layout

    protected abstract void refreshOverlay();

    /**
     * Many methods here end by calling relayout after a widget's visibility or size changes,
     * leaving the placement to the subclass.
     */
    protected abstract void relayout();

    protected abstract void layoutStatusPanel();

    protected abstract void layoutHud(float width, float height);

    public abstract void onResize(int width, int height);

    public abstract void setGoldTextAlt(long value);

    public abstract void setSilverTextAlt(long value);

    public abstract void addLocalMessage(String text);

    public abstract void addWhisperMessage(String text);

    public abstract void addGuildMessage(String text);

    public abstract void addGlobalMessage(String text);

    // ---------------------------------------------------------------- building

    private static Texture whiteTexture() {
        // Built on first use. The pixmap is only needed to fill the texture and is disposed right
        // after.
        if (whiteTexture == null) {
            Pixmap pix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pix.setColor(Color.WHITE);
            pix.fill();
            whiteTexture = new Texture(pix);
            pix.dispose();
        }
        return whiteTexture;
    }

    /**
     * Both helpers return null for a missing asset, so callers such as buildControls can fall back
     * to another picture.
     */
    private static Drawable drawable(Texture texture) {
        return texture == null ? null : new TextureRegionDrawable(new TextureRegion(texture));
    }

    private static Drawable drawable(NinePatch patch) {
        return patch == null ? null : new NinePatchDrawable(patch);
    }

    private static Label label(String text, Color color) {
        return new Label(text, new Label.LabelStyle(Assets.currentFont, color));
    }

    public static ImageButton iconButton(Texture idle, Texture pressed) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = Assets.gridBackgroundIdle;
        style.down = Assets.gridBackgroundActive;
        style.imageUp = drawable(idle);
        // With no pressed texture, the idle image also shows while the button is held.
        style.imageDown = pressed != null ? drawable(pressed) : style.imageUp;
        return new ImageButton(style);
    }

    /**
     * A slot button; its image is the item, set by setSlotItem. Backpack buttons have no
     * background, since their stack shows the empty-slot picture under them.
     */
    private static ImageButton slotButton(boolean background) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        if (background) style.up = Assets.gridBackgroundIdle;
        style.down = Assets.gridBackgroundActive;
        return new ImageButton(style);
    }

    /**
     * A text button (a label on the default button patch) that runs the action on click.
     */
    private static Container<Label> textButton(String text, Runnable action) {
        Container<Label> button = new Container<>(label(text, Color.WHITE));
        button.setBackground(drawable(Assets.buttonDefaultIdlePatch));
        button.pad(6f, 14f, 6f, 14f);
        // A Container passes touches only to its children by default; enabled makes the whole
        // padded area clickable.
        button.setTouchable(Touchable.enabled);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                action.run();
            }
        });
        return button;
    }

    private static TextField.TextFieldStyle inputStyle(Color fontColor, TextureRegion white) {
        TextField.TextFieldStyle style = new TextField.TextFieldStyle();
        style.font = Assets.currentFont;
        style.fontColor = fontColor;
        style.messageFont = Assets.currentFont;
        style.messageFontColor = Color.GRAY;
        TextureRegionDrawable base = new TextureRegionDrawable(white);
        // Cursor and selection are tints of the one white pixel, so they need no textures of their
        // own; the cursor is 2 units wide.
        style.cursor = base.tint(Color.WHITE);
        style.cursor.setMinWidth(2f);
        style.selection = base.tint(new Color(0.3f, 0.5f, 1f, 0.5f));
        // Draws nothing: the frame decoration is the background; this only keeps the text off the
        // frame's border.
        BaseDrawable margin = new BaseDrawable();
        margin.setLeftWidth(8f);
        margin.setRightWidth(8f);
        style.background = margin;
        return style;
    }

    private void buildChat() {
        final String lang = player.getLanguage();
        chatPanel = new Group();
        // childrenOnly lets touches on empty parts of the panel reach whatever lies beneath, while
        // its children still receive them.
        chatPanel.setTouchable(Touchable.childrenOnly);
        // Hidden at first; showChat and openChat make it visible.
        chatPanel.setVisible(false);
        chatPanelBackground = new Image(drawable(Assets.chatBackdropPatch));
        chatPanel.addActor(chatPanelBackground);
        sayTab = tab(Assets.chatPublicIdle, Assets.chatPublicActive);
        sayTab.addListener(new LocalChannelListener(this));
        globalTab = tab(Assets.chatGlobalIdle, Assets.chatGlobalActive);
        globalTab.addListener(new GlobalChannelListener(this));
        whisperTab = tab(Assets.chatPrivateIdle, Assets.chatPrivateActive);
        whisperTab.addListener(new PrivateChannelListener(this));
        guildTab = tab(Assets.chatGuildIdle, Assets.chatGuildActive);
        guildTab.addListener(new GuildChannelListener(this));
        // LOCAL is the starting channel, so its tab starts checked.
        sayTab.setChecked(true);
        Table tabs = new Table();
        tabs.top();
        tabs.add(sayTab).row();
        tabs.add(globalTab).row();
        tabs.add(whisperTab).row();
        tabs.add(guildTab).row();
        // The tabs sit in a scroll pane so they can scroll when the panel is shorter than the four
        // tabs.
        buttonScroll = new ScrollPane(tabs);
        chatPanel.addActor(buttonScroll);
        chatTable = new Table();
        chatScroll = new ScrollPane(chatTable);
        chatPanel.addActor(chatScroll);
        chatInputStyle = inputStyle(Color.LIGHT_GRAY, whitePixel);
        chatInputFocusedStyle = inputStyle(Color.WHITE, whitePixel);
        chatInput = new ChatField("", chatInputStyle);
        // Tab does not move keyboard focus out of the chat input.
        chatInput.setFocusTraversal(false);
        chatInputFrame = new Image(drawable(Assets.textfieldIdlePatch));
        chatInputFocusFrame = new Image(drawable(Assets.textfieldActivePatch));
        // The focus frame stays hidden until refreshChatStyle finds keyboard focus on the input.
        chatInputFocusFrame.setVisible(false);
        chatInput.addDecoration(chatInputFrame);
        chatInput.addDecoration(chatInputFocusFrame);
        // Kept in a field because the send bubble replays Enter through it.
        chatKeyListener = new ChatInputKeyListener(this);
        chatInput.addListener(chatKeyListener);
        chatInput.addListener(new RefreshChangeListener(this));
        chatInput.addListener(new ChatFocusListener(this));
        textBubble = new Container<>(label(Assets.translate(lang, "id_ok"), Color.WHITE));
        textBubble.setBackground(drawable(Assets.buttonGreenIdlePatch));
        textBubble.pad(2f, 10f, 2f, 10f);
        textBubble.setVisible(false);
        textBubble.setTouchable(Touchable.enabled);
        // The bubble sends like Enter, for touch screens without a keyboard Enter key.
        textBubble.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                chatKeyListener.keyDown(event, Input.Keys.ENTER);
            }
        });
        chatInputBar = new Group();
        chatInputBar.setTouchable(Touchable.childrenOnly);
        // Hidden until openChat; closeChat hides it again.
        chatInputBar.setVisible(false);
        chatInputBar.addActor(chatInput);
        chatInputBar.addActor(textBubble);
        chatPanel.addActor(chatInputBar);
        whisperLabel = label("", Color.WHITE);
        whisperPanel = new Table();
        whisperPanel.setBackground(drawable(Assets.smallBoxBackdrop));
        whisperPanel.pad(2f, 8f, 2f, 8f);
        whisperPanel.add(whisperLabel);
        whisperPanel.setTouchable(Touchable.enabled);
        whisperPanel.setVisible(false);
        whisperPanel.addListener(new WhisperPanelClickListener(this));
        chatPanel.addActor(whisperPanel);
        chatPanel.addListener(new OutsideClickListener(this));
        stage.addActor(chatPanel);

        ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
        backStyle.up = drawable(Assets.chatBackdropPatch);
        chatBackButton = new ImageButton(backStyle);
        chatBackButton.addListener(new PanelToggleClickListener(this));
        previewLabel = label("", Color.WHITE);
        previewLabel.setWrap(true);
        previewLabel.setAlignment(Align.topLeft);
        chatScrollContainer = new Container<>(previewLabel);
        chatScrollContainer.top().left().fillX().pad(4f);
        // The preview ignores touches, so they fall through to chatBackButton beneath it in the
        // stack.
        chatScrollContainer.setTouchable(Touchable.disabled);
        chatStack = new Stack(chatBackButton, chatScrollContainer);
        chatStack.setVisible(false);
        stage.addActor(chatStack);

        // Three actors toggle the chat through PanelToggleClickListener: chatBackButton in the
        // landscape preview stack, chatToggleButton and chatButton.
        chatToggleButton = iconButton(Assets.showChatIdle, Assets.showChatActive);
        chatToggleButton.addListener(new PanelToggleClickListener(this));
        stage.addActor(chatToggleButton);
        chatButton = iconButton(Assets.showChatIdle, Assets.showChatActive);
        chatButton.addListener(new PanelToggleClickListener(this));
        stage.addActor(chatButton);
    }

    private static ImageButton tab(Texture idle, Texture active) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = Assets.gridBackgroundIdle;
        // Tabs use the checked images, so refreshChat only has to set checked to show the current
        // channel.
        style.checked = Assets.gridBackgroundActive;
        style.imageUp = drawable(idle);
        style.imageChecked = drawable(active);
        return new ImageButton(style);
    }

    private void buildControls() {
        slotButtons = new ImageButton[HOTBAR_SLOTS + BACKPACK_SLOTS];
        slotCooldowns = new Actor[HOTBAR_SLOTS + BACKPACK_SLOTS];
        hotbarButtons = new ImageButton[HOTBAR_SLOTS];
        // Hotbar slots are numbered 1..9 for their click listener and both drag roles. Only hotbar
        // buttons join dragAndDrop here.
        for (int i = 0; i < HOTBAR_SLOTS; i++) {
            ImageButton button = slotButton(true);
            button.addListener(new SlotClickListener(this, i + 1, false, button));
            dragAndDrop.addSource(new TrackingDepotDragSource(this, button, i + 1));
            dragAndDrop.addTarget(new DepotDropTarget(this, button, i + 1));
            hotbarButtons[i] = button;
            slotButtons[i] = button;
            stage.addActor(button);
        }
        // Empty-slot pictures of the backpack grid, in the order of its eight cells.
        Texture[] empty = {Assets.helmetIdle, Assets.amuletIdle, Assets.shieldIdle, Assets.ringIdle,
                Assets.capeEquippedIdle, Assets.equippedIdle, Assets.legsIdle, Assets.armorIdle};
        slotStacks = new Stack[BACKPACK_SLOTS];
        // Backpack slots 101..108 get only click listeners. Each button sits over its empty-slot
        // picture in a Stack, and the picture ignores touches so the button receives them.
        for (int i = 0; i < BACKPACK_SLOTS; i++) {
            Drawable back = drawable(empty[i]);
            // A missing empty-slot texture falls back to the plain grid background.
            Image backImage = new Image(back != null ? back : Assets.gridBackgroundIdle);
            backImage.setTouchable(Touchable.disabled);
            ImageButton button = slotButton(false);
            button.addListener(new SlotClickListener(this, 101 + i, true, button));
            slotButtons[HOTBAR_SLOTS + i] = button;
            slotStacks[i] = new Stack(backImage, button);
            stage.addActor(slotStacks[i]);
        }
        slotBackdrop = new Image(Assets.gridBackgroundActive);
        slotBackdrop.setTouchable(Touchable.disabled);
        stage.addActor(slotBackdrop);
        toggleButton = iconButton(Assets.inventoryIdle, Assets.inventoryActive);
        toggleButton.addListener(new MenuTooltipClickListener(this));
        stage.addActor(toggleButton);
        mapToggleButton = iconButton(Assets.marketplaceIdle, Assets.marketplaceActive);
        mapToggleButton.addListener(new MapClickListener(this));
        stage.addActor(mapToggleButton);
        // The highlight is added to the stage before actionButton, so it is drawn under the
        // button.
        menuButtonHighlight = new Image(Assets.gridBackgroundActive);
        menuButtonHighlight.setTouchable(Touchable.disabled);
        menuButtonHighlight.setVisible(false);
        stage.addActor(menuButtonHighlight);
        actionButton = iconButton(Assets.menuIdle, Assets.menuActive);
        mainMenuButton = actionButton;
        mainMenuButton.addListener(new HighlightListener(this));
        stage.addActor(actionButton);
        functionButtons = new ImageButton[2];
        functionButtons[0] = iconButton(Assets.skillAttackIdle, Assets.skillAttackActive);
        functionButtons[0].addListener(new AttackButtonClickListener(this));
        functionButtons[1] = iconButton(Assets.skillDefenseIdle, Assets.skillDefenseActive);
        functionButtons[1].addListener(new DefenseButtonClickListener(this));
        stage.addActor(functionButtons[0]);
        stage.addActor(functionButtons[1]);
    }

    @SuppressWarnings("unchecked")
    private void buildStatus() {
        statusBar = new Table();
        statusBar.setBackground(drawable(Assets.goldPlatinumPatch));
        statusBar.setTouchable(Touchable.disabled);
        hpLabel = label("", new Color(1f, 0.45f, 0.45f, 1f));
        mpLabel = label("", new Color(0.5f, 0.7f, 1f, 1f));
        moneyLabel = label("0", Color.GOLD);
        statusBar.add(hpLabel).pad(2f, 8f, 2f, 8f);
        statusBar.add(mpLabel).pad(2f, 8f, 2f, 8f);
        statusBar.add(moneyLabel).pad(2f, 8f, 2f, 8f);
        stage.addActor(statusBar);
        // The label checks the Show FPS setting on every act, so turning it on or off needs no
        // call here; the number is only updated while the label is visible.
        fpsLabel = new Label("", new Label.LabelStyle(Assets.currentFont, Color.WHITE)) {
            @Override
            public void act(float delta) {
                super.act(delta);
                setVisible(player.isShowFps());
                if (isVisible()) setText(Gdx.graphics.getFramesPerSecond());
            }
        };
        fpsLabel.setTouchable(Touchable.disabled);
        stage.addActor(fpsLabel);
        hudFrame = new Image(drawable(Assets.playerStatusBackdrop));
        hudFrame.setTouchable(Touchable.disabled);
        frameBarBackground = new Image(drawable(Assets.statusBarGreyPatch));
        frameTopBar = new Image(drawable(Assets.statusBarHealthPatch));
        // The bars start at full FRAME_BAR_WIDTH; setBar later scales them to the values.
        frameTopBar.setSize(FRAME_BAR_WIDTH, 14f);
        frameMiddleBar = new Image(drawable(Assets.statusBarManaPatch));
        frameMiddleBar.setSize(FRAME_BAR_WIDTH, 14f);
        frameBottomBar = new Image(drawable(Assets.statusBarXpPatch));
        frameBottomBar.setSize(FRAME_BAR_WIDTH, 6f);
        frameTopBarText = label("", Color.WHITE);
        frameMiddleBarText = label("", Color.WHITE);
        frameSideText = label("", Color.WHITE);
        frameHiddenText = label("", Color.WHITE);
        Actor[] frameParts = {hudFrame, frameBarBackground, frameTopBar, frameMiddleBar, frameBottomBar,
                frameTopBarText, frameMiddleBarText, frameSideText, frameHiddenText};
        // All frame parts ignore touches, so touches pass through the frame.
        for (Actor part : frameParts) {
            part.setTouchable(Touchable.disabled);
            stage.addActor(part);
        }
        // One icon per bit of the status mask.
        TextureRegion[] symbols = Assets.statusSymbolRegions;
        // An int mask has 32 bits, hence the cap. A null symbol array gives no icons, and
        // setStatusIcons then changes nothing.
        int count = symbols == null ? 0 : Math.min(32, symbols.length);
        // A generic array cannot be created directly, so a raw Container array is cast.
        statusIcons = (Container<Image>[]) new Container[count];
        for (int i = 0; i < count; i++) {
            Container<Image> icon = new Container<>(new Image(symbols[i]));
            icon.fill();
            icon.setVisible(false);
            icon.setTouchable(Touchable.disabled);
            statusIcons[i] = icon;
            stage.addActor(icon);
        }
        notificationTable = new Table();
        // Fills the stage and keeps its content at the top right without taking touches.
        notificationTable.setFillParent(true);
        notificationTable.top().right();
        notificationTable.setTouchable(Touchable.disabled);
        stage.addActor(notificationTable);
        notificationGroup = new Table();
        notificationGroup.setVisible(false);
        notificationGroup.setTouchable(Touchable.disabled);
        stage.addActor(notificationGroup);
    }

    private void buildTargetPlate() {
        targetPlate = new Group();
        targetPlate.setTouchable(Touchable.disabled);
        targetPlate.setVisible(false);
        targetPlateBackground = new Image(drawable(Assets.monsterStatusBackdrop));
        // The plate is at least 60 × 40 even when the backdrop is smaller or missing; a missing
        // drawable gives width 0, so the plate becomes 60 wide.
        targetPlate.setSize(Math.max(targetPlateBackground.getWidth(), 60f), Math.max(targetPlateBackground.getHeight(), 40f));
        // The bar leaves 30 on the left, where it starts, and 8 on the right, with a minimum of
        // 20. A 60-wide plate gives 60 − 38 = 22.
        targetBarWidth = Math.max(20f, targetPlate.getWidth() - 30f - 8f);
        targetBar = new Image(drawable(Assets.statusBarMonsterPatch));
        targetBar.setSize(targetBarWidth, 10f);
        targetBar.setPosition(30f, 12f);
        targetNameLabel = label("", Color.WHITE);
        targetPlate.addActor(targetPlateBackground);
        targetPlate.addActor(targetBar);
        targetPlate.addActor(targetNameLabel);
        // The name starts above the bar's left end (nameBase + 17 = 30).
        nameBase = 13f;
        nameTextX = nameBase + 8f + 4f + 5f;
        stage.addActor(targetPlate);
    }

    private void buildMinimap() {
        frameMapImage = new Image();
        // The small map picture ignores touches so its container gets the click.
        frameMapImage.setTouchable(Touchable.disabled);
        rightColumnFrame = new Container<>(frameMapImage);
        rightColumnFrame.fill();
        rightColumnFrame.setBackground(Assets.gridBackgroundIdle);
        rightColumnFrame.setTouchable(Touchable.enabled);
        rightColumnFrame.addListener(new MinimapToggleClickListener(this));
        stage.addActor(rightColumnFrame);
        // A single white pixel tinted red; the subclass gives it its size and place.
        frameMarker = new Image(whitePixel);
        frameMarker.setColor(Color.RED);
        frameMarker.setTouchable(Touchable.disabled);
        stage.addActor(frameMarker);
        minimapGroup = new Group();
        // Hidden until toggleMinimapPanel opens it.
        minimapGroup.setVisible(false);
        minimapBackground = new Image(drawable(Assets.mainMenuPatch));
        minimapBackground.addListener(new InputBlocker(this));
        minimapContent = new Image();
        minimapContent.setTouchable(Touchable.enabled);
        // The map picture itself takes touches, and its drags and taps go to GridDragListener.
        minimapContent.addListener(new GridDragListener(this));
        zoomButton = iconButton(Assets.contextLookMagnifier, null);
        zoomButton.addListener(new ZoomClickListener(this));
        closeButton = iconButton(Assets.closeButtonIdle, Assets.closeButtonActive);
        closeButton.addListener(new CloseClickListener(this));
        minimapGroup.addActor(minimapBackground);
        minimapGroup.addActor(minimapContent);
        minimapGroup.addActor(zoomButton);
        minimapGroup.addActor(closeButton);
        stage.addActor(minimapGroup);
    }

    private void buildDepot() {
        // The overlay is added before the panel, so it lies under it. The page arrows below are
        // plain labels with listeners.
        touchOverlay = new Actor();
        touchOverlay.setTouchable(Touchable.enabled);
        touchOverlay.setVisible(false);
        touchOverlay.addListener(new TouchConsumeListener(this));
        stage.addActor(touchOverlay);
        depotPanel = new Table();
        depotPanel.setBackground(drawable(Assets.mainMenuPatch));
        depotPanel.pad(10f);
        depotPanel.setTouchable(Touchable.enabled);
        depotPanel.addListener(new InputBlocker(this));
        depotPanel.setVisible(false);
        depotTitle = label("", Color.WHITE);
        depotPageLabel = label("", Color.WHITE);
        depotGrid = new Table();
        ImageButton close = iconButton(Assets.closeButtonIdle, Assets.closeButtonActive);
        close.addListener(new DepotCloseClickListener(this));
        Label prev = label("<", Color.WHITE);
        prev.addListener(new PrevPageListener(this));
        Label next = label(">", Color.WHITE);
        next.addListener(new NextPageListener(this));
        Table pages = new Table();
        pages.add(prev).pad(4f, 16f, 4f, 16f);
        pages.add(depotPageLabel);
        pages.add(next).pad(4f, 16f, 4f, 16f);
        // The header row has two cells, title and close button, so the grid and the page bar each
        // span two columns.
        depotPanel.add(depotTitle).expandX().left();
        depotPanel.add(close).right().row();
        depotPanel.add(depotGrid).colspan(2).pad(6f).row();
        depotPanel.add(pages).colspan(2);
        stage.addActor(depotPanel);
    }

    // ---------------------------------------------------------------- chat

    /**
     * A line shows as it came (null as nothing).
     */
    protected String formatChat(String text) {
        // protected and not final, so a subclass may change how a line is shown.
        return text == null ? "" : text;
    }

    public void showChat() {
        chatPanel.setVisible(true);
        updateWhisperPanel();
        relayout();
    }

    public void hideChat() {
        // closeChat runs first, so keyboard focus and the onscreen keyboard are released before
        // the panel hides.
        closeChat();
        chatPanel.setVisible(false);
        relayout();
    }

    /**
     * Shows the chat with its input open and focused.
     */
    public void openChat() {
        // Example: Enter closes the chat at frame 100. A call at frame 100 or 101 returns early,
        // and frame 102 opens it.
        if (Gdx.graphics.getFrameId() - closedOnFrame <= 1) return;
        chatPanel.setVisible(true);
        chatInputBar.setVisible(true);
        chatInput.setVisible(true);
        chatInput.setDisabled(false);
        // Focus is set before refreshChatStyle below, so it finds the input focused and picks the
        // bright style.
        stage.setKeyboardFocus(chatInput);
        Gdx.input.setOnscreenKeyboardVisible(true);
        refreshChatPlaceholder();
        refreshSendBubble();
        refreshChatStyle();
        updateWhisperPanel();
        relayout();
    }

    /**
     * Closes the input; the chat panel stays as it is.
     */
    public void closeChat() {
        chatInputBar.setVisible(false);
        // Focus is cleared only when the input holds it, so another widget keeps its own focus.
        if (stage.getKeyboardFocus() == chatInput) stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
        refreshSendBubble();
        refreshChatStyle();
    }

    /**
     * Switches to the private channel with the given target.
     */
    public void openWhisper(String name) {
        chatMode = ChatChannel.PRIVATE;
        // A 20-character name is cut to its first 15 characters; shorter names and null stay as
        // they are.
        whisperTarget = name != null && name.length() > MAX_TARGET_LENGTH ? name.substring(0, MAX_TARGET_LENGTH) : name;
        // A null or blank target leaves the whisper waiting for a name.
        replyPending = whisperTarget == null || whisperTarget.trim().isEmpty();
        // The tabs and lines switch to PRIVATE before openChat shows the input and the whisper
        // panel.
        refreshChat();
        openChat();
    }

    /**
     * Marks the tab of the current channel and rebuilds the shown lines.
     */
    void refreshChat() {
        sayTab.setChecked(chatMode == ChatChannel.LOCAL);
        globalTab.setChecked(chatMode == ChatChannel.GLOBAL);
        whisperTab.setChecked(chatMode == ChatChannel.PRIVATE);
        guildTab.setChecked(chatMode == ChatChannel.GUILD);
        // Only the tab states are set here; the subclass rebuilds the shown lines in
        // refreshOverlay.
        refreshOverlay();
    }

    /**
     * The send bubble shows while the input is open and holds text.
     */
    void refreshSendBubble() {
        // Text of only spaces counts as empty after trim, so "   " keeps the bubble hidden.
        boolean show = chatInputBar.isVisible() && chatInput.getText().trim().length() > 0;
        if (show != textBubble.isVisible()) {
            textBubble.setVisible(show);
            // Only showing needs a layout, because the newly visible bubble must be placed; hiding
            // does not.
            if (show) relayout();
        }
    }

    void refreshChatPlaceholder() {
        String lang = player.getLanguage();
        String hint = "";
        // Every other channel gets an empty placeholder.
        if (chatMode == ChatChannel.PRIVATE) {
            hint = replyPending || whisperTarget == null
                    ? Assets.translate(lang, "id_name")
                    : Assets.translate(lang, "id_chat_with") + " " + whisperTarget;
        }
        chatInput.setMessageText(hint);
    }

    /**
     * The focus overlay and the brighter text style show while the input has keyboard focus.
     */
    void refreshChatStyle() {
        boolean focused = stage.getKeyboardFocus() == chatInput;
        TextField.TextFieldStyle style = focused ? chatInputFocusedStyle : chatInputStyle;
        // The style is set only when it differs, so repeated calls leave the field alone.
        if (chatInput.getStyle() != style) chatInput.setStyle(style);
        chatInputFocusFrame.setVisible(focused);
    }

    /**
     * The target panel shows in the private channel: the target, or a request for a name.
     */
    void updateWhisperPanel() {
        boolean show = chatMode == ChatChannel.PRIVATE;
        if (show) {
            String lang = player.getLanguage();
            String text = replyPending || whisperTarget == null || whisperTarget.trim().isEmpty()
                    ? Assets.translate(lang, "id_name") + "?"
                    : Assets.translate(lang, "id_chat_with") + ": " + whisperTarget;
            Assets.setLabelText(whisperLabel, text);
            // pack sizes the panel to its new text before placeWhisperPanel positions it.
            whisperPanel.pack();
        }
        whisperPanel.setVisible(show);
        placeWhisperPanel();
    }

    private void placeWhisperPanel() {
        if (!whisperPanel.isVisible()) return;
        // Placed 2 units above the input's scaled top, because the input may be drawn scaled.
        whisperPanel.setPosition(chatInput.getX(), chatInput.getY() + chatInput.getHeight() * chatInput.getScaleY() + 2f);
        // Raised so the panel draws above the chat's other children.
        whisperPanel.toFront();
    }

    /**
     * Enter closed the chat: the same key press, which the world screen also reads as its chat
     * key, must not open it again. The desktop handles key events before it counts the frame whose
     * render reads the key, so that render may already carry the next frame number.
     */
    void markClosedByEnter() {
        closedOnFrame = Gdx.graphics.getFrameId();
    }

    /**
     * The landscape chat preview: the last lines of the current channel.
     */
    private void updateChatPreview() {
        List<String> lines;
        switch (chatMode) {
            case PRIVATE: lines = whisperMessages; break;
            case GUILD: lines = guildMessages; break;
            case GLOBAL: lines = globalMessages; break;
            default: lines = localMessages; break;
        }
        String last = lines.isEmpty() ? null : lines.get(lines.size() - 1);
        // Compared by reference: the same String object in the same channel means no new line, so
        // the label is not rebuilt. An empty list gives null, which matches the initial null.
        if (last == previewLast && chatMode == previewMode) return;
        previewLast = last;
        previewMode = chatMode;
        StringBuilder text = new StringBuilder();
        // With 10 lines this joins indices 6..9 with newlines; with 2 lines both are shown.
        for (int i = Math.max(0, lines.size() - 4); i < lines.size(); i++) {
            if (text.length() > 0) text.append('\n');
            text.append(lines.get(i));
        }
        previewLabel.setText(text);
    }

    // ---------------------------------------------------------------- status values

    /**
     * Health in the frame's top bar, its text and the status bar.
     */
    public void setHealth(int current, int max) {
        setStatus(frameTopBar, frameTopBarText, hpLabel, current, max);
    }

    /**
     * Mana in the frame's middle bar, its text and the status bar.
     */
    public void setMana(int current, int max) {
        setStatus(frameMiddleBar, frameMiddleBarText, mpLabel, current, max);
    }

    private void setStatus(Image bar, Label barText, Label statusText, int current, int max) {
        setBar(bar, current, max);
        String text = current + "/" + max;
        // Both labels get the same text, for example "75/120".
        Assets.setLabelText(barText, text);
        Assets.setLabelText(statusText, text);
        // The status-bar text may have changed width, so the subclass places the panel again.
        layoutStatusPanel();
    }

    /**
     * Experience in the frame's bottom bar.
     */
    public void setExperience(long current, long max) {
        setBar(frameBottomBar, current, max);
        // Experience text goes into frameHiddenText; values are long, so large totals do not
        // overflow an int.
        Assets.setLabelText(frameHiddenText, current + "/" + max);
    }

    public void setLevel(int level) {
        Assets.setLabelText(frameSideText, String.valueOf(level));
    }

    private static void setBar(Image bar, long current, long max) {
        // Example: 30 of 200 gives ratio 0.15 and width 15.75, which stays visible; 3 of 100 gives
        // 3.15 and hides; max 0 gives 0 and hides.
        float ratio = max > 0 ? MathUtils.clamp((float) current / max, 0f, 1f) : 0f;
        // A nine-patch narrower than its two 2 px ends draws wrongly, so an almost empty bar hides.
        bar.setWidth(FRAME_BAR_WIDTH * ratio);
        bar.setVisible(bar.getWidth() >= 4f);
    }

    public void setGoldText(long value) {
        gold = value;
        updateMoney();
    }

    public void setSilverText(long value) {
        silver = value;
        updateMoney();
    }

    private void updateMoney() {
        // Locale.ROOT groups with commas whatever the device locale: 1234567 gold and 0 silver
        // shows "1,234,567 | 0".
        Assets.setLabelText(moneyLabel, String.format(Locale.ROOT, "%,d | %,d", gold, silver));
        layoutStatusPanel();
    }

    /**
     * Shows the status icon of each set bit (bit i = icon i).
     */
    public void setStatusIcons(int mask) {
        for (int i = 0; i < statusIcons.length; i++) {
            // Example: mask 5 (binary 101) shows icons 0 and 2 and hides the rest; bits beyond the
            // icon count are ignored.
            statusIcons[i].setVisible((mask & (1 << i)) != 0);
        }
        relayout();
    }

    /**
     * Called by a CountdownBar whose time ran out; ChatWindow lays the HUD out again after it.
     */
    public void removeNotification(String text) {
    }

    // ---------------------------------------------------------------- target plate

    /**
     * The target plate: fill is the health percent; a positive scale shows the plate (fading it in
     * when it was hidden), and the subclass hides it for a non-positive one.
     */
    public void setProgressBar(int fill, float scale) {
        // fill is clamped to 0..100 first: 150 counts as 100, and with a 22-wide bar, 50 gives 11.
        float ratio = MathUtils.clamp(fill, 0, 100) / 100f;
        targetBar.setWidth(targetBarWidth * ratio);
        targetBar.setVisible(targetBar.getWidth() >= 4f);
        if (scale > 0f && !targetPlate.isVisible()) {
            targetPlate.setVisible(true);
            // Alpha is reset to 0 before the fade, so a plate that was just shown starts
            // transparent instead of at its old alpha.
            targetPlate.getColor().a = 0f;
            // The fade reaches min(1, scale) in 0.2 s: scale 2 fades to 1, scale 0.5 to half.
            targetPlate.addAction(Actions.alpha(Math.min(1f, scale), 0.2f));
        }
    }

    public void showTarget(String name, int percent) {
        Assets.setLabelText(targetNameLabel, name == null ? "" : name);
        // The name is laid out first; the percent then goes through setProgressBar with scale 1,
        // which shows a hidden plate.
        layoutNameText();
        setProgressBar(percent, 1f);
    }

    public void hideTarget() {
        // Scale 0 only empties the bar here; this method leaves the plate's visibility as it is.
        setProgressBar(0, 0f);
    }

    /**
     * Places the name above the plate's bar; in compact mode a long name ends in an ellipsis.
     */
    protected void layoutNameText() {
        // Scale, wrap and ellipsis are reset on each call, so an earlier layout does not change
        // the preferred size measured below.
        targetNameLabel.setFontScale(1f);
        targetNameLabel.setWrap(false);
        targetNameLabel.setEllipsis(compactNameMode);
        // With a 60-wide plate: 60 − 30 − 8 = 22, and never less than 10.
        float maxWidth = Math.max(10f, targetPlate.getWidth() - nameTextX - 8f);
        targetNameLabel.setSize(compactNameMode ? maxWidth : targetNameLabel.getPrefWidth(), targetNameLabel.getPrefHeight());
        // The name sits 2 units above the top of the bar.
        targetNameLabel.setPosition(nameTextX, targetBar.getY() + targetBar.getHeight() + 2f);
    }

    // ---------------------------------------------------------------- slots

    /** Index into slotButtons of hotbar slot 1..9 or backpack slot 101..108; -1 otherwise. */
    private static int slotIndex(int slot) {
        // Example: slot 3 gives 2, slot 103 gives 9 + 103 − 101 = 11, and slots 10 or 109 give -1.
        if (slot >= 1 && slot <= HOTBAR_SLOTS) return slot - 1;
        if (slot >= 101 && slot < 101 + BACKPACK_SLOTS) return HOTBAR_SLOTS + slot - 101;
        return -1;
    }

    private static Drawable itemDrawable(int itemId) {
        // Item 0 and a missing loader both give no image. Only the frame at time 0 is used, so
        // slots show items as still pictures.
        if (itemId == 0 || Assets.itemLoaderRef == null) return null;
        SpriteAnimation anim = Assets.itemLoaderRef.getItem(itemId);
        TextureRegion frame = anim != null ? anim.getFrameAt(0f) : null;
        return frame != null ? new TextureRegionDrawable(frame) : null;
    }

    /**
     * Puts an item into a hotbar (1..9) or backpack (101..108) slot; item 0 empties it. A tone of
     * 1..100 shows as a fixed bar of that percent on the slot.
     */
    public void setSlotItem(int slot, int item, int tone) {
        int index = slotIndex(slot);
        // Slots outside 1..9 and 101..108 are ignored.
        if (index < 0) return;
        // index is already valid here, so any slot of 101 or more is a backpack slot.
        if (slot >= 101) {
            backpackSlotState[slot - 101] = item;
        } else {
            // Only hotbar items go to slotItems as well, which findEmptyHotkey scans.
            hotbarSlotState[slot - 1] = item;
            slotItems[slot - 1] = item;
        }
        ImageButton button = slotButtons[index];
        button.getStyle().imageUp = itemDrawable(item);
        // Any old tone bar is removed before a new one may be added, so a slot never carries two.
        if (slotProgress[index] != null) {
            slotProgress[index].remove();
            slotProgress[index] = null;
        }
        // The tone bar is capped at 100 percent: tone 40 gives 0.4, tone 150 gives 1.0; tone 0 or
        // an empty slot adds no bar.
        if (item != 0 && tone > 0) {
            slotProgress[index] = new StaticProgressBar(this, index, Color.GREEN, Math.min(tone, 100) / 100f);
            button.addActor(slotProgress[index]);
        }
    }

    /**
     * Starts a cooldown bar on a slot; the button is disabled until the bar ends. A growing bar
     * fills up, otherwise it empties.
     */
    public void startCooldown(int slot, float seconds, boolean growing) {
        int index = slotIndex(slot);
        // Unknown slots and durations of zero or less are ignored.
        if (index < 0 || seconds <= 0f) return;
        // A new cooldown replaces a running one on the same slot.
        if (slotCooldowns[index] != null) slotCooldowns[index].remove();
        Color color = new Color(1f, 0.85f, 0.2f, 1f);
        slotCooldowns[index] = growing ? new GrowingCooldownBar(this, index, color, seconds)
                : new ShrinkingCooldownBar(this, index, color, seconds);
        slotButtons[index].setDisabled(true);
        slotButtons[index].addActor(slotCooldowns[index]);
    }

    /**
     * First empty hotbar slot (1-based), 0 when none.
     */
    int findEmptyHotkey() {
        // Example: slotItems {5, 0, 7, ...} gives 2; nine filled slots give 0.
        for (int i = 0; i < slotItems.length; i++) {
            if (slotItems[i] == 0) return i + 1;
        }
        return 0;
    }

    /**
     * First depot slot (1-based) that is empty, unlocked and not a market slot; 0 when none.
     */
    int findFreeSlot() {
        for (int i = 0; i < depotItems.length; i++) {
            // Example: items {0, 0, 0}, locked {true, false, false}, market {false, true, false}
            // gives 3.
            if (depotItems[i] == 0 && !depotLocked[i] && !marketSlots[i]) return i + 1;
        }
        return 0;
    }

    /**
     * The player's own cell is known once the server has placed the player.
     */
    boolean isTileKnown() {
        // A position of exactly (0, 0, 0) counts as unknown.
        return player.getZoneX() != 0 || player.getZoneY() != 0 || player.getZoneZ() != 0;
    }

    /**
     * Menu of an occupied slot: use, drop, look.
     */
    void showSlotMenu(int slot, float x, float y) {
        Table menu = popupTable();
        ImageButton use = iconButton(Assets.contextUseEquip, null);
        use.addListener(new ContextMenuListener(this, 0, slot));
        ImageButton drop = iconButton(Assets.contextDrop, null);
        drop.addListener(new ContextMenuListener(this, 1, slot));
        ImageButton look = iconButton(Assets.contextLookMagnifier, null);
        look.addListener(new PreviewClickListener(this, slot));
        menu.add(use).size(player.getSlotSize()).pad(2f);
        menu.add(drop).size(player.getSlotSize()).pad(2f);
        menu.add(look).size(player.getSlotSize()).pad(2f);
        // Placed one scaled slot height above the touch point; openPopup then clamps it to the
        // stage.
        openPopup(menu, x, y + player.getSlotSize() * player.scale);
    }

    /**
     * Menu of an empty hotbar slot: take the item from the player's cell.
     */
    void openEmptySlotMenu(int slot, float x, float y) {
        Table menu = popupTable();
        ImageButton take = iconButton(Assets.contextTake, null);
        take.addListener(new TakeItemClickListener(this, slot));
        menu.add(take).size(player.getSlotSize()).pad(2f);
        // The single take button appears where showSlotMenu's menu would, one scaled slot above
        // the touch.
        openPopup(menu, x, y + player.getSlotSize() * player.scale);
    }

    /**
     * The toggle button's tooltip: the name of the options, shown for two seconds.
     */
    void showMenuTooltip() {
        Table tip = popupTable();
        tip.add(label(Assets.translate(player.getLanguage(), "id_options"), Color.WHITE)).pad(4f);
        tip.addAction(Actions.sequence(Actions.delay(2f), Actions.run(() -> {
            // The delayed close runs only if this tooltip is still the open popup, so a later
            // popup is not closed by it.
            if (popupGroup == tip) closePopup();
        })));
        openPopup(tip, toggleButton.getX(), toggleButton.getY() + toggleButton.getHeight() * toggleButton.getScaleY() + 2f);
    }

    /**
     * A unit's name, from the unit menu.
     */
    public void showUnitInfo(String name) {
        Table info = popupTable();
        info.add(label(name == null ? "" : name, Color.WHITE)).pad(6f);
        // Packed first so its width is known for centring; it is placed at three quarters of the
        // stage height.
        info.pack();
        openPopup(info, (stage.getWidth() - info.getWidth()) / 2f, stage.getHeight() * 0.75f);
    }

    private Table popupTable() {
        Table table = new Table();
        table.setBackground(drawable(Assets.contextMenuBackdrop));
        table.pad(4f);
        table.addListener(new InputBlocker(this));
        return table;
    }

    private void openPopup(Table popup, float x, float y) {
        // Any open popup goes first, so popupGroup holds at most one.
        closePopup();
        popup.pack();
        // Popups are never drawn smaller than scale 1.
        float scale = Math.max(1f, player.scale);
        popup.setTransform(true);
        popup.setScale(scale);
        // Keeps the scaled popup inside the stage. Example: a 200-wide popup at scale 1.5 is 300
        // wide on an 800-wide stage, so x is clamped to 0..500; a popup wider than the stage is
        // pinned to 0.
        popup.setPosition(MathUtils.clamp(x, 0f, Math.max(0f, stage.getWidth() - popup.getWidth() * scale)),
                MathUtils.clamp(y, 0f, Math.max(0f, stage.getHeight() - popup.getHeight() * scale)));
        popupGroup = popup;
        stage.addActor(popup);
        popup.toFront();
    }

    void closePopup() {
        // Safe to call with no popup open.
        if (popupGroup == null) return;
        popupGroup.remove();
        popupGroup = null;
    }

    /**
     * A touch on the game board: closes a popup it did not land on and takes the keyboard from the
     * chat input.
     */
    public void onBoardTouch() {
        if (popupGroup != null) {
            // Gdx.input gives screen pixels with y pointing down; the stage converts them to its
            // own units.
            Vector2 point = stage.screenToStageCoordinates(new Vector2(Gdx.input.getX(), Gdx.input.getY()));
            // hit with touchable true finds the topmost touchable actor. A miss returns null, and
            // isAncestor then gives false, so the popup closes.
            if (!isAncestor(stage.hit(point.x, point.y, true), popupGroup)) closePopup();
        }
        // A board touch also takes the keyboard away from the chat input, hides the onscreen
        // keyboard and restores the unfocused style.
        if (stage.getKeyboardFocus() == chatInput) {
            stage.setKeyboardFocus(null);
            Gdx.input.setOnscreenKeyboardVisible(false);
            refreshChatStyle();
        }
    }

    /**
     * True when ancestor is actor itself or one of its parents.
     */
    boolean isAncestor(Actor actor, Actor ancestor) {
        // isDescendantOf is also true for the actor itself, so a hit on the popup's own background
        // counts as inside.
        return actor != null && ancestor != null && actor.isDescendantOf(ancestor);
    }

    // ---------------------------------------------------------------- depot

    public boolean isDepotVisible() {
        return depotPanel.isVisible();
    }

    /**
     * Packet 177: the depot's title, page, page count and slots (item ids; value 1 = locked, 2 =
     * market slot).
     */
    public void showDepot(String title, int page, int pageCount, int count, int[] ids, int[] values) {
        depotPage = page;
        pageRequestPending = false;
        // copyOf pads with zeros when count is larger than ids, so the extra slots are empty.
        // values must still hold at least count entries.
        depotItems = Arrays.copyOf(ids, count);
        depotLocked = new boolean[count];
        marketSlots = new boolean[count];
        for (int i = 0; i < count; i++) {
            depotLocked[i] = values[i] == 1;
            marketSlots[i] = values[i] == 2;
        }
        Assets.setLabelText(depotTitle, title);
        // Example: page 0 with pageCount 0 shows "1 / 1"; page 2 of 5 shows "3 / 5".
        Assets.setLabelText(depotPageLabel, (page + 1) + " / " + Math.max(page + 1, pageCount));
        // The previous page's sources and targets are unregistered before the grid is rebuilt. The
        // hotbar's ones are not in these lists and stay registered.
        for (DragAndDrop.Source source : depotSources) dragAndDrop.removeSource(source);
        for (DragAndDrop.Target target : depotTargets) dragAndDrop.removeTarget(target);
        depotSources.clear();
        depotTargets.clear();
        depotGrid.clear();
        depotSlots = new ImageButton[count];
        float size = player.getSlotSize();
        for (int i = 0; i < count; i++) {
            ImageButton button = slotButton(true);
            // A market slot shows the marketplace picture even if it is also locked; a locked slot
            // hides its item.
            Drawable image = marketSlots[i] ? drawable(Assets.marketplaceIdle)
                    : depotLocked[i] ? drawable(Assets.lockIdle) : itemDrawable(depotItems[i]);
            button.getStyle().imageUp = image;
            button.addListener(new DepotSlotListener(this, i));
            DragAndDrop.Source source = new ItemDragSource(this, button, i, i + 1);
            DragAndDrop.Target target = new StoreDepotDropTarget(this, button, i, i + 1);
            dragAndDrop.addSource(source);
            dragAndDrop.addTarget(target);
            depotSources.add(source);
            depotTargets.add(target);
            depotSlots[i] = button;
            depotGrid.add(button).size(size).pad(2f);
            // Every sixth button ends a row: after indices 5, 11, and so on.
            if ((i + 1) % DEPOT_COLUMNS == 0) depotGrid.row();
        }
        depotPanel.setVisible(true);
        relayout();
    }

    public void hideDepot() {
        depotPanel.setVisible(false);
        touchOverlay.setVisible(false);
        // A page request still open when the depot hides is forgotten.
        pageRequestPending = false;
        relayout();
    }

    void closeDepot() {
        hideDepot();
    }

    // ---------------------------------------------------------------- locking, Escape chain

    public void setLocked(boolean locked) {
        inputLocked = locked;
        relayout();
    }

    public boolean isLocked() {
        return inputLocked;
    }

    /**
     * Runs and clears the close callback of the open window.
     */
    void fireCloseCallback() {
        // The field is cleared before the callback runs, so the callback cannot run twice and may
        // set a new close callback without it being wiped afterwards.
        Runnable callback = closeCallback;
        closeCallback = null;
        if (callback != null) callback.run();
    }

    /**
     * Asks before logging out; OK sends the save-and-leave packet, after which the server closes
     * the connection and the world screen returns to the menu.
     */
    void confirmLogout() {
        // While one question is open, a second request is ignored.
        if (modal) return;
        final String lang = player.getLanguage();
        final Table dialog = new Table();
        dialog.setBackground(drawable(Assets.mainMenuPatch));
        dialog.pad(16f);
        dialog.setTouchable(Touchable.enabled);
        dialog.addListener(new InputBlocker(this));
        dialog.add(label(Assets.translate(lang, "id_really_logout"), Color.WHITE)).colspan(2).pad(8f).row();
        dialog.add(textButton(Assets.translate(lang, "id_ok"), () -> {
            closeModal();
            // loggingOut is set before the save is sent, so it is already true when the server
            // closes the connection.
            loggingOut = true;
            try {
                net.sendSave();
            } catch (IOException ex) {
                // A failed send is only logged; the dialog is already gone.
                Gdx.app.error("GameUI", "logout", ex);
            }
        })).pad(6f);
        // While it is open the question takes the keyboard (from the chat input too); Cancel gives
        // it back.
        final Actor focused = stage.getKeyboardFocus();
        dialog.add(textButton(Assets.translate(lang, "id_cancel"), () -> {
            closeModal();
            stage.setKeyboardFocus(focused);
        })).pad(6f);
        // modal and active mark the open question until closeModal clears both.
        modalGroup = dialog;
        modal = true;
        active = true;
        stage.addActor(dialog);
        // The dialog takes the keyboard, so key presses no longer reach the chat input.
        stage.setKeyboardFocus(dialog);
        // layoutOverlays packs, scales, centres and raises the dialog.
        layoutOverlays(stage.getWidth(), stage.getHeight());
    }

    private void closeModal() {
        if (modalGroup != null) modalGroup.remove();
        modalGroup = null;
        modal = false;
        active = false;
    }

    // ---------------------------------------------------------------- trade

    /**
     * Packet 202, mode 0: the people of a trade, with their VIP, turf and friend marks.
     */
    public void showTradeSetup(String npcName, int[] ids, String[] names, boolean[] vips, int[] turfs, boolean[] friends) {
        Table window = tradeWindow(npcName);
        // vips, turfs and friends must hold at least names.length entries.
        for (int i = 0; i < names.length; i++) {
            // Example: a VIP friend named Ann shows "Ann (VIP) *" with "#3" beside it for turf 3.
            String mark = (vips[i] ? " (VIP)" : "") + (friends[i] ? " *" : "");
            window.add(label(names[i] + mark, Color.WHITE)).left().expandX().pad(2f);
            window.add(label("#" + turfs[i], Color.LIGHT_GRAY)).right().pad(2f).row();
        }
        openTradeWindow(window);
    }

    /**
     * Packet 202, other modes: an offer of one item with its text, and the list of items with
     * their two numbers.
     */
    public void showTradeOffer(String npcName, int itemId, String itemName, boolean itemFlag, String text,
                               int[] itemIds, String[] itemNames, int[] firstValues, int[] secondValues, boolean listFlag) {
        Table window = tradeWindow(npcName);
        Table head = new Table();
        Drawable icon = itemDrawable(itemId);
        if (icon != null) head.add(new Image(icon)).size(player.getSlotSize()).pad(2f);
        head.add(label(itemName + (itemFlag ? " *" : ""), Color.GOLD)).left().pad(2f);
        window.add(head).colspan(2).left().row();
        window.add(label(text, Color.WHITE)).colspan(2).left().pad(2f).row();
        // itemNames, firstValues and secondValues must hold at least itemIds.length entries.
        for (int i = 0; i < itemIds.length; i++) {
            Table row = new Table();
            Drawable rowIcon = itemDrawable(itemIds[i]);
            if (rowIcon != null) row.add(new Image(rowIcon)).size(player.getSlotSize() * 0.75f).pad(2f);
            row.add(label(itemNames[i], listFlag ? Color.WHITE : Color.LIGHT_GRAY)).left().pad(2f);
            window.add(row).left().expandX();
            // Example: first value 3 and second value 5 show "3 x5".
            window.add(label(firstValues[i] + " x" + secondValues[i], Color.LIGHT_GRAY)).right().pad(2f).row();
        }
        openTradeWindow(window);
    }

    private Table tradeWindow(String title) {
        Table window = new Table();
        window.setBackground(drawable(Assets.mainMenuPatch));
        window.pad(12f);
        window.setTouchable(Touchable.enabled);
        window.addListener(new InputBlocker(this));
        ImageButton close = iconButton(Assets.closeButtonIdle, Assets.closeButtonActive);
        close.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The close button runs whatever close callback is set, which openTradeWindow sets
                // to closeTrade.
                fireCloseCallback();
            }
        });
        // The title and the close button form the two columns that every later row also uses.
        window.add(label(title == null ? "" : title, Color.WHITE)).left().expandX();
        window.add(close).right().row();
        return window;
    }

    private void openTradeWindow(Table window) {
        // An open trade window is removed first, so at most one exists.
        closeTrade();
        tradeGroup = window;
        busy = true;
        // Set after closeTrade, which does not touch closeCallback, so the new window's close
        // action stays.
        closeCallback = this::closeTrade;
        stage.addActor(window);
        layoutOverlays(stage.getWidth(), stage.getHeight());
    }

    private void closeTrade() {
        if (tradeGroup != null) tradeGroup.remove();
        tradeGroup = null;
        busy = false;
    }

    // ---------------------------------------------------------------- minimap

    public boolean isMinimapOpen() {
        return minimapGroup.isVisible();
    }

    public void toggleMinimapPanel() {
        if (isMinimapOpen()) {
            hideMinimapPanel();
            return;
        }
        // Opening centres the panel on the player; dragging later moves lastX and lastY away.
        lastX = player.getZoneX();
        lastY = player.getZoneY();
        lastFloor = player.getZoneZ();
        rebuildMinimapDots(lastFloor);
        // Made visible before the redraw, because redrawMinimapBitmap does nothing while the panel
        // is closed.
        minimapGroup.setVisible(true);
        layoutMinimap(stage.getWidth(), stage.getHeight());
        redrawMinimapBitmap();
    }

    void hideMinimapPanel() {
        minimapGroup.setVisible(false);
        // Closing ends any drag or pending tap, so a reopened panel starts clean.
        minimapDragging = false;
        tapPending = false;
    }

    void setMinimapRadius(int radius) {
        minimapRadius = radius;
        // The new radius takes effect at once if the panel is open.
        redrawMinimapBitmap();
    }

    /**
     * Collects the map cells of one floor.
     */
    void rebuildMinimapDots(int floor) {
        floorDots.clear();
        for (Map.Entry<CellPosition, Integer> entry : monsterSpawnPoints.entrySet()) {
            CellPosition cell = entry.getKey();
            // Only cells on the requested floor are kept.
            if (cell.z == floor) floorDots.add(new int[]{cell.x, cell.y, entry.getValue()});
        }
        dotsFloor = floor;
        // The entry count is stored for updatePlayerTracking to compare against.
        mapSize = monsterSpawnPoints.size();
    }

    void redrawMinimapBitmap() {
        // Nothing is drawn while the panel is closed.
        if (!isMinimapOpen()) return;
        // floorDots holds one floor only, so the dots are collected again if the frame map last
        // used another floor.
        if (dotsFloor != lastFloor) rebuildMinimapDots(lastFloor);
        mapTexture = renderMap(mapTexture, lastX, lastY, lastFloor, minimapRadius);
        minimapContent.setDrawable(new TextureRegionDrawable(new TextureRegion(mapTexture)));
    }

    private void redrawFrameMap() {
        int floor = player.getZoneZ();
        // When the panel shows another floor than the player's, each map redraw recollects
        // floorDots for its own floor.
        if (dotsFloor != floor) rebuildMinimapDots(floor);
        frameTexture = renderMap(frameTexture, player.getZoneX(), player.getZoneY(), floor, FRAME_RADIUS);
        frameMapImage.setDrawable(new TextureRegionDrawable(new TextureRegion(frameTexture)));
    }

    /**
     * One pixel per tile around (cx, cy), north up: map cells in their colour, units red, the
     * selected tile yellow and the player white. Disposes the texture it replaces.
     */
    private Texture renderMap(Texture old, int cx, int cy, int floor, int radius) {
        // Example: radius 12 gives a 25 × 25 pixmap whose top-left pixel is tile (cx − 12, cy −
        // 12).
        int size = radius * 2 + 1;
        int left = cx - radius;
        int top = cy - radius;
        Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        pixmap.setColor(0f, 0f, 0f, 1f);
        pixmap.fill();
        if (dotsFloor == floor) {
            for (int[] dot : floorDots) {
                int px = dot[0] - left;
                int py = dot[1] - top;
                if (px >= 0 && py >= 0 && px < size && py < size && dot[2] != 0) {
                    // Turns 0xRRGGBB into RGBA8888 with full alpha: 0x00FF00 becomes 0x00FF00FF.
                    // Colour 0 is not drawn.
                    pixmap.drawPixel(px, py, (dot[2] << 8) | 0xFF);
                }
            }
        }
        for (UnitSprite unit : renderedMonsters.values()) {
            CellPosition cell = unit.getPosition();
            // Later pixels overwrite earlier ones, so the selected tile covers a unit and the
            // player, drawn last, covers everything.
            if (cell != null && cell.z == floor) pixmap.drawPixel(cell.x - left, cell.y - top, 0xFF3030FF);
        }
        if (selectedTile != null && selectedTile.z == floor) {
            pixmap.drawPixel(selectedTile.x - left, selectedTile.y - top, 0xFFFF00FF);
        }
        if (player.getZoneZ() == floor) {
            pixmap.drawPixel(player.getZoneX() - left, player.getZoneY() - top, 0xFFFFFFFF);
        }
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        // The old texture is freed only after the new one exists.
        if (old != null) old.dispose();
        return texture;
    }

    /**
     * The minimap cell under a point in minimapContent's coordinates; null outside it.
     */
    CellPosition tileAt(float x, float y) {
        float width = minimapContent.getWidth();
        float height = minimapContent.getHeight();
        if (width <= 0f || height <= 0f || x < 0f || y < 0f || x >= width || y >= height) return null;
        int size = minimapRadius * 2 + 1;
        // Example: radius 25 (51 cells) on 510 units gives 10 units per cell. Point (5, 505) gives
        // column 0 and row 51 − 1 − 50 = 0, the top-left tile (lastX − 25, lastY − 25); the row is
        // flipped because stage y grows upward while pixmap rows grow downward.
        int column = (int) (x / (width / size));
        int row = size - 1 - (int) (y / (height / size));
        return new CellPosition(lastX - minimapRadius + column, lastY - minimapRadius + row, lastFloor);
    }

    /**
     * A cell the player cannot walk to from here: another floor, or outside the loaded view.
     */
    boolean isFarFrom(CellPosition cell) {
        // Integer halves: with viewX 15 the limit is 7, so a cell 8 columns away is far.
        return cell.z != player.getZoneZ()
                || Math.abs(cell.x - player.getZoneX()) > player.getViewX() / 2
                || Math.abs(cell.y - player.getZoneY()) > player.getViewY() / 2;
    }

    void flashMinimap() {
        // clearActions restarts the flash when it is triggered again before the last one ends.
        minimapContent.clearActions();
        minimapContent.setColor(Color.RED);
        minimapContent.addAction(Actions.color(Color.WHITE, 0.4f));
    }

    void setSelectedTile(CellPosition cell) {
        selectedTile = cell;
        // Both maps redraw so the yellow mark appears or disappears at once.
        redrawMinimapBitmap();
        redrawFrameMap();
    }

    /**
     * Runs every frame: the maps when the player moved or the map data
     * changed (units at most twice a second), the open minimap following the player, and the chat
     * preview.
     */
    void updatePlayerTracking() {
        int x = player.getZoneX();
        int y = player.getZoneY();
        int z = player.getZoneZ();
        boolean moved = x != trackX || y != trackY || z != trackZ;
        boolean mapChanged = monsterSpawnPoints.size() != mapSize;
        unitRedrawTimer += Gdx.graphics.getDeltaTime();
        // Units alone redraw at most every 0.5 s and only while some unit exists; any redraw
        // resets the timer.
        boolean unitsDue = unitRedrawTimer >= 0.5f && !renderedMonsters.isEmpty();
        // The dots are recollected for the floor that is about to be drawn: the panel's floor
        // while it is open, otherwise the player's.
        if (mapChanged) rebuildMinimapDots(isMinimapOpen() ? lastFloor : z);
        // The open panel follows the player only when its centre still equals the last tracked
        // position and no drag runs. Example: centre (10, 10) and a move from (10, 10) to (11, 10)
        // moves the centre to (11, 10); a panel panned elsewhere stays put.
        if (moved && isMinimapOpen() && !minimapDragging && lastX == trackX && lastY == trackY && lastFloor == trackZ) {
            lastX = x;
            lastY = y;
            lastFloor = z;
        }
        // Stepping onto the selected tile clears the selection.
        if (moved && selectedTile != null && selectedTile.x == x && selectedTile.y == y && selectedTile.z == z) {
            selectedTile = null;
        }
        trackX = x;
        trackY = y;
        trackZ = z;
        if (moved || mapChanged || unitsDue) {
            unitRedrawTimer = 0f;
            redrawFrameMap();
            redrawMinimapBitmap();
        }
        // The chat preview is checked every frame; updateChatPreview returns early when nothing
        // changed.
        updateChatPreview();
    }

    // ---------------------------------------------------------------- layout helpers

    /**
     * Top safe-area inset (notch) in stage units.
     */
    protected float getTopInset() {
        int screenHeight = Gdx.graphics.getHeight();
        // Converts pixels to stage units. Example: an 88 px inset on a 2400 px screen with an
        // 800-unit stage gives about 29.3.
        return screenHeight > 0 ? Gdx.graphics.getSafeInsetTop() * stage.getHeight() / screenHeight : 0f;
    }

    /**
     * Right safe-area inset in stage units, kept free at the top right.
     */
    protected float getReservedRightWidth(float width) {
        int screenWidth = Gdx.graphics.getWidth();
        // Scaled by the given width, not by the stage width, so callers choose the reference.
        return screenWidth > 0 ? Gdx.graphics.getSafeInsetRight() * width / screenWidth : 0f;
    }

    /**
     * The minimap panel: a centred square with the map, the zoom and close buttons.
     */
    protected void layoutMinimap(float width, float height) {
        lowResMode = player.scale < Settings.scaleLow;
        if (!isMinimapOpen()) return;
        float side = Math.min(width, height) * 0.9f;
        float button = player.getSlotSize() * Math.max(1f, player.scale);
        float pad = 8f;
        minimapGroup.setBounds((width - side) / 2f, (height - side) / 2f, side, side);
        minimapBackground.setBounds(0f, 0f, side, side);
        // Example: an 800 × 480 stage gives side 432; with 48-unit buttons the map is 432 − 24 −
        // 48 = 360 wide, reaching y 368, while the buttons start at y 376.
        float content = Math.max(1f, side - pad * 3f - button);
        minimapContent.setBounds((side - content) / 2f, pad, content, content);
        closeButton.setBounds(side - pad - button, side - pad - button, button, button);
        zoomButton.setBounds(side - pad * 2f - button * 2f, side - pad - button, button, button);
        minimapGroup.toFront();
    }

    /**
     * Places what floats over the HUD: the whisper panel, the depot, the logout dialog, the trade
     * window, the popup, the highlight behind the menu button and the frame rate (under the
     * status bar).
     */
    protected void layoutOverlays(float width, float height) {
        float scale = Math.max(1f, player.scale);
        placeWhisperPanel();
        centre(depotPanel, width, height, scale);
        centre(tradeGroup, width, height, scale);
        centre(modalGroup, width, height, scale);
        // The frame rate sits directly under the status bar, with its height taken from the
        // label's preferred height.
        fpsLabel.setBounds(statusBar.getX(), statusBar.getY() - fpsLabel.getPrefHeight(), 0f, fpsLabel.getPrefHeight());
        if (popupGroup != null) {
            // Only clamps the open popup's current position to the new stage size; it is not moved
            // otherwise.
            popupGroup.setPosition(
                    MathUtils.clamp(popupGroup.getX(), 0f, Math.max(0f, width - popupGroup.getWidth() * popupGroup.getScaleX())),
                    MathUtils.clamp(popupGroup.getY(), 0f, Math.max(0f, height - popupGroup.getHeight() * popupGroup.getScaleY())));
        }
        menuButtonHighlight.setBounds(mainMenuButton.getX(), mainMenuButton.getY(),
                mainMenuButton.getWidth() * mainMenuButton.getScaleX(), mainMenuButton.getHeight() * mainMenuButton.getScaleY());
        // Raised in this order so the logout question ends above a trade window.
        if (tradeGroup != null) tradeGroup.toFront();
        if (modalGroup != null) modalGroup.toFront();
    }

    private static void centre(Table table, float width, float height, float scale) {
        // Missing or hidden tables are skipped, so the trade and logout fields may be null.
        if (table == null || !table.isVisible()) return;
        table.pack();
        // Example: a 400 × 300 table on an 800 × 480 stage at scale 1.5 gives min(1.5, 2, 1.6) =
        // 1.5; on an 800 × 400 stage it gives 1.33.
        float fit = Math.min(scale, Math.min(width / Math.max(1f, table.getWidth()), height / Math.max(1f, table.getHeight())));
        table.setTransform(true);
        table.setScale(fit);
        table.setPosition((width - table.getWidth() * fit) / 2f, (height - table.getHeight() * fit) / 2f);
        table.toFront();
    }

    /**
     * Frees the map pictures.
     */
    public void dispose() {
        if (mapTexture != null) mapTexture.dispose();
        if (frameTexture != null) frameTexture.dispose();
        // Fields are nulled so the next renderMap has no old texture to free.
        mapTexture = null;
        frameTexture = null;
    }

    // ---------------------------------------------------------------- chat input

    /**
     * The chat input: a TextField that can be drawn scaled (setTransform) and carries decoration
     * actors in its own local space, drawn under the text: the frame and, over it, the opaque focus
     * overlay.
     */
    public static class ChatField extends TextField {
        /**
         * Off by default: the field then draws at scale 1, and only its position moves it.
         */
        private boolean transform;
        /**
         * Decorations are not on the stage, so this field acts and draws them itself.
         */
        private final Array<Actor> below = new Array<>();
        private final Affine2 local = new Affine2();
        private final Matrix4 localMatrix = new Matrix4();
        private final Matrix4 oldMatrix = new Matrix4();
        private final Matrix4 matrix = new Matrix4();

        public ChatField(String text, TextFieldStyle style) {
            super(text, style);
        }

        /**
         * With transform on, the field and its decorations are drawn at the actor's scale.
         */
        public void setTransform(boolean transform) {
            this.transform = transform;
        }

        void addDecoration(Actor actor) {
            actor.setTouchable(Touchable.disabled);
            below.add(actor);
        }

        @Override
        public void act(float delta) {
            super.act(delta);
            // Forwards act so actions on the decorations keep running.
            for (Actor actor : below) actor.act(delta);
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            final float x = getX();
            final float y = getY();
            // Moves to x + originX, y + originY, scales there and moves back by the origin, so
            // scaling happens about the origin; with transform off it is a plain move to (x, y).
            local.setToTrnScl(x + getOriginX(), y + getOriginY(), transform ? getScaleX() : 1f, transform ? getScaleY() : 1f);
            local.translate(-getOriginX(), -getOriginY());
            oldMatrix.set(batch.getTransformMatrix());
            // The local transform is applied on top of the batch's current matrix, so parent
            // transforms still hold.
            matrix.set(oldMatrix).mul(localMatrix.set(local));
            batch.setTransformMatrix(matrix);
            float alpha = parentAlpha * getColor().a;
            for (Actor actor : below) if (actor.isVisible()) actor.draw(batch, alpha);
            // TextField draws at its position, so it is drawn at the origin of the local space.
            setPosition(0f, 0f);
            super.draw(batch, parentAlpha);
            setPosition(x, y);
            // The old matrix is restored after drawing; without that, every actor drawn after this
            // field would be offset and scaled.
            batch.setTransformMatrix(oldMatrix);
        }
    }
}
