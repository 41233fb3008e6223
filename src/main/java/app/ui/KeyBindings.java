/*
 * Keeps each GameKey's current key code in a static EnumMap backed by libGDX Preferences. The
 * first call to any accessor loads every action's saved code, or its default, and setKey updates
 * the map and flushes preferences at once. Saved entries are keyed by the enum constant name, so
 * renaming a constant loses its saved binding.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;

import java.util.EnumMap;
import java.util.Map;

public class KeyBindings {
    private static final Map<GameKey, Integer> bindings = new EnumMap<>(GameKey.class);
    private static Preferences prefs;

    /**
     * Runs only once, because prefs doubles as the loaded flag; later calls do nothing even if the
     * stored preferences change.
     */
    public static void loadBindings() {
        if (prefs == null) {
            prefs = Gdx.app.getPreferences("dorvabex_keybinds");
        for (GameKey key : GameKey.values()) {
            int code = prefs.getInteger(key.name(), key.getDefaultKey());
            bindings.put(key, code);
        }
        }
    }

    public static int getKeyCode(GameKey action) {
        ensureLoaded();
        return CollectionUtil.getOrDefault(bindings, action, action.getDefaultKey());
    }

    public static void setKey(GameKey action, int keycode) {
        ensureLoaded();
        bindings.put(action, keycode);
        prefs.putInteger(action.name(), keycode);
        prefs.flush();
    }

    public static String getKeyName(GameKey action) {
        return Input.Keys.toString(getKeyCode(action));
    }

    public static void ensureLoaded() {
        if (prefs == null) {
            loadBindings();
        }
    }

    public static void resetDefaults() {
        ensureLoaded();
        for (GameKey key : GameKey.values()) {
            setKey(key, key.getDefaultKey());
        }
    }

    public static boolean isJustPressed(GameKey action) {
        ensureLoaded();
        return Gdx.input.isKeyJustPressed(getKeyCode(action));
    }
}
