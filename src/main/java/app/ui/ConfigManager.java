/*
 * Persists a Settings object as one XML document in a libGDX Preferences store, with separate
 * preference keys for the last news and last error. load fills Settings from the cached XML and
 * imports a local legacy file on first run. Any failure falls back to reset, which rewrites the
 * cache from the in-memory settings. save, and the mutators that end in save, rebuild the whole
 * document through writeSettings and replace the cached copy. Character entries live in the list
 * from Settings.getCharacters, which is edited in place before saving.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ConfigManager {
    /**
     * Reads the preference key that setLastNews writes. This can differ from the lastNewsId inside
     * Settings, which only ids above 0 update.
     */
    public static int getLastNewsId() {
        return getPreferences().getInteger("last_news_id", 0);
    }

    /**
     * Returns the first non-null entry whose name matches ignoring case and whose world number is
     * equal. It returns −1 when none matches, which setCharacter treats as append.
     */
    private static int indexOfCharacter(Settings config, String name, int nr) {
        List<CharacterEntry> chars = config.getCharacters();
        for (int i = 0; i < chars.size(); i++) {
            CharacterEntry c = chars.get(i);
            if (c != null && c.name.equalsIgnoreCase(name) && c.worldNr == nr) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Negative ids are stored as 0, a null text keeps the earlier text, and flush writes both
     * together.
     */
    public static void setLastError(int id, String text) {
        Preferences p = getPreferences();
        p.putInteger("last_error_id", Math.max(0, id));
        if (text != null) {
            p.putString("last_error_text", text);
        }
        p.flush();
    }

    /**
     * Each value is read with the current in-memory value as its default, so an element missing
     * from the XML leaves that setting unchanged. A parse error, or a non-number in
     * mobileZoomPercent, throws into the outer catch, which resets. Settings already applied
     * before the failure stay in config and are what reset saves.
     */
    public static void load(Settings config) {
        try {
            String xmlContent = getCachedXml();
            // Lookup order is cached XML, then the legacy local file (copied into the cache when
            // non-empty), then defaults written by save and read back.
            if (xmlContent == null || xmlContent.trim().isEmpty()) {
                xmlContent = readLegacyFile();
                if (xmlContent != null && !xmlContent.isEmpty()) {
                    cacheSettings(xmlContent);
                } else {
                    save(config);
                    xmlContent = getCachedXml();
                }
            }
            if (xmlContent == null || xmlContent.trim().isEmpty()) {
                reset(config);
                return;
            }
            XmlReader reader = new XmlReader();
            XmlReader.Element root = reader.parse(xmlContent);
            if (root == null) {
                reset(config);
                return;
            }
            config.setLastNewsId(root.getInt("lastMessageOfTheDayNumber", config.getLastNewsId()));
            config.setLanguage(root.get("language", config.getLanguage()));
            config.setCircularBars(Boolean.parseBoolean(root.get("circleBarsEnabled", Boolean.toString(config.isCircularBars()))));
            config.setQuestIndicator(Boolean.parseBoolean(root.get("questIndicatorEnabled", Boolean.toString(config.isQuestIndicator()))));
            config.setShowCreatureLevels(Boolean.parseBoolean(root.get("showCreatureLevels", Boolean.toString(config.isShowCreatureLevels()))));
            config.setHpMpShowPercent(Boolean.parseBoolean(root.get("hpMpShowPercent", Boolean.toString(config.isHpMpShowPercent()))));
            config.setShowFps(Boolean.parseBoolean(root.get("showFps", Boolean.toString(config.isShowFps()))));
            String region = root.get("proxyRegion", config.getRegion());
            if (region != null && !region.trim().isEmpty()) {
                config.setRegion(region.trim());
            }
            config.setLandscapeMode(Boolean.parseBoolean(root.get("landscapeMode", Boolean.toString(config.isLandscapeMode()))));
            config.setScalePercentValue(Integer.parseInt(root.get("mobileZoomPercent", Integer.toString(config.getScalePercent()))));
            config.setHudOnRight(Boolean.parseBoolean(root.get("landscapeHudMirrored", Boolean.toString(config.isHudOnRight()))));
            config.setJoystickOutsideHud(Boolean.parseBoolean(root.get("joystickOutsideHud", Boolean.toString(config.isJoystickOutsideHud()))));
            // Expects "WIDTHxHEIGHT", e.g. "1280x720" gives 1280 and 720. Text that does not split
            // into exactly two numbers keeps the current size.
            String resStr = root.get("gameResolution", config.getWindowWidth() + "x" + config.getWindowHeight());
            String[] resParts = resStr.split("x");
            if (resParts.length == 2) {
                try {
                    int w = Integer.parseInt(resParts[0].trim());
                    int h = Integer.parseInt(resParts[1].trim());
                    config.setWindowWidth(w);
                    config.setWindowHeight(h);
                } catch (NumberFormatException ignore) {
                }
            }
            // sound is the base value: soundSfx and soundMusic default to it when absent, and
            // soundMusic is applied as the ambient volume.
            float masterVol = root.getFloat("sound", config.getMusicVolume());
            float sfxVol = root.getFloat("soundSfx", masterVol);
            float musicVol = root.getFloat("soundMusic", masterVol);
            config.setMusicVolume(masterVol);
            config.setSfxVolume(sfxVol);
            config.setAmbientVolume(musicVol);
            config.setTileSize(root.getInt("res", config.getTileSize()));
            // On desktop the saved resolution and tile size are overwritten after being read, so
            // they never take effect there; layoutView then runs with the final size.
            if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
                config.setWindowWidth(1468);
                config.setWindowHeight(918);
                config.setTileSize(64);
            }
            config.layoutView(config.getWindowWidth(), config.getWindowHeight(), 3);
            // The list is cleared first, so the XML replaces the in-memory entries rather than
            // merging with them; missing attributes become empty strings or 0.
            config.resetCharacters();
            XmlReader.Element charsElement = root.getChildByName("savedCharacters");
            if (charsElement != null) {
                for (XmlReader.Element c : charsElement.getChildrenByName("character")) {
                    config.addCharacter(new CharacterEntry(c.getAttribute("version", ""), c.getAttribute("name", ""), c.getAttribute("password", ""), c.getIntAttribute("worldNr", 0), c.getIntAttribute("levelNr", 0), c.getAttribute("lastLogin", ""), c.getAttribute("vocation", ""), c.getAttribute("gender", ""), c.getAttribute("savePassword", "")));
                }
            }
            Gdx.app.log("ConfigManager", "Settings loaded successfully.");
        } catch (Exception e) {
            Gdx.app.error("ConfigManager", "Config file corrupt or outdated. Resetting to defaults...", e);
            reset(config);
        }
    }

    /**
     * Replaces the entry when the index is in range and appends otherwise, so −1 adds a new
     * character.
     */
    private static void setCharacter(Settings config, int index, CharacterEntry entry) {
        List<CharacterEntry> endpoints = config.getCharacters();
        if (index >= 0 && index < endpoints.size()) {
            endpoints.set(index, entry);
        } else {
            endpoints.add(entry);
        }
    }

    /**
     * Preferences are updated for any id, but the settings document only when config is given and
     * id is above 0; id 0 with text updates only the stored text.
     */
    public static void setLastNews(Settings config, int id, String text) {
        Preferences p = getPreferences();
        p.putInteger("last_news_id", Math.max(0, id));
        if (text != null) {
            p.putString("last_news_text", text);
        }
        p.flush();
        if (config != null && id > 0) {
            config.setLastNewsId(id);
            save(config);
        }
    }

    /**
     * Updates the entry with the same name and world, or adds one. An existing entry keeps its
     * version, password, savePassword and level, and keeps its vocation and gender unless new ones
     * are given. A new entry starts at version 1.6, empty password, savePassword "false" and level
     * 0. Only null keeps the old vocation or gender, so an empty string overwrites them. lastLogin
     * falls back to the old value, then to the current local time as yyyy-MM-dd HH:mm.
     */
    public static void saveCharacter(Settings config, String charName, int worldNr, String vocation, String gender, String lastLogin) {
        int idx = indexOfCharacter(config, charName, worldNr);
        String ver = "1.6";
        String pass = "";
        String savePass = "false";
        String oldVoc = "";
        String oldGen = "";
        String oldLastLogin = "";
        int lvl = 0;
        if (idx >= 0) {
            CharacterEntry old = config.getCharacters().get(idx);
            if (old != null) {
                if (old.version != null && !old.version.isEmpty()) {
                    ver = old.version;
                }
                if (old.password != null) {
                    pass = old.password;
                }
                if (old.savePassword != null) {
                    savePass = old.savePassword;
                }
                lvl = old.levelNr;
                if (old.vocation != null) {
                    oldVoc = old.vocation;
                }
                if (old.lastLogin != null) {
                    oldLastLogin = old.lastLogin;
                }
                if (old.gender != null) {
                    oldGen = old.gender;
                }
            }
        }
        String finalVoc = vocation != null ? vocation : oldVoc;
        String finalGen = gender != null ? gender : oldGen;
        String finalLastLogin;
        if (lastLogin != null && !lastLogin.isEmpty()) {
            finalLastLogin = lastLogin;
        } else if (!oldLastLogin.isEmpty()) {
            finalLastLogin = oldLastLogin;
        } else {
            finalLastLogin = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        }
        setCharacter(config, idx, new CharacterEntry(ver, charName, pass, worldNr, lvl, finalLastLogin, finalVoc, finalGen, savePass));
        save(config);
    }

    /**
     * Builds the document in memory and stores it only in the preferences cache. The element order
     * differs from load's, but load finds elements by name. An IOException is logged and leaves
     * the previous cache in place.
     */
    private static void writeSettings(FileHandle file, Settings config) {
        StringWriter writer = new StringWriter();
        XmlWriter xml = new XmlWriter(writer);
        try {
            // Written straight to the writer before XmlWriter emits anything, so the declaration
            // comes first.
            writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            xml.element("settings").attribute("version", "1.6");
            xml.element("lastMessageOfTheDayNumber").text(Integer.toString(config.getLastNewsId())).pop();
            xml.element("language").text(config.getLanguage()).pop();
            xml.element("circleBarsEnabled").text(Boolean.toString(config.isCircularBars())).pop();
            xml.element("questIndicatorEnabled").text(Boolean.toString(config.isQuestIndicator())).pop();
            xml.element("showCreatureLevels").text(Boolean.toString(config.isShowCreatureLevels())).pop();
            xml.element("landscapeMode").text(Boolean.toString(config.isLandscapeMode())).pop();
            xml.element("mobileZoomPercent").text(Integer.toString(config.getScalePercent())).pop();
            xml.element("landscapeHudMirrored").text(Boolean.toString(config.isHudOnRight())).pop();
            xml.element("joystickOutsideHud").text(Boolean.toString(config.isJoystickOutsideHud())).pop();
            xml.element("hpMpShowPercent").text(Boolean.toString(config.isHpMpShowPercent())).pop();
            xml.element("showFps").text(Boolean.toString(config.isShowFps())).pop();
            // A null region is saved as AUTO, which load later reads back as an ordinary region
            // value.
            xml.element("proxyRegion").text(config.getRegion() == null ? "AUTO" : config.getRegion()).pop();
            xml.element("gameResolution").text(config.getWindowWidth() + "x" + config.getWindowHeight()).pop();
            xml.element("sound").text(Float.toString(config.getMusicVolume())).pop();
            xml.element("soundSfx").text(Float.toString(config.getSfxVolume())).pop();
            xml.element("soundMusic").text(Float.toString(config.getAmbientVolume())).pop();
            xml.element("res").text(Integer.toString(config.getTileSize())).pop();
            xml.element("savedCharacters");
            for (CharacterEntry c : config.getCharacters()) {
                xml.element("character").attribute("version", c.version).attribute("name", c.name).attribute("password", c.password).attribute("worldNr", Integer.toString(c.worldNr)).attribute("levelNr", Integer.toString(c.levelNr)).attribute("lastLogin", c.lastLogin).attribute("vocation", c.vocation).attribute("gender", c.gender).attribute("savePassword", c.savePassword).pop();
            }
            // The first pop closes savedCharacters and the second closes settings, matching the
            // nesting opened above.
            xml.pop();
            xml.pop();
            xml.close();
            cacheSettings(writer.toString());
        } catch (IOException e) {
            Gdx.app.error("ConfigManager", "Error creating settings (cache/file)", e);
        }
    }

    /**
     * Failures are only logged, so a failed write leaves load reading the older cached document.
     */
    private static void cacheSettings(String xmlContent) {
        try {
            Preferences p = getPreferences();
            p.putString("settings_xml", xmlContent);
            p.flush();
        } catch (Exception e) {
            Gdx.app.error("ConfigManager", "Error writing to cache", e);
        }
    }

    /**
     * Zero and negative ids are never newer, and id 2 always counts as newer. Any other id is
     * compared with the stored one, e.g. with 5 stored, 6 is newer and 5 is not.
     */
    public static boolean isNewerNews(int id) {
        if (id <= 0) {
            return false;
        }
        if (id == 2) {
            return true;
        }
        return id > getLastNewsId();
    }

    public static String getLastNewsText() {
        return getPreferences().getString("last_news_text", "");
    }

    public static void save(Settings config) {
        writeSettings(null, config);
    }

    /**
     * Every method shares this one named store, for both the XML document and the news and error
     * keys.
     */
    private static Preferences getPreferences() {
        return Gdx.app.getPreferences("DORVABEX_SETTINGS_CACHE");
    }

    /**
     * The cached XML is removed first, so if save then fails, the next load finds no cache and
     * falls to the legacy file or defaults.
     */
    private static void reset(Settings config) {
        Preferences p = getPreferences();
        p.remove("settings_xml");
        p.flush();
        save(config);
        Gdx.app.log("ConfigManager", "Settings reset successfully.");
    }

    private static String getCachedXml() {
        return getPreferences().getString("settings_xml", null);
    }

    /**
     * Returns null when the file is absent or unreadable, which sends load on to the defaults.
     */
    private static String readLegacyFile() {
        try {
            FileHandle file = Gdx.files.local("DORVABEX/settings.xml");
            if (file.exists()) {
                return file.readString("UTF-8");
            }
        } catch (Exception e) {
            Gdx.app.error("ConfigManager", "Failed to read legacy file.", e);
        }
        return null;
    }
}
