/*
 * Builds the whole UI theme in code instead of loading a skin file: a fixed color palette,
 * textures drawn pixel by pixel into Pixmaps, and nine-patch or region drawables that wrap those
 * textures. init() must run once, after Assets.activeFont holds a font and where libGDX can create
 * textures, and it fills the public static drawables and styles that the factory methods and other
 * screens read. Every texture built here is added to one shared list. refreshFonts() later points
 * the shared label and button styles at a newly active font.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;

/**
 * Holds only static members, so the whole program shares a single set of styles and drawables.
 */
public final class UiSkin {

    /*── Color palette */
    public static final Color colorText         = colorFromHex( 0xF4E8C1FF ); // cream
    /**
     * Each hex literal packs red, green, blue and alpha as 0xRRGGBBAA. The trailing comments name
     * the shade each value gives, which does not always match the field name.
     */
    public static final Color colorAccentDark   = colorFromHex( 0xD4C5A0FF ); // tan
    public static final Color colorBorder       = colorFromHex( 0xC8B88AFF ); // muted tan
    public static final Color colorLight        = colorFromHex( 0x2C1810FF ); // dark brown
    public static final Color colorHighlight    = colorFromHex( 0x5A3D2BFF ); // brown
    public static final Color colorDisabled     = colorFromHex( 0x8A7560FF ); // grayish brown
    public static final Color colorSurface      = colorFromHex( 0xC9A84CFF ); // gold
    public static final Color colorShadow       = colorFromHex( 0x8A6D2BFF ); // dark gold
    public static final Color colorWarning      = colorFromHex( 0x8B1A1AFF ); // dark red
    public static final Color colorDanger       = colorFromHex( 0xB22222FF ); // red
    public static final Color colorSuccess      = colorFromHex( 0x2D4A2DFF ); // dark green
    public static final Color colorInfo         = colorFromHex( 0x4A7A3AFF ); // green
    public static final Color colorBackground   = colorFromHex( 0x1A0F0AFF ); // near-black brown
    public static final Color colorPaper        = colorFromHex( 0x0D0806FF ); // darkest brown
    public static final Color colorOverlay      = colorFromHex( 0x1A0F08FF ); // near-black brown

    public static TextButton.TextButtonStyle buttonStyle;
    public static TextButton.TextButtonStyle altButtonStyle;
    public static ProgressBar.ProgressBarStyle progressBarStyle;
    public static Texture gradientTexture;
    /**
     * Every texture made by the builders below is appended here, so all GPU textures this class
     * creates are held in one place.
     */
    private static final Array<Texture> textures = new Array<>();

    /*── 9-patch drawables */
    public static NinePatchDrawable cardBackground;
    public static NinePatchDrawable headerBackground;
    public static NinePatchDrawable creamButtonUp;
    public static NinePatchDrawable goldButtonUp;
    public static NinePatchDrawable buttonUp;
    public static NinePatchDrawable buttonDown;
    public static NinePatchDrawable altButtonUp;
    public static NinePatchDrawable altButtonDown;
    public static NinePatchDrawable imageButtonUp;
    public static NinePatchDrawable imageButtonDown;
    public static NinePatchDrawable panelBackground;
    public static NinePatchDrawable progressBackground;
    public static NinePatchDrawable progressKnob;

    public static TextureRegionDrawable selectionDrawable;
    public static NinePatchDrawable hoverDrawable;
    public static TextureRegionDrawable dimDrawable;   // semi-transparent black

    /*── Pre-built label styles */
    public static Label.LabelStyle primaryLabelStyle;
    public static Label.LabelStyle secondaryLabelStyle;
    public static Label.LabelStyle mutedLabelStyle;
    public static Label.LabelStyle accentLabelStyle;
    public static Label.LabelStyle darkLabelStyle;
    public static Label.LabelStyle lightLabelStyle;

    /**
     * Guards init() so the textures and styles are built at most once.
     */
    private static boolean initialized = false;

    /*── Color helper */
    private static Color colorFromHex(long hex) {
        // Takes a long so that literals with a high red byte above 0x7F stay positive. For
        // 0xF4E8C1FF, r is 0xF4 = 244, which maps to 244 / 255 ≈ 0.957, and a is 255, which maps
        // to 1.0.
        int r = (int)((hex >> 24) & 0xFF);
        int g = (int)((hex >> 16) & 0xFF);
        int b = (int)((hex >>  8) & 0xFF);
        int a = (int)(hex & 0xFF);
        return new Color(r / 255f, g / 255f, b / 255f, a / 255f);
    }

    /*── Texture builders */
    private static Texture createGradientTexture(int width, int height, Color top, Color bottom) {
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        for (int y = 0; y < height; y++) {
            // Height must be at least 2 so that t runs from 0 on the first row to exactly 1 on the
            // last. With height 512, row 511 gives t = 511 / 511 = 1 and takes the bottom color.
            float t = (float) y / (height - 1);
            // Each channel is interpolated linearly and alpha is forced to 1, so the alpha of top
            // and bottom is ignored.
            pixmap.setColor(
                    top.r + (bottom.r - top.r) * t,
                    top.g + (bottom.g - top.g) * t,
                    top.b + (bottom.b - top.b) * t,
                    1f
            );
            pixmap.drawLine(0, y, width - 1, y);
        }
        Texture tex = new Texture(pixmap);
        // Linear filtering blends neighboring rows when the 1-pixel-wide texture is stretched,
        // which keeps the gradient free of visible bands.
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        textures.add(tex);
        return tex;
    }

    private static NinePatchDrawable createSolidPatch(Color color, float alpha) {
        Pixmap pixmap = new Pixmap(16, 1, Pixmap.Format.RGBA8888);
        // The alpha argument replaces the color's own alpha.
        pixmap.setColor(color.r, color.g, color.b, alpha);
        pixmap.fill();
        Texture tex = new Texture(pixmap);
        pixmap.dispose();
        textures.add(tex);
        // A 4-pixel left and right split leaves the middle 8 columns to stretch. With zero top and
        // bottom splits, the single row stretches vertically as a whole.
        return new NinePatchDrawable(new NinePatch(tex, 4, 4, 0, 0));
    }

    private static NinePatchDrawable createRoundedPatch(Color fill, Color border, int cornerRadius) {
        // For cornerRadius 20 the pixmap is 44 × 44. The border color fills everything, then the
        // fill color covers all but an outer 2-pixel ring.
        int size = cornerRadius * 2 + 4;
        Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);

        pixmap.setColor(border);
        pixmap.fill();
        pixmap.setColor(fill);
        pixmap.fillRectangle(2, 2, size - 4, size - 4);

        // Faint inner outline in the border color
        int innerMargin = Math.max(4, cornerRadius / 2);
        pixmap.setColor(border.r, border.g, border.b, 0.08f);
        pixmap.drawRectangle(innerMargin, innerMargin, size - innerMargin * 2, size - innerMargin * 2);

        // Darker pixels at the four corners
        pixmap.setColor(border.r * 0.6f, border.g * 0.6f, border.b * 0.6f, 0.3f);
        // Touches only the first two diagonal pixels at each corner, (0,0) and (1,1) plus their
        // mirrors, to darken the corner tips.
        for (int i = 0; i < 2; i++) {
            pixmap.drawPixel(i, i);
            pixmap.drawPixel(size - 1 - i, i);
            pixmap.drawPixel(i, size - 1 - i);
            pixmap.drawPixel(size - 1 - i, size - 1 - i);
        }

        Texture tex = new Texture(pixmap);
        pixmap.dispose();
        textures.add(tex);
        // The split equals the radius, so for radius 20 only the central 4 × 4 pixels stretch and
        // everything within 20 pixels of an edge is drawn unscaled.
        int margin = cornerRadius;
        return new NinePatchDrawable(new NinePatch(tex, margin, margin, margin, margin));
    }

    private static NinePatchDrawable createBorderedPatch(Color fill, Color border, int borderW, int cornerRadius) {
        // The stretchable center stays 2·borderW + 2 pixels wide whatever the radius. With borderW
        // 1 and radius 5, size is 14, margins are 5, and a 4-pixel middle stretches. The corners
        // are square; the radius only sets the size and the unstretched margins.
        int size = cornerRadius * 2 + borderW * 2 + 2;
        Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);

        pixmap.setColor(border);
        pixmap.fill();
        pixmap.setColor(fill);
        // Leaves a frame exactly borderW pixels wide in the border color.
        pixmap.fillRectangle(borderW, borderW, size - borderW * 2, size - borderW * 2);

        Texture tex = new Texture(pixmap);
        pixmap.dispose();
        textures.add(tex);
        int margin = cornerRadius;
        return new NinePatchDrawable(new NinePatch(tex, margin, margin, margin, margin));
    }

    private static TextureRegionDrawable createSolidDrawable(float r, float g, float b, float a) {
        // A single pixel stretches to any size, which gives a flat tint such as the 60% black dim
        // overlay.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(r, g, b, a);
        pixmap.fill();
        Texture tex = new Texture(pixmap);
        pixmap.dispose();
        textures.add(tex);
        return new TextureRegionDrawable(new TextureRegion(tex));
    }

    private static TextureRegionDrawable createDiamondDrawable(Color color, int size) {
        Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        // Clears to fully transparent first so the pixels outside the diamond stay see-through.
        pixmap.setColor(0, 0, 0, 0);
        pixmap.fill();
        pixmap.setColor(color);

        // Each row is filled out to a half-width that shrinks by one per row away from the center.
        // For size 9, center is 4: row 4 spans columns 0 to 8, and rows 0 and 8 cover only column
        // 4.
        int center = size / 2;
        for (int y = 0; y < size; y++) {
            int distFromCenter = Math.abs(y - center);
            int halfWidth = center - distFromCenter;
            if (halfWidth >= 0) {
                pixmap.drawLine(center - halfWidth, y, center + halfWidth, y);
            }
        }

        Texture tex = new Texture(pixmap);
        pixmap.dispose();
        textures.add(tex);
        return new TextureRegionDrawable(new TextureRegion(tex));
    }

    /*── Initialisation */
    public static void init() {
        // The flag is set before anything is built, so repeated calls return without creating a
        // second set of textures.
        if (initialized) return;
        initialized = true;

        // Styles built below take whatever font Assets.activeFont holds at this moment.
        // refreshFonts() swaps it in place later.
        BitmapFont font = Assets.activeFont;
        // A 1 × 512 vertical gradient that changes only down its height, meant to be stretched
        // horizontally.
        gradientTexture = createGradientTexture(1, 512, colorPaper, colorBackground);

        // Semi-transparent black
        dimDrawable = createSolidDrawable(0f, 0f, 0f, 0.6f);

        // Panels
        cardBackground  = createRoundedPatch(colorText, colorLight, 20);
        headerBackground = createBorderedPatch(colorOverlay, colorShadow, 1, 6);

        creamButtonUp = createBorderedPatch(
                colorFromHex(0xEDE0BEFF), // pale cream fill
                colorFromHex(0x2C181018), // faint dark border
                1, 5
        );

        goldButtonUp = createBorderedPatch(
                colorFromHex(0xE8D8A0FF),  // pale gold fill
                colorShadow,            // dark gold border
                1, 5
        );

        // Standard button
        buttonUp   = createBorderedPatch(colorAccentDark, colorHighlight, 1, 5);
        buttonDown = createBorderedPatch(colorFromHex(0xC8B890FF), colorLight, 1, 5);

        // Alt button
        altButtonUp   = createBorderedPatch(colorSuccess, colorShadow, 1, 5);
        altButtonDown = createBorderedPatch(colorInfo, colorSurface, 1, 5);

        // Image buttons
        imageButtonUp   = createBorderedPatch(colorFromHex(0x3A1010FF), colorWarning, 1, 4);
        imageButtonDown = createBorderedPatch(colorFromHex(0x501818FF), colorDanger,  1, 4);

        // Panel background
        panelBackground = createBorderedPatch(
                colorFromHex(0xEADCB4FF),  // pale beige fill
                colorFromHex(0x2C181014),  // faint dark border
                1, 6
        );

        // Progress bar
        progressBackground = createProgressBackground();
        progressKnob = createProgressKnob();
        // Only the track and the fill up to the current value are set. No knob or after-knob
        // drawable is assigned.
        progressBarStyle = new ProgressBar.ProgressBarStyle();
        progressBarStyle.background = progressBackground;
        progressBarStyle.knobBefore = progressKnob;

        // Selection and hover
        selectionDrawable = createDiamondDrawable(colorShadow, 9);
        hoverDrawable = createSolidPatch(colorLight, 0.15f);

        // Label styles
        primaryLabelStyle   = new Label.LabelStyle(font, colorLight);
        secondaryLabelStyle = new Label.LabelStyle(font, colorHighlight);
        mutedLabelStyle     = new Label.LabelStyle(font, colorDisabled);
        accentLabelStyle    = new Label.LabelStyle(font, colorSurface);
        darkLabelStyle      = new Label.LabelStyle(font, colorText);
        lightLabelStyle     = new Label.LabelStyle(font, colorWarning);

        // Primary button style
        buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.font = font;
        buttonStyle.fontColor = colorLight;
        buttonStyle.downFontColor = colorLight;
        buttonStyle.up = buttonUp;
        buttonStyle.down = buttonDown;
        // Hover reuses the pressed drawable, and disabled reuses the up drawable, with only the
        // font color changing to colorDisabled.
        buttonStyle.over = buttonDown;
        buttonStyle.disabled = buttonUp;
        buttonStyle.disabledFontColor = colorDisabled;

        // Alternate button style
        altButtonStyle = new TextButton.TextButtonStyle();
        altButtonStyle.font = font;
        altButtonStyle.fontColor = colorText;
        altButtonStyle.downFontColor = Color.WHITE;
        altButtonStyle.up = altButtonUp;
        altButtonStyle.down = altButtonDown;
        altButtonStyle.over = altButtonDown;
        altButtonStyle.disabled = altButtonUp;
        altButtonStyle.disabledFontColor = colorFromHex(0xFFFFFF55);
    }

    /*── Public factory methods — all styles pre-built in init()*/

    public static TextButton createTextButton(String text) {
        // Every text button made here shares the single buttonStyle instance, which init() must
        // already have built. Changing that style, as refreshFonts() does, affects all of them.
        return new TextButton(text, buttonStyle);
    }

    public static TextButton createAltTextButton(String text) {
        return new TextButton(text, altButtonStyle);
    }

    public static ImageButton createImageButton(Texture icon) {
        // A fresh style per call lets each button hold its own icon, while the up and down
        // backgrounds are shared drawables.
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = imageButtonUp;
        style.down = imageButtonDown;
        // With a null icon the button shows only the dark red background patches.
        if (icon != null) {
            TextureRegionDrawable iconDrawable = new TextureRegionDrawable(new TextureRegion(icon));
            style.imageUp = iconDrawable;
            // The same drawable is used for both states, so only the background changes when
            // pressed.
            style.imageDown = iconDrawable;
        }
        return new ImageButton(style);
    }

    public static void refreshFonts() {
        // Does nothing before init() or while no font is active, so the styles never get a null
        // font from here.
        if (!initialized) return;
        BitmapFont font = Assets.activeFont;
        if (font == null) return;
        if (buttonStyle != null) buttonStyle.font = font;
        if (altButtonStyle != null) altButtonStyle.font = font;
        // Updates the shared style objects in place, so widgets created from them afterwards use
        // the new font.
        for (Label.LabelStyle style : new Label.LabelStyle[]{primaryLabelStyle, secondaryLabelStyle,
                mutedLabelStyle, accentLabelStyle, darkLabelStyle, lightLabelStyle}) {
            if (style != null) style.font = font;
        }
    }

    private static NinePatchDrawable createProgressBackground() {
        int w = 32, h = 18;
        Pixmap pixmap = new Pixmap(w, h, Pixmap.Format.RGBA8888);

        // Dark outer border
        pixmap.setColor(colorLight.r, colorLight.g, colorLight.b, 0.6f);
        // Fills the whole rectangle first; the inset below then leaves a 1-pixel frame of 60% dark
        // brown.
        pixmap.fillRectangle(0, 0, w, h);

        // Rich wood inset
        pixmap.setColor(0.72f, 0.66f, 0.52f, 1.0f);
        pixmap.fillRectangle(1, 1, w - 2, h - 2);

        // Faint shadow line along the top
        pixmap.setColor(colorLight.r, colorLight.g, colorLight.b, 0.15f);
        // Pixmap y runs downward, so row 2 is near the top edge and row h − 3 is near the bottom.
        pixmap.drawLine(2, 2, w - 3, 2);

        // Faint highlight line along the bottom
        pixmap.setColor(1f, 1f, 1f, 0.08f);
        pixmap.drawLine(2, h - 3, w - 3, h - 3);

        // Corner accents
        pixmap.setColor(colorLight.r, colorLight.g, colorLight.b, 0.25f);
        pixmap.drawPixel(1, 1);
        pixmap.drawPixel(w - 2, 1);
        pixmap.drawPixel(1, h - 2);
        pixmap.drawPixel(w - 2, h - 2);

        Texture tex = new Texture(pixmap);
        pixmap.dispose();
        textures.add(tex);

        int m = 6; // border margin
        // The 6-pixel left and right and 4-pixel top and bottom splits keep the frame and its
        // corner pixels unscaled, leaving a 20 × 10 center to stretch.
        NinePatch np = new NinePatch(tex, m, m, 4, 4);
        NinePatchDrawable drawable = new NinePatchDrawable(np);
        // Matches the 18-pixel texture height so the bar is never drawn shorter than its frame.
        drawable.setMinHeight(18);
        return drawable;
    }

    private static NinePatchDrawable createProgressKnob() {
        int w = 32, h = 14;
        Pixmap pixmap = new Pixmap(w, h, Pixmap.Format.RGBA8888);

        // Base fill
        pixmap.setColor(colorShadow);
        pixmap.fillRectangle(0, 0, w, h);

        // Top bright highlight (3D raised top)
        pixmap.setColor(colorSurface.r, colorSurface.g, colorSurface.b, 1f);
        // Rows 0 to 2 get the gold highlight, rows 3 to 4 a softer band, and the last 3 rows a
        // darker shade of colorShadow, so the knob looks raised.
        pixmap.fillRectangle(0, 0, w, 3);

        // Softer band below the highlight
        pixmap.setColor(colorSurface.r * 1.15f, colorSurface.g * 1.1f, colorSurface.b * 0.9f, 0.7f);
        pixmap.fillRectangle(0, 3, w, 2);

        // Dark bottom edge (shadow for 3D)
        pixmap.setColor(colorShadow.r * 0.7f, colorShadow.g * 0.7f, colorShadow.b * 0.7f, 1f);
        pixmap.fillRectangle(0, h - 3, w, 3);

        // Bottom and top edge lines
        pixmap.setColor(colorLight.r, colorLight.g, colorLight.b, 0.3f);
        pixmap.drawLine(0, h - 1, w - 1, h - 1);
        pixmap.setColor(1f, 1f, 1f, 0.15f);
        pixmap.drawLine(0, 0, w - 1, 0);

        Texture tex = new Texture(pixmap);
        pixmap.dispose();
        textures.add(tex);

        // NinePatch with very thin margins
        int m = 4;
        // The 4-pixel sides and 2-pixel top and bottom splits keep the highlight and shadow edges
        // intact, leaving a 24 × 10 center to stretch along the bar.
        NinePatch np = new NinePatch(tex, m, m, 2, 2);
        NinePatchDrawable drawable = new NinePatchDrawable(np);
        // Matches the 14-pixel texture so the filled part sits inside the 18-pixel track.
        drawable.setMinHeight(14);
        return drawable;
    }
}
