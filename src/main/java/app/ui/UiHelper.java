/*
 * Stateless static utilities. Apart from the constant wire key nothing is stored, so any screen
 * can call them in any order. Methods that touch Gdx.graphics need the application running, while
 * the string helpers depend only on their input.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers shared by the screens: viewports and window size, text forms of the password,
 * look-code tests and layout heights.
 */
public final class UiHelper {
    /** Key of the password's wire form; the server undoes it with the same key. */
    private static final String WIRE_KEY = "dorvabex";

    /**
     * Private constructor, so the class is never instantiated.
     */
    private UiHelper() {
    }

    /** Menu screens work in pixels. */
    public static Viewport createViewport() {
        // A ScreenViewport maps one world unit to one pixel, so the world size follows the window
        // on every resize.
        return new ScreenViewport();
    }

    /**
     * Keeps the window's minimum size (640x360) no larger than the chosen w x h. Only the LWJGL3
     * backend has a window; reflection keeps this class loadable without it.
     */
    public static void updateWindowLimits(int w, int h) {
        // Any failure along this reflective chain, including an absent backend class, is caught
        // and ignored, and the limits stay as they were.
        try {
            Class<?> lwjgl3Graphics = Class.forName("com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics");
            // On other backends Gdx.graphics is a different class, and the method returns without
            // changing anything.
            if (!lwjgl3Graphics.isInstance(Gdx.graphics)) return;
            Object window = lwjgl3Graphics.getMethod("getWindow").invoke(Gdx.graphics);
            long handle = (Long) window.getClass().getMethod("getWindowHandle").invoke(window);
            Method setLimits = Class.forName("org.lwjgl.glfw.GLFW").getMethod("glfwSetWindowSizeLimits",
                    long.class, int.class, int.class, int.class, int.class);
            // The -1 values leave the maximum width and height unlimited. For w = 800, h = 300 the
            // minimum becomes 640x300.
            setLimits.invoke(null, handle, Math.min(640, w), Math.min(360, h), -1, -1);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The largest size of the given aspect that fits fraction of the monitor, at least ten tiles
     * wide.
     */
    public static Vector2 computeCanvasSize(int tile, float fraction, float aspect) {
        com.badlogic.gdx.Graphics.DisplayMode dm = Gdx.graphics.getDisplayMode();
        // Takes the smaller of the width fraction and the width the height fraction allows at this
        // aspect. For a 1920x1080 monitor, fraction 0.8 and aspect 16/9: min(1536, 864 * 1.78) =
        // 1536, and the height is 864.
        float w = Math.min(dm.width * fraction, dm.height * fraction * aspect);
        // The ten-tile floor can exceed the monitor fraction; tile 64 forces a width of at least
        // 640.
        w = Math.max(w, tile * 10f);
        // Both sides are truncated toward zero.
        return new Vector2((int) w, (int) (w / aspect));
    }

    /** The password's wire form: each char XORed with the key. Applying it twice restores it. */
    public static String xorWithKey(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            // The key repeats over its length. XOR works on UTF-16 chars, so the output may hold
            // unprintable characters, and applying it twice gives back the input.
            sb.append((char) (text.charAt(i) ^ WIRE_KEY.charAt(i % WIRE_KEY.length())));
        }
        return sb.toString();
    }

    /** The saved-password form: UTF-8 bytes with every bit inverted, in Base64. */
    public static String encodeBits(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        // Inverting a byte is its own inverse, which decodeBits relies on.
        for (int i = 0; i < b.length; i++) b[i] = (byte) ~b[i];
        return new String(Base64Coder.encode(b));
    }

    /** Reverses encodeBits; a value that is not Base64 comes back as "". */
    public static String decodeBits(String text) {
        if (text == null || text.isEmpty()) return "";
        try {
            byte[] b = Base64Coder.decode(text);
            for (int i = 0; i < b.length; i++) b[i] = (byte) ~b[i];
            // Bytes that are not valid UTF-8 after inversion decode to replacement characters
            // rather than failing.
            return new String(b, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** "rAT" gives "Rat". */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) return text;
        // Only the first char is upper-cased. The rest is lower-cased with the default locale.
        return Character.toUpperCase(text.charAt(0)) + text.substring(1).toLowerCase();
    }

    public static void setButtonText(TextButton button, String text) {
        button.setText(text);
    }

    /** A label in the UI font with its own style, so the colour is not shared. */
    public static Label createLabel(String text, Color color, boolean wrap, int align) {
        Label label = new Label(text, new Label.LabelStyle(UiSkin.primaryLabelStyle.font, color));
        label.setWrap(wrap);
        label.setAlignment(align);
        return label;
    }

    /** Reference size of a grid cell: one item icon. */
    public static float getHeight(Settings settings) {
        // settings is used directly here, so unlike getScaledHeight it must not be null.
        return settings.getIconSize();
    }

    /** Height of a title or item row: a scaled HUD slot, 48 without settings. */
    public static float getScaledHeight(Settings settings) {
        // Slot size 32 with scale 1.5 gives 48, the same as the fallback.
        return settings == null ? 48f : settings.getSlotSize() * settings.scale;
    }

    /** A row drawn over the patch: at least minHeight, and never less than the patch's borders. */
    public static float patchRowHeight(NinePatch patch, float minHeight) {
        // minHeight 20 with a patch whose total height is 24 gives 24.
        return patch == null ? minHeight : Math.max(minHeight, patch.getTotalHeight());
    }

    /** Spacing between grid cells: an eighth of the cell. */
    public static float computeStep(float height) {
        // A height of 48 gives a step of 6.
        return height / 8f;
    }

    /**
     * True when the look code names a creature set. Code 0 is a dressed outfit, whose look travels
     * in the appearance block (4 x u16 + 5 x u24).
     */
    public static boolean isCreatureLook(int code) {
        // Any nonzero code, negatives included, counts as a creature set.
        return code != 0;
    }

    /** True when no appearance block goes with the code (see isCreatureLook). */
    public static boolean isSupportedCode(int code) {
        // Same test as isCreatureLook, so code 0 is the only unsupported value.
        return isCreatureLook(code);
    }

    /**
     * Aura value to sub-outfit id: 2-3 give 1, 4-5 give 2, ... 14-15 give 7, 18-19 give 9, 20-21
     * give 10; anything else (0, 1, 16, 17, over 21) gives -1.
     */
    public static int toBucket(int value) {
        // value / 2 == 8 excludes 16 and 17. Integer division makes each adjacent pair share an
        // id, so 13 gives 6 and 21 gives 10.
        if (value < 2 || value > 21 || value / 2 == 8) return -1;
        return value / 2;
    }

    /** An http(s) address to open, "https://" added when no scheme is given; null otherwise. */
    public static String normalizeUrl(String url) {
        if (url == null) return null;
        String u = url.trim();
        // An address containing a space is rejected rather than encoded.
        if (u.isEmpty() || u.contains(" ")) return null;
        String lower = u.toLowerCase();
        // The check ignores case, but the address comes back in its original case.
        if (lower.startsWith("http://") || lower.startsWith("https://")) return u;
        // Any other scheme, such as ftp: or javascript:, is refused. A host followed by a port
        // number also contains a colon, so it is refused too.
        if (lower.contains(":")) return null;
        return "https://" + u;
    }
}
