/*
 * Shows one short-lived message box at a time on a dedicated top layer of a scene2d stage, and
 * lays the text out by hand so inline icon codes render as images. showMessage handles
 * replacement, sizing and placement. buildWrappedText turns the message into a column of centred
 * lines, using tokenize to split out newlines and three-char icon codes and a GlyphLayout to
 * measure each word. Static state links the calls: overlay is reused until the stage changes,
 * currentPopup is the box on screen, and iconCodes maps an icon code's third char to an icon
 * index. Each popup re-raises the layer every frame until it is removed.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Like PopupMessage, one transient boxed message at a time, but placed higher on the screen.
 */
public class UpperPopupMessage {

    /**
     * The box on screen, or null. The replacement chain in showMessage removes whatever this
     * refers to when its fade ends, then clears it.
     */
    public static Actor currentPopup = null;

    private static Group overlay; // persistent top overlay layer
    /**
     * Keys are the third char of an icon code; values are indexes into Assets.iconSymbolRegions.
     */
    private static final Map<Character, Integer> iconCodes = new HashMap<>();
    static {
        // Maps chars 0x81..0x9E to icon indexes 0..29, so Assets.iconSymbolRegions needs at least
        // 30 entries.
        for (int i = 0; i < 30; i++) iconCodes.put((char) (0x81 + i), i);
    }

    /**
     * The overlay is recreated when the stage changes, and the old one is taken off its previous
     * stage.
     */
    private static void ensureOverlay(Stage stage) {
        if (overlay == null || overlay.getStage() != stage) {
            if (overlay != null) overlay.remove();
            overlay = new PopupOverlay();
            overlay.setName("PopupMessageUpOverlay");
            overlay.setTransform(false);
            // The overlay and its children are not touchable, so popups never take input from
            // actors below them.
            overlay.setTouchable(Touchable.disabled); // don’t eat drags
            stage.addActor(overlay);

        }

        // keep overlay on top
        overlay.toFront();
        // Setting the z-index to the last index repeats what toFront does: the overlay ends up as
        // the root's last child, drawn last.
        overlay.setZIndex(stage.getRoot().getChildren().size - 1);

    }

    /**
     * Raises the overlay only while it is on a stage and holds a popup.
     */
    public static void raiseOverlay() {
        // Unlike ensureOverlay, this never creates the layer or moves it between stages, and it
        // leaves an empty overlay where it is.
        if (overlay != null && overlay.getStage() != null) {
            if (overlay.hasChildren()) overlay.toFront();
        }
    }

    /**
     * Only one popup is shown at a time. A popup on another stage is dropped at once. A popup on
     * this stage fades out first, and then this method runs again. clearActions also drops any
     * re-show still pending from an earlier call. So if several calls arrive during one fade, only
     * the latest message appears.
     */
    public static void showMessage(Stage stage, String rawMessage) {
        // A popup left on another stage is dropped at once, with no fade.
        if (currentPopup != null && currentPopup.getStage() != stage) {
            currentPopup.remove();
            currentPopup = null;
        }
        // if previous still around, fade it out and then show this message
        if (currentPopup != null) {
            // Clearing first drops the old popup's fade-in, delay and per-frame raise, along with
            // any replacement chain queued by an earlier call.
            currentPopup.clearActions();
            currentPopup.addAction(Actions.sequence(
                Actions.fadeOut(0.35f),
                Actions.run(() -> {
                    currentPopup.remove();
                    currentPopup = null;
                    // By the time this runs currentPopup is null, so the call takes the build path
                    // below with the stage and text captured when the chain was queued.
                    showMessage(stage, rawMessage);
                })
            ));
            // Nothing is built now; the new message appears only after the 0.35-second fade-out.
            return;
        }

        ensureOverlay(stage);

        // ---- sizing: wrap width is a fraction of the viewport, divided by the touch scale ----
        final boolean isTouch =
            (Gdx.app.getType() == Application.ApplicationType.Android ||
                Gdx.app.getType() == Application.ApplicationType.iOS);

        // On touch, scale = min(screen w, h) / 8 / 64, clamped to 1..3.5. For example, 1080x2400
        // gives 135 / 64 ≈ 2.11.
        float scale = 1f;
        if (isTouch) {
            // The 64-pixel reference the touch scale is measured against.
            float basePx = 64f;
            float target = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) / 8f;
            float raw = target / basePx;
            scale = MathUtils.clamp(raw, 1f, 3.5f);
        }

        float screenWidthMax = stage.getViewport().getWorldWidth();
        // The wrap width is divided by scale so that the box, once scaled up, still spans at most
        // 90% (touch) or 40% of the world width.
        float maxWidth = (isTouch ? 0.90f : 0.40f) * screenWidthMax / scale;

        // font selection (icon codes stripped before choosing the font)
        String safe = stripIconCodes(rawMessage);
        // The font is chosen from the text with icon codes removed, so the icon characters don't
        // affect which font is picked.
        Label.LabelStyle style = new Label.LabelStyle(Assets.getFontFor(safe), Color.WHITE);


        // build wrapped content (measured wrap with icons)
        Table content = buildWrappedText(rawMessage, style, maxWidth);
        // Packing measures the content so the box below can size itself around it.
        content.pack();
        content.align(Align.center);

        final Table msg = new Table();
        msg.setBackground(new NinePatchDrawable(Assets.smallBoxBackdrop));
        msg.defaults().center();
        // Clipping keeps a label wider than the box from drawing outside its background.
        msg.setClip(true);
        msg.pad(2);
        msg.add(content).pad(2).center().row();
        msg.pack();

        // position + scale for touch
        float W = stage.getViewport().getWorldWidth();
        float H = stage.getViewport().getWorldHeight();
        float x, y;
        if (isTouch) {
            // A Group only applies setScale when transform is on. The overlay has it off, so the
            // scale has to be set here.
            msg.setTransform(true);
            msg.setScale(scale);
            float scaledW = msg.getWidth() * scale;
            float scaledH = msg.getHeight() * scale;
            // The box's top sits at 85% of the world height. With H = 2400, box height 50 and
            // scale 2.11: 2040 - 105.5 = 1934.5.
            y = H * 0.85f - scaledH;
            x = (W - scaledW) / 2f;
        } else {
            final float mainPanelWidth = 64f;
            // On desktop the box is centred 64 units left of the world centre.
            x = W / 2f - mainPanelWidth - (msg.getWidth() / 2f);
            // The bottom sits at 80% of the space left above the box. With W = 1280, H = 720 and a
            // 200x40 box: x = 640 - 64 - 100 = 476, y = (720 - 40) * 0.8 = 544.
            y = (H - msg.getHeight()) * 0.8f;
        }

        msg.setPosition(x, y);
        // Alpha starts at 0 so the fadeIn below starts from invisible.
        msg.getColor().a = 0f;

        overlay.addActor(msg);
        overlay.toFront();
        msg.toFront();
        // The new popup becomes the overlay's last child, drawn above any older one not yet
        // removed.
        msg.setZIndex(overlay.getChildren().size - 1);
        // Set before the actions start, so a call arriving during the fade-in finds this popup and
        // fades it out.
        currentPopup = msg;


        // The forever branch keeps the parallel from ever finishing. The popup stops acting only
        // once remove() takes it off the stage. Until then, the overlay and this popup are raised
        // to the top every frame.
        msg.addAction(Actions.parallel(
            Actions.sequence(
                Actions.fadeIn(0.35f),
                Actions.delay(3.0f),
                Actions.fadeOut(0.35f),
                Actions.run(() -> {
                    // Runs after 0.35 + 3 + 0.35 = 3.7 seconds, unless a later call's clearActions
                    // drops it first.
                    msg.remove();
                    // The reference is cleared only if it still points at this popup, so a newer
                    // popup is never dropped.
                    if (currentPopup == msg) currentPopup = null;
                })
            ),
            Actions.forever(Actions.run(() -> {
                // Runs once per frame while the popup is on the stage, keeping the overlay above
                // anything added later.
                if (overlay != null && overlay.getStage() != null) {
                    overlay.toFront();
                    overlay.setZIndex(overlay.getStage().getRoot().getChildren().size - 1);
                }
                // Also raises this popup above any sibling that is still fading.
                if (msg.getParent() != null) {
                    msg.toFront();
                    msg.setZIndex(msg.getParent().getChildren().size - 1);
                }
            }))
        ));
    }


    /**
     * Lays out s greedily: each line fills up to maxWidth with labels and icon images, measured in
     * the style's font, and every line becomes a centred row of the returned table.
     */
    private static Table buildWrappedText(String s, Label.LabelStyle style, float maxWidth) {
        Table root = new Table();
        root.top().center();
        root.defaults().center();

        // Icons are drawn as squares one line height wide. Each one takes iconPx + 4 on the line,
        // counting 2 of padding on each side.
        final float iconPx = style.font.getLineHeight();
        GlyphLayout layout = new GlyphLayout();

        Table line = new Table().center();
        line.defaults().center();
        // Running width of the current line. Icons add iconPx + 4 and text tokens add their
        // measured width.
        float lineWidth = 0f;

        for (TextToken t : tokenize(s)) {
            // An explicit newline always ends the current line, even one with no content yet.
            if (t.type == TokenType.NEWLINE) {
                addLine(root, line);
                line = new Table().center();
                line.defaults().center();
                lineWidth = 0f;
                continue;
            }

            if (t.type == TokenType.ICON) {
                // A line is broken before an icon only if it already has content, so an icon
                // always fits on an empty line.
                if (lineWidth > 0f && lineWidth + iconPx > maxWidth) {
                    addLine(root, line);
                    line = new Table().center();
                    line.defaults().center();
                    lineWidth = 0f;
                }
                // iconIndex comes from iconCodes and so lies in 0..29. A null region skips the
                // texture settings, but an Image is still added.
                TextureRegion region = Assets.iconSymbolRegions[t.iconIndex];
                if (region != null && region.getTexture() != null) {
                    Texture tex = region.getTexture();
                    // These settings change the shared texture, so they apply to every region
                    // drawn from it.
                    tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                    tex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                }
                Image icon = new Image(new TextureRegionDrawable(region));
                icon.setScaling(Scaling.fit);
                line.add(icon).size(iconPx).padLeft(2).padRight(2).center();
                lineWidth += iconPx + 4;
                continue;
            }


            // ---- TEXT with word wrapping, hard-wrapping words wider than a line ----
            final String text = t.text;

            // Split preserving spaces as separate tokens
            String[] tokens = text.split("(?<=\\s)|(?=\\s)");

            // The split uses lookbehind and lookahead on whitespace, so "a  b" becomes "a", " ", "
            // ", "b". Each space is its own token and can end or start a line.
            for (String tok : tokens) {
                // Skips the empty strings the split can produce.
                if (tok.isEmpty()) continue;

                layout.setText(style.font, tok);
                float measureWidth = layout.width;

                // A token wider than the whole line is placed on lines of its own and broken
                // between characters.
                if (measureWidth > maxWidth) {
                    // long token: flush current line first
                    if (line.getChildren().size > 0) {
                        // The long token always starts on a fresh line, so its first piece gets
                        // the full width.
                        addLine(root, line);
                        line = new Table().center();
                        line.defaults().center();
                        lineWidth = 0f;
                    }
                    // hard wrap character by character
                    StringBuilder buf = new StringBuilder();
                    // Re-measures the whole buffer after each char. With maxWidth 100 and chars 12
                    // wide, the 9th char makes 108, so 8 chars stay on the line and the 9th starts
                    // the next.
                    for (int i = 0; i < tok.length(); i++) {
                        char c = tok.charAt(i);
                        buf.append(c);
                        layout.setText(style.font, buf);
                        // The character that overflowed starts the next line. A single character
                        // wider than maxWidth is still emitted alone on its line.
                        if (layout.width > maxWidth) {
                            // remove last char and start a new line
                            if (buf.length() > 1) {
                                char last = buf.charAt(buf.length() - 1);
                                buf.setLength(buf.length() - 1);
                                Label lab = new Label(buf.toString(), style);
                                lab.setWrap(false);
                                lab.setAlignment(Align.center);
                                line.add(lab).center();
                                addLine(root, line);
                                line = new Table().center();
                                line.defaults().center();
                                buf.setLength(0);
                                buf.append(last);
                            } else {
                                // single char exceeded? just emit it
                                Label lab = new Label(buf.toString(), style);
                                lab.setWrap(false);
                                lab.setAlignment(Align.center);
                                line.add(lab).center();
                                addLine(root, line);
                                line = new Table().center();
                                line.defaults().center();
                                buf.setLength(0);
                            }
                            // Reset after either branch; the leftover's width is recorded only
                            // once the token ends.
                            lineWidth = 0f;
                        }
                    }
                    if (buf.length() > 0) {
                        Label lab = new Label(buf.toString(), style);
                        lab.setWrap(false);
                        lab.setAlignment(Align.center);
                        line.add(lab).center();
                        layout.setText(style.font, buf);
                        // Whatever is left of the token stays on the current line, so the
                        // following tokens are measured from its width.
                        lineWidth = layout.width;
                    }
                    continue;
                }

                // Breaks only when the line already has content. A space that overflows moves down
                // and starts the next line.
                if (lineWidth > 0f && lineWidth + measureWidth > maxWidth) {
                    addLine(root, line);
                    line = new Table().center();
                    line.defaults().center();
                    lineWidth = 0f;
                }

                Label lab = new Label(tok, style);
                lab.setWrap(false);
                lab.setAlignment(Align.center);
                line.add(lab).center();
                // With maxWidth 200, lineWidth 180 and a token 30 wide: 210 > 200, so the token
                // starts a new line and lineWidth becomes 30.
                lineWidth += measureWidth;
            }
        }

        // Flushes the last line. A message ending in a newline leaves an empty line table, which
        // is not added.
        if (line.getChildren().size > 0) addLine(root, line);
        return root;
    }

    // === Tokenizer for inline icon codes ===
    private static List<TextToken> tokenize(String s) {
        // Splits s into text, newline and icon tokens. An icon code is the char 0xEE, then 0x80,
        // then a char found in iconCodes; a partial or unknown code stays in the text.
        List<TextToken> out = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (ch == '\n') {
                if (buf.length() > 0) { out.add(TextToken.ofText(buf.toString())); buf.setLength(0); }
                out.add(TextToken.newLine());
            } else if (i + 2 < s.length() && ch == 0xEE && s.charAt(i + 1) == 0x80 && iconCodes.containsKey(s.charAt(i + 2))) {
                if (buf.length() > 0) { out.add(TextToken.ofText(buf.toString())); buf.setLength(0); }
                out.add(TextToken.ofIcon(iconCodes.get(s.charAt(i + 2))));
                // Together with the i++ below, this steps past all three chars of the code.
                i += 2;
            } else {
                buf.append(ch);
            }
            i++;
        }
        if (buf.length() > 0) out.add(TextToken.ofText(buf.toString()));
        return out;
    }

    /**
     * Each line becomes its own centred row of root.
     */
    private static void addLine(Table root, Table line) { root.add(line).center().row(); }

    /**
     * Uses the same three-char test as tokenize, so the font is chosen from exactly the text the
     * labels show.
     */
    private static String stripIconCodes(String s) {
        // A null or empty message becomes "".
        if (s == null || s.isEmpty()) return "";
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            // detect icon code: 0xEE 0x80 followed by a known icon char
            if (i + 2 < s.length()
                && s.charAt(i) == 0xEE
                && s.charAt(i + 1) == 0x80
                && iconCodes.containsKey(s.charAt(i + 2))) {

                // skip all three chars of the icon code
                i += 3;
            } else {
                out.append(s.charAt(i));
                i++;
            }
        }
        return out.toString();
    }


}
