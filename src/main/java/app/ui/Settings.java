/*
 * Holds client configuration in two groups, saved values and per-session values, plus fixed
 * connection and protocol constants that getters return. Most members are plain accessors. The
 * logic sits in three methods: layoutView turns canvas size and tileSize into the viewX by viewY
 * cell grid, updateScale turns layout size and scalePercent into scale, and getClientId lazily
 * reads or creates a persisted id. getClientId needs Gdx.app, so it must not be called until the
 * backend runs.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The one settings object. GameApp creates it; ConfigManager persists the saved part (field names
 * of the booleans follow their XML keys), the rest lives for the session. The constructor touches
 * no Gdx.*, since it runs before the backend starts.
 */
public class Settings {
    /** Menu panels are sized between these fractions of the world, and no larger than design. */
    public static final float scaleLow = 0.6f;
    public static final float scaleHigh = 0.9f;
    public static final float designWidth = 960f;
    public static final float designHeight = 640f;

    /** Wide view-index format (u8 col + u8 row); the server never uses it. */
    public boolean wideFormat = false;
    /** HUD scale, set by updateScale from the layout size. */
    public float scale = 1f;

    // Saved (ConfigManager).
    private String language = "en";
    /**
     * Final and never replaced. resetCharacters clears it in place, so a list obtained earlier
     * from getCharacters sees the change.
     */
    private final List<CharacterEntry> characters = new ArrayList<>();
    private int lastNewsId = 0;
    /**
     * These are the default window sizes, and the setters store any value without limits.
     */
    private int windowWidth = 1468;
    private int windowHeight = 918;
    /**
     * Also used as the icon size, and as layoutView's tile size when positive; 0 or less falls
     * back to 64 there.
     */
    private int tileSize = 64;
    private String region = "AUTO";
    /**
     * The percent that updateScale applies; 100 leaves the size-derived scale as it is.
     */
    private int scalePercent = 100;
    /**
     * The three volumes are stored as given; nothing here clamps them.
     */
    private float musicVolume = 0.7f;
    private float sfxVolume = 0.7f;
    private float ambientVolume = 0.7f;
    private boolean showFps = false;
    private boolean circleBarsEnabled = true;
    private boolean questIndicatorEnabled = true;
    private boolean showCreatureLevels = true;
    private boolean landscapeMode = false;
    private boolean landscapeHudMirrored = false;
    private boolean joystickOutsideHud = false;
    private boolean hpMpShowPercent = false;

    // Session.
    private String name = "";
    private String password = "";
    private int worldNr = 0;
    /**
     * gameWorld, gameHost and gamePort are filled from login packet 100; until then gameHost stays
     * null and gamePort 0.
     */
    private int gameWorld = 0;
    private String gameHost;
    private int gamePort;
    private boolean creationMode = false;
    private int classId = 0;
    private int gender = 0;
    /**
     * Zone coordinates start at 0 until setZone is called.
     */
    private int zoneX, zoneY, zoneZ;
    /**
     * The default 15 by 11 is 165 cells, within the 256 that layoutView keeps to.
     */
    private int viewX = 15;
    private int viewY = 11;
    private boolean layoutLocked = false;
    private int connectTimeout;
    /**
     * setBlockedRegions keeps the caller's list itself, not a copy.
     */
    private List<String> blockedRegions = new ArrayList<>();
    private String clientId;

    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }

    /** The saved characters; the live list, never null. */
    public List<CharacterEntry> getCharacters() { return characters; }
    public void addCharacter(CharacterEntry entry) { characters.add(entry); }
    public void resetCharacters() { characters.clear(); }

    /** Id of the last news shown. */
    public int getLastNewsId() { return lastNewsId; }
    public void setLastNewsId(int lastNewsId) { this.lastNewsId = lastNewsId; }

    public int getWindowWidth() { return windowWidth; }
    public void setWindowWidth(int windowWidth) { this.windowWidth = windowWidth; }
    public int getWindowHeight() { return windowHeight; }
    public void setWindowHeight(int windowHeight) { this.windowHeight = windowHeight; }
    public int getTileSize() { return tileSize; }
    public void setTileSize(int tileSize) { this.tileSize = tileSize; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
    public int getScalePercent() { return scalePercent; }
    /**
     * This only stores the percent; scale keeps its old value until updateScale runs again.
     */
    public void setScalePercentValue(int scalePercent) { this.scalePercent = scalePercent; }

    public float getMusicVolume() { return musicVolume; }
    public void setMusicVolume(float v) { this.musicVolume = v; }
    public float getSfxVolume() { return sfxVolume; }
    public void setSfxVolume(float v) { this.sfxVolume = v; }
    public float getAmbientVolume() { return ambientVolume; }
    public void setAmbientVolume(float v) { this.ambientVolume = v; }

    public boolean isShowFps() { return showFps; }
    public void setShowFps(boolean v) { this.showFps = v; }
    public boolean isCircularBars() { return circleBarsEnabled; }
    public void setCircularBars(boolean v) { this.circleBarsEnabled = v; }
    public boolean isQuestIndicator() { return questIndicatorEnabled; }
    public void setQuestIndicator(boolean v) { this.questIndicatorEnabled = v; }
    public boolean isShowCreatureLevels() { return showCreatureLevels; }
    public void setShowCreatureLevels(boolean v) { this.showCreatureLevels = v; }
    public boolean isLandscapeMode() { return landscapeMode; }
    public void setLandscapeMode(boolean v) { this.landscapeMode = v; }
    /** HUD controls mirrored to the right in landscape. */
    public boolean isHudOnRight() { return landscapeHudMirrored; }
    public void setHudOnRight(boolean v) { this.landscapeHudMirrored = v; }
    public boolean isJoystickOutsideHud() { return joystickOutsideHud; }
    public void setJoystickOutsideHud(boolean v) { this.joystickOutsideHud = v; }
    public boolean isHpMpShowPercent() { return hpMpShowPercent; }
    public void setHpMpShowPercent(boolean v) { this.hpMpShowPercent = v; }

    /** The character logging in or being created. */
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /** The password as UiHelper.xorWithKey encodes it for the wire. */
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    /** World of the character logging in. */
    public int getWorldNr() { return worldNr; }
    public void setWorldNr(int worldNr) { this.worldNr = worldNr; }
    /** Game world from login packet 100. */
    public int getGameWorld() { return gameWorld; }
    public void setGameWorld(int gameWorld) { this.gameWorld = gameWorld; }
    /** Game server host and port from login packet 100. */
    public String getGameHost() { return gameHost; }
    public void setGameHost(String gameHost) { this.gameHost = gameHost; }
    public int getGamePort() { return gamePort; }
    public void setGamePort(int gamePort) { this.gamePort = gamePort; }

    /** Character creation mode. */
    public boolean isCreationMode() { return creationMode; }
    public void setCreationMode(boolean creationMode) { this.creationMode = creationMode; }
    public int getClassId() { return classId; }
    public void setClassId(int classId) { this.classId = classId; }
    public int getGender() { return gender; }
    public void setGender(int gender) { this.gender = gender; }

    public int getZoneX() { return zoneX; }
    public int getZoneY() { return zoneY; }
    public int getZoneZ() { return zoneZ; }
    /**
     * All three axes are set at once; there are no per-axis setters.
     */
    public void setZone(int x, int y, int z) {
        this.zoneX = x;
        this.zoneY = y;
        this.zoneZ = z;
    }

    /** The player's cell. */
    public CellPosition getPlayerCell() { return new CellPosition(zoneX, zoneY, zoneZ); }

    public int getViewX() { return viewX; }
    public int getViewY() { return viewY; }

    /**
     * Cells in view for a w x h canvas: the tiles that cover it plus margin on each axis, scaled
     * down alike until every cell has a one-byte view index (at most 256 cells). Does nothing
     * while the layout is locked (the server encodes maps for the size sent at login).
     */
    public void layoutView(int w, int h, int margin) {
        if (layoutLocked) return;
        // t is kept positive so the divisions below cannot fail on zero.
        int t = tileSize > 0 ? tileSize : 64;
        // Ceiling division gives the tiles needed to cover w: 960 with t 64 gives 15, and 961
        // gives 16.
        int vx = (w + t - 1) / t + margin;
        int vy = (h + t - 1) / t + margin;
        // For example, with margin 2, 960 by 640 gives 17 by 12, which is 204 cells and is kept as
        // is.
        if (vx * vy > 256) {
            // k scales both axes alike so that their product becomes 256, and truncating each side
            // then keeps it at or below 256. For example, 1920 by 1080 with margin 2 gives 32 by
            // 19, which is 608 cells; k is about 0.649, giving 20 by 12, which is 240 cells.
            double k = Math.sqrt(256.0 / (vx * vy));
            vx = (int) (vx * k);
            vy = (int) (vy * k);
        }
        viewX = vx;
        viewY = vy;
    }

    /**
     * While this is true, layoutView returns early and viewX and viewY keep their last values.
     */
    public void setLayoutLocked(boolean layoutLocked) { this.layoutLocked = layoutLocked; }
    public void setConnectTimeout(int seconds) { this.connectTimeout = seconds; }
    public void setBlockedRegions(List<String> names) { this.blockedRegions = names; }

    /** Login server host: the System property dorvabex.host (launcher or -D). */
    public String getHostAddress() { return System.getProperty("dorvabex.host", "localhost"); }
    /**
     * These are fixed values, not read from any setting or property.
     */
    public int getPrimaryPort() { return 9090; }
    public boolean isProxyEnabled() { return false; }
    /** TLS port of the login server, used only with the proxy on. */
    public int getLoginProxyPort() { return 9443; }
    /** TLS port of the game server, used only with the proxy on. */
    public int getGameProxyPort() { return 9543; }
    /** Protocol number. */
    public int getProtocolVersion() { return 229; }
    public String getClientName() { return "dorvabex_client"; }
    /** Debug byte of the login packet. */
    public int getDebugFlag() { return 0; }
    public int getMinFontSize() { return 10; }
    /** Dictionary id: the file is dictionary040.cli. */
    public int getDictionaryId() { return 40; }

    /** A stable device id, generated on first use and kept in Preferences. */
    public synchronized String getClientId() {
        // Synchronized so that concurrent first calls cannot create two different ids.
        if (clientId == null) {
            Preferences p = Gdx.app.getPreferences("DORVABEX_SETTINGS_CACHE");
            clientId = p.getString("client_id", null);
            // A stored empty string counts as missing and is replaced by a new UUID.
            if (clientId == null || clientId.isEmpty()) {
                clientId = UUID.randomUUID().toString();
                p.putString("client_id", clientId);
                // flush writes the new id at once, so the next start reads it back instead of
                // making another.
                p.flush();
            }
        }
        return clientId;
    }

    /** Hardware text for reports. */
    public static String getHardwareInfo() {
        // Built from JVM system properties and the processor count; a missing property appears as
        // null in the text.
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                + System.getProperty("os.arch") + " cpus=" + Runtime.getRuntime().availableProcessors();
    }

    /** HUD slot size before scale. */
    public int getSlotSize() { return 48; }
    /** Size of an item icon: one tile. */
    public int getIconSize() { return tileSize; }

    /** HUD scale from the layout side (height in landscape, width in portrait); 720 gives 1. */
    public void updateScale(float size) {
        // For example, size 1080 at 100 percent gives 1.5, and at 80 percent gives 1.2. Nothing
        // here recomputes scale when scalePercent changes.
        scale = size / 720f * scalePercent / 100f;
    }
}
