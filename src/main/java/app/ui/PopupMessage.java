/*
 * Shows one transient message box at a time on a scene2d Stage, with text that may embed inline
 * icons. showPopup splits the text into text runs, newlines and three-character icon codes. It
 * lays these out with greedy wrapping into one nested Table per row, puts that in a nine-patch box
 * and adds it to a shared overlay Group kept on top of the stage. The static currentPopup and
 * overlay fields are shared by all calls. A new call first fades out the box on screen, and each
 * box fades in, stays three seconds, then fades out and removes itself.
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
import java.util.List;
import java.util.Map;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

public class PopupMessage {
    /**
     * Maps the third character of an icon code to an icon index: chars 129 to 158 map to 0 to 29,
     * used as an index into Assets.iconSymbolRegions.
     */
    private static final Map<Character, Integer> iconCodes = new HashMap<>();
    static {
        for (int i = 0; i < 30; i++) {
            iconCodes.put((char)(i + 129), i);
        }
    }

    /**
     * Holds the box now on screen or fading out, or null. It is cleared when its own fade-out
     * ends.
     */
    public static Actor currentPopup;
    private static Group overlay; // grupo dedicado para todos os popups

    /**
     * Wraps greedily: pieces go left to right on the current row until the next one would pass
     * maxWidth, then the row is closed. Each row is a centered child Table, so rows can differ in
     * width. Width is counted from measured glyph widths, not from the laid-out labels.
     */
    private static Table buildLayout(String text, Label.LabelStyle style, float maxWidth) {
        Table root = new Table();
        root.top().center();
        root.defaults().center();

        // Icons are drawn as squares of the font's line height, and each one adds that plus 4 px
        // of padding to the row width.
        final float lineHeight = style.font.getLineHeight();
        GlyphLayout glyph = new GlyphLayout();

        Table currentLine = new Table().center();
        currentLine.defaults().center();
        float currentWidth = 0f;

        for (Token token : tokenize(text)) {
            if (token.type == TokenType.NEWLINE) {
                addRow(root, currentLine);
                currentLine = new Table().center(); currentLine.defaults().center();
                currentWidth = 0f;
                continue;
            }

            if (token.type == TokenType.ICON) {
                // The row is closed only if it already holds something, so an icon wider than
                // maxWidth is still placed instead of leaving an empty row.
                if (currentWidth > 0 && currentWidth + lineHeight + 4 > maxWidth) {
                    addRow(root, currentLine);
                    currentLine = new Table().center(); currentLine.defaults().center();
                    currentWidth = 0f;
                }
                TextureRegion icon = Assets.iconSymbolRegions[token.iconIndex];
                if (icon != null && icon.getTexture() != null) {
                    icon.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                    icon.getTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                }
                Image iconImg = new Image(new TextureRegionDrawable(icon));
                iconImg.setScaling(Scaling.fit);
                currentLine.add(iconImg).size(lineHeight).padLeft(2).padRight(2).center();
                currentWidth += lineHeight + 4;
                continue;
            }

            // Splits at each boundary between whitespace and other text, keeping the whitespace:
            // "ab  cd" gives "ab", " ", " ", "cd". Spaces are then measured and placed like words.
            String[] groups = token.text.split("(?<=\\s)|(?=\\s)");
            for (String word : groups) {
                if (word.isEmpty()) continue;

                glyph.setText(style.font, word);
                float wordWidth = glyph.width;

                // A single group wider than the limit is broken by characters. The current row is
                // closed first, then characters are added until the text measures wider than
                // maxWidth, and all but the last go on their own row.
                if (wordWidth > maxWidth) {
                    if (currentLine.getChildren().size > 0) {
                        addRow(root, currentLine);
                        currentLine = new Table().center(); currentLine.defaults().center();
                        currentWidth = 0f;
                    }

                    StringBuilder chunk = new StringBuilder();
                    for (int i = 0; i < word.length(); i++) {
                        chunk.append(word.charAt(i));
                        glyph.setText(style.font, chunk);
                        if (glyph.width > maxWidth) {
                            // The overflowing character starts the next chunk, so no character is
                            // lost.
                            if (chunk.length() > 1) {
                                char last = chunk.charAt(chunk.length()-1);
                                chunk.setLength(chunk.length()-1);
                                Label part = new Label(chunk.toString(), style);
                                part.setWrap(false);
                                part.setAlignment(Align.center);
                                currentLine.add(part).center();
                                addRow(root, currentLine);
                                currentLine = new Table().center(); currentLine.defaults().center();
                                currentWidth = 0f;
                                chunk.setLength(0);
                                chunk.append(last);
                            } else {
                                Label part = new Label(chunk.toString(), style);
                                part.setWrap(false);
                                part.setAlignment(Align.center);
                                currentLine.add(part).center();
                                addRow(root, currentLine);
                                currentLine = new Table().center(); currentLine.defaults().center();
                                currentWidth = 0f;
                                chunk.setLength(0);
                            }
                        }
                    }
                    // The leftover tail opens the current row, and its measured width becomes the
                    // row width, so the next word wraps against it.
                    if (chunk.length() > 0) {
                        Label part = new Label(chunk.toString(), style);
                        part.setWrap(false);
                        part.setAlignment(Align.center);
                        currentLine.add(part).center();
                        glyph.setText(style.font, chunk);
                        currentWidth = glyph.width;
                    }
                } else {
                    // Follows the same rule as for icons: only a non-empty row is wrapped.
                    if (currentWidth > 0 && currentWidth + wordWidth > maxWidth) {
                        addRow(root, currentLine);
                        currentLine = new Table().center(); currentLine.defaults().center();
                        currentWidth = 0f;
                    }
                    Label lbl = new Label(word, style);
                    lbl.setWrap(false);
                    lbl.setAlignment(Align.center);
                    currentLine.add(lbl).center();
                    currentWidth += wordWidth;
                }
            }
        }

        // The last row is added only if it holds something, so an empty text yields an empty
        // table.
        if (currentLine.getChildren().size > 0) addRow(root, currentLine);
        return root;
    }

    /**
     * A text token collects everything between newlines and icon codes. Two newlines in a row give
     * two NEWLINE tokens, and so an empty row in buildLayout.
     */
    private static List<Token> tokenize(String s) {
        List<Token> out = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '\n') {
                if (buf.length() > 0) { out.add(Token.text(buf.toString())); buf.setLength(0); }
                out.add(Token.newline());
                i++;
                continue;
            }
            if (i + 2 < s.length() && c == '\u00ee' && s.charAt(i + 1) == '\u0080' && iconCodes.containsKey(s.charAt(i + 2))) {
                if (buf.length() > 0) { out.add(Token.text(buf.toString())); buf.setLength(0); }
                out.add(Token.icon(iconCodes.get(s.charAt(i + 2))));
                i += 3;
                continue;
            }
            buf.append(c);
            i++;
        }
        if (buf.length() > 0) out.add(Token.text(buf.toString()));
        return out;
    }

    /**
     * Builds a new overlay when there is none or it belongs to another stage, including one that
     * was removed (getStage is then null). The old overlay is detached together with any popups
     * still in it.
     */
    private static void ensureOverlay(Stage stage) {
        if (overlay == null || overlay.getStage() != stage) {
            if (overlay != null) overlay.remove();
            overlay = new Group();
            overlay.setName("PopupMessageOverlay");
            overlay.setTransform(false);
            overlay.setTouchable(Touchable.disabled); // não bloqueia toques
            stage.addActor(overlay); // fica acima de tudo (maior zIndex)
        }
        // Moves the overlay to the last index of the root's children on each call, since actors
        // added to the stage later would otherwise draw above it.
        overlay.toFront();
        overlay.setZIndex(stage.getRoot().getChildren().size - 1);
    }

    /**
     * Replacing a popup is asynchronous: the old one fades out for 0.35 s, then this method runs
     * again with the same arguments.
     */
    public static void showPopup(Stage stage, String text) {
        // A popup on another stage, or a detached one (getStage null), is dropped at once without
        // fading.
        if (currentPopup != null && currentPopup.getStage() != stage) {
            // popup estava em outro stage -> remove
            currentPopup.remove();
            currentPopup = null;
        }

        if (currentPopup != null) {
            // clearActions cancels the old box's timer and any pending replacement. If several
            // calls arrive during one fade-out, only the last text is shown.
            currentPopup.clearActions();
            currentPopup.addAction(sequence(
                fadeOut(0.35f),
                run(() -> {
                    currentPopup.remove();
                    currentPopup = null;
                    showPopup(stage, text);
                })
            ));
            return;
        }

        ensureOverlay(stage);

        final boolean isMobile =
            Gdx.app.getType() == Application.ApplicationType.Android ||
            Gdx.app.getType() == Application.ApplicationType.iOS;

        float finalScale = 1f;

        if(isMobile) {
            // The scale grows with screen width, one step per 512 pixels: 1080 px gives about
            // 2.11, narrow screens stay at 1, and very wide ones stop at 3.5.
            float basePx = (Gdx.graphics.getWidth() / 8f) / 64f;
            finalScale = MathUtils.clamp(basePx, 1f, 3.5f);
        }

        // Divided by the scale so that the box, once scaled, still spans at most 80 % (mobile) or
        // 40 % (desktop) of the world width, padding aside. At 1080 world units and scale 2.11 the
        // text limit is about 410.
        float maxTextWidth = stage.getViewport().getWorldWidth() * (isMobile ? 0.8f : 0.4f) / finalScale;

        // Icon codes are left out of the text used to pick the font, so only the visible
        // characters are considered.
        String plainText = stripIconCodes(text);

        Label.LabelStyle style = new Label.LabelStyle(
            Assets.getFontFor(plainText),
            Color.WHITE
        );
        Table content = buildLayout(text, style, maxTextWidth);
        content.pack();
        content.align(Align.center);

        Table popup = new Table();
        popup.setBackground(new NinePatchDrawable(Assets.smallBoxBackdrop));
        popup.defaults().center();
        popup.setClip(true);
        popup.pad(2f);
        popup.add(content).pad(2f).center().row();
        popup.pack();

        float vw = stage.getViewport().getWorldWidth();
        float vh = stage.getViewport().getWorldHeight();

        float x, y;
        if (isMobile) {
            popup.setTransform(true);
            popup.setScale(finalScale);

            // The table is drawn scaled, so its on-screen size is the packed size times the scale,
            // and the centering uses that size.
            float w = popup.getWidth() * finalScale;
            float h = popup.getHeight() * finalScale;
            x = (vw - w) / 2f;
            y = (vh - h) / 2f;
        } else {
            // Desktop boxes sit 64 units left of centre and 40 % of the free height up from the
            // bottom.
            x = vw / 2f - 64f - popup.getWidth() / 2f;
            y = (vh - popup.getHeight()) * 0.4f;
        }

        popup.setPosition(x, y);
        // Starts fully transparent so the fade-in below begins from invisible.
        popup.getColor().a = 0f;

        // adiciona SEMPRE dentro do overlay global
        overlay.addActor(popup);
        overlay.toFront();            // garante topo
        popup.toFront();              // e o próprio popup no topo de seu parent
        popup.setZIndex(overlay.getChildren().size - 1); // fica acima dos irmãos

        currentPopup = popup;

        // The forever branch keeps the parallel from ever ending on its own; it stops being acted
        // once the popup leaves the stage.
        popup.addAction(parallel(
            sequence(
                fadeIn(0.35f),
                delay(3f),
                fadeOut(0.35f),
                run(() -> {
                    popup.remove();
                    // A newer popup may already be current, so this one clears the field only if
                    // it is still the current one.
                    if (currentPopup == popup) currentPopup = null;
                })
            ),
            // enquanto existir, mantém o overlay e o popup no topo
            Actions.forever(Actions.run(() -> {
                // Runs on every frame the popup is acted, raising the overlay and the popup above
                // anything added since.
                if (overlay != null && overlay.getStage() != null) {
                    overlay.toFront();
                    overlay.setZIndex(overlay.getStage().getRoot().getChildren().size - 1);
                }
                if (popup.getParent() != null) {
                    popup.toFront();
                    popup.setZIndex(popup.getParent().getChildren().size - 1);
                }
            }))
        ));
    }

    private static void addRow(Table root, Table row) {
        root.add(row).center().row();
    }

    /**
     * Applies the same three-character rule as tokenize but removes the matched codes. Null or
     * empty input gives an empty string.
     */
    private static String stripIconCodes(String s) {
        if (s == null || s.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            if (i + 2 < s.length()
                && s.charAt(i) == '\u00ee'
                && s.charAt(i + 1) == '\u0080'
                && iconCodes.containsKey(s.charAt(i + 2))) {
                i += 3;
                continue;
            }
            sb.append(s.charAt(i));
            i++;
        }
        return sb.toString();
    }
}
