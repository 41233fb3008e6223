/*
 * Lays out a game HUD on a scene2d Stage in one of two arrangements, landscape when the stage is
 * wider than tall and portrait otherwise. It adds a chat panel with four capped message lists, an
 * on-screen directional pad and a button for that pad. layoutHud picks the arrangement, and most
 * state changes (resize, gold or silver text, notification removal, overlay refresh) rerun it
 * through layoutAtStageSize. Each pass sizes and places the inherited actors, then restacks them
 * with toFront and toBack in a fixed order so the depot, minimap and popup end on top. While the
 * chat panel exists, a repeating action on it re-anchors the send bubble to the input field, and
 * messages are rebuilt into label rows by refreshMessages.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import dorvabex.game.ui.ChatChannel;
import dorvabex.game.ui.GameHud;

import java.util.List;
import java.util.Map;

/**
 * Reads and writes many protected fields of GameHud (chatPanel, chatScroll, slotStacks,
 * hotbarButtons and more). Almost every use here is null-checked, so any of those actors may be
 * absent and the layout simply skips it.
 */
public class ChatWindow extends GameHud {
    /**
     * Set by layoutHud at the start of each pass. The portrait depot branch reads it before
     * showing the pad group.
     */
    private boolean landscape = false;
    private Image backdrop;
    /**
     * Second copy of the interface backdrop, used as the left strip in landscape. It is created
     * lazily on the first landscape pass and hidden by portrait layout.
     */
    private Image backdropAlt = null;
    /**
     * Package-private so other classes in this package can change it. wantsJoystick and the green
     * tint in placeJoystickToggle read it on the next layout pass.
     */
    boolean toggled = false;
    /**
     * Group holding the shade, the pad image and the touch area. Created once by createJoystick
     * and stays null while no pad face asset is loaded.
     */
    private Group joystickGroup = null;
    private Image joystickImage = null;
    /**
     * Created hidden, and layoutJoystick hides it again on every placement.
     */
    private Image joystickShade = null;
    /**
     * Drawable for the idle pad, used when layoutJoystick is called with active false.
     */
    private TextureRegionDrawable joystickDrawable = null;
    /**
     * Drawable for the active pad. It falls back to the idle face when no alternate face asset
     * exists.
     */
    private TextureRegionDrawable joystickActiveDrawable = null;
    /**
     * Invisible actor that takes all touches on the pad. Its local coordinates are what
     * updateJoystickDirection measures from its centre.
     */
    private Actor joystickTouchArea = null;
    /**
     * Last direction code sent, 0 until the first touch outside the dead zone.
     * updateJoystickDirection compares against it to drop repeats.
     */
    byte joystickDirection = 0;
    private ImageButton joystickToggleButton = null;
    /**
     * Static, so one style and one pair of textures serve every instance. initScrollStyle builds
     * them on its first call only.
     */
    private static ScrollPane.ScrollPaneStyle scrollStyle;
    private static Texture scrollBarTexture;
    private static Texture scrollKnobTexture;
    /**
     * 1x1 white texture behind the pad shade, built once by the first createJoystick call that
     * finds a pad face.
     */
    private static Texture blankTexture;
    /**
     * Guards setupListeners so the tab listener is attached at most once per instance.
     */
    private boolean listenersAdded = false;
    /**
     * Guards scheduleLayoutUpdate so chatPanel gets only one forever action, however often chat is
     * opened or the layout reruns.
     */
    private boolean updateScheduled = false;
    public ChatWindow(Stage stage, GameApp app, GameClient client,
                             Settings settingsRef,
                             Map<CellPosition, Integer> monsterSpawnPoints,
                             Map<Integer, UnitSprite> renderedMonsters,
                             OverlayRenderer overlay) {
        // Everything below depends on fields the superclass sets up, so it must come after this
        // call.
        super(stage, app, client, settingsRef, monsterSpawnPoints, renderedMonsters, overlay);
        // The backdrop exists only when the asset is loaded. Later layout code checks backdrop for
        // null rather than this asset.
        if (Assets.interfaceBackdrop != null) {
            backdrop = new Image(Assets.interfaceBackdrop);
            // Enabled touch lets the backdrop catch touches on its area that no actor above it
            // takes.
            backdrop.setTouchable(Touchable.enabled);
            stage.addActor(backdrop);
            // toBack moves it to the start of the stage's child order, so it draws under every
            // other root actor.
            backdrop.toBack();
        }
        // Runs before any layout pass, so the tab listener and the buttonScroll settings are in
        // place before the panel is first shown.
        setupListeners();
        // Does nothing while chatPanel is null. showChat, openChat, openWhisper and the layout
        // passes call it again later.
        scheduleLayoutUpdate();
        // Logs each root actor of the stage with its class name, integer position, size and
        // visibility under the STAGE_DEBUG tag.
        for (Actor actor : stage.getActors()) Gdx.app.log("STAGE_DEBUG", actor.getClass().getSimpleName() + " pos=" + (int)actor.getX() + "," + (int)actor.getY() + " size=" + (int)actor.getWidth() + "x" + (int)actor.getHeight() + " visible=" + actor.isVisible());
    }
    /**
     * Null-safe check used to gate message refreshes, bubble placement and the refresh at the end
     * of each layout pass.
     */
    private boolean isPanelVisible() {
        return chatPanel != null && chatPanel.isVisible();
    }
    /**
     * Returns the list object for the current chatMode, not a copy. Any mode other than PRIVATE,
     * GUILD or GLOBAL, LOCAL included, falls to localMessages.
     */
    private List<String> getCurrentMessages() {
        switch (chatMode) {
            case PRIVATE:
                return whisperMessages;
            case GUILD:
                return guildMessages;
            case GLOBAL:
                return globalMessages;
            default:
                return localMessages;
        }
    }
    private void setupListeners() {
        if (listenersAdded) return;
        listenersAdded = true;
        // One listener object is shared by all four tabs, and it receives this window.
        final ClickCallbackListener clickListener = new ClickCallbackListener(this);
        if (globalTab != null) globalTab.addListener(clickListener);
        if (sayTab != null) sayTab.addListener(clickListener);
        if (whisperTab != null) whisperTab.addListener(clickListener);
        if (guildTab != null) guildTab.addListener(clickListener);
        if (buttonScroll != null) {
            buttonScroll.setFlickScroll(true);
            buttonScroll.setFadeScrollBars(true);
            // Disables horizontal scrolling only, so the tab strip scrolls vertically.
            buttonScroll.setScrollingDisabled(true, false);
            // With false, a drag that starts scrolling does not cancel touch focus on the buttons
            // inside, so a press that moves slightly can still reach its button.
            buttonScroll.setCancelTouchFocus(false);
        }
    }
    /**
     * Builds two 10x64 solid white textures, the track at 18% alpha and the knob at 70%, and wraps
     * them as the vertical bar and knob. It sets no background and no horizontal parts, and
     * returns at once after the first call.
     */
    private static void initScrollStyle() {
        if (scrollStyle != null) return;
        final Pixmap barPix = new Pixmap(10, 64, Pixmap.Format.RGBA8888);
        barPix.setColor(1f, 1f, 1f, 0.18f);
        barPix.fill();
        scrollBarTexture = new Texture(barPix);
        // The Texture holds its own uploaded copy of the pixels, so the Pixmap can be released
        // right away.
        barPix.dispose();
        final Pixmap knobPix = new Pixmap(10, 64, Pixmap.Format.RGBA8888);
        knobPix.setColor(1f, 1f, 1f, 0.7f);
        knobPix.fill();
        scrollKnobTexture = new Texture(knobPix);
        knobPix.dispose();
        scrollStyle = new ScrollPane.ScrollPaneStyle();
        scrollStyle.background = null;
        scrollStyle.vScroll = new TextureRegionDrawable(new TextureRegion(scrollBarTexture));
        scrollStyle.vScrollKnob = new TextureRegionDrawable(new TextureRegion(scrollKnobTexture));
    }
    /**
     * Returns before touching the shared style when chatScroll is null. Otherwise it makes sure
     * the style exists and applies it.
     */
    private void applyScrollStyle() {
        if (chatScroll == null) return;
        initScrollStyle();
        chatScroll.setStyle(scrollStyle);
        // Keeps the bar on screen instead of fading it out after a scroll.
        chatScroll.setFadeScrollBars(false);
        chatScroll.setScrollingDisabled(true, false);
        chatScroll.setFlickScroll(true);
        chatScroll.setTouchable(Touchable.enabled);
        // The first argument places a horizontal bar at the top, which never shows here. The
        // second puts the vertical bar on the right.
        chatScroll.setScrollBarPositions(false, true);
        // Forces vertical scrolling even when the messages fit, so the track is drawn and drags
        // are handled the same way at any length.
        chatScroll.setForceScroll(false, true);
    }
    /**
     * Adds forever(sequence(delay 0.033, run positionTextBubble)) to chatPanel, about 30 runs a
     * second for as long as the action stays on the panel.
     */
    private void scheduleLayoutUpdate() {
        if (updateScheduled) return;
        // The flag is set only after this check, so an early call made before chatPanel exists
        // leaves the door open for a later call.
        if (chatPanel == null) return;
        updateScheduled = true;
        // The action keeps firing while the panel is hidden. positionTextBubble checks visibility
        // itself and returns early.
        chatPanel.addAction(Actions.forever(Actions.sequence(Actions.delay(0.033f), Actions.run(this::positionTextBubble))));
    }
    /**
     * Puts textBubble directly above chatInput with the right edges aligned. It is at least 2.5
     * slot widths wide and as tall as the scaled input.
     */
    private void positionTextBubble() {
        if (!isPanelVisible()) return;
        if (textBubble == null || chatInput == null || !chatInput.isVisible() || !textBubble.isVisible()) return;
        // Repacks the bubble to its preferred size on each tick, so its width is compared fresh
        // against the target below.
        resetTextBubble();
        final float chatScaleY = chatInput.getHeight() * chatInput.getScaleY();
        // A scaled input height of 1 px or less means the input has not been sized yet, so
        // placement waits for a later tick.
        if (chatScaleY <= 1f) return;
        // Falls back to 48 px when there is no player, giving a minimum bubble width of 120.
        final float buttonSizeApprox = player != null ? player.getSlotSize() * player.scale : 48f;
        final float targetBubbleWidth = Math.max(textBubble.getWidth(), buttonSizeApprox * 2.5f);
        // Example: input x 100, width 300, scaleX 1.8 puts the right edge at 640. A 240-wide
        // bubble then starts at x 400.
        final float targetX = chatInput.getX() + chatInput.getWidth() * chatInput.getScaleX() - targetBubbleWidth;
        // Example: input y 200, height 30, scaleY 1.8 gives a scaled height of 54, so the bubble
        // sits at y 256, 2 px above the input.
        final float targetY = chatInput.getY() + chatScaleY + 2f;
        final boolean needsResize = Math.abs(textBubble.getWidth() - targetBubbleWidth) > 1f;
        // The 1-px tolerance avoids calling setBounds and toFront on every tick when the bubble is
        // already in place.
        final boolean needsMove = Math.abs(textBubble.getX() - targetX) > 1f || Math.abs(textBubble.getY() - targetY) > 1f;
        if (needsResize || needsMove) {
            textBubble.setBounds(targetX, targetY, targetBubbleWidth, chatScaleY);
            textBubble.toFront();
        }
    }
    /**
     * Undoes any transform or scale on the bubble container and restyles a Label content to font
     * scale 1.35, no wrap, left aligned and vertically centred. It then packs the container to its
     * preferred size.
     */
    private void resetTextBubble() {
        if (textBubble == null) return;
        textBubble.setTransform(false);
        textBubble.setScale(1f);
        final Actor contentActor = textBubble.getActor();
        if (contentActor instanceof Label) {
            final Label label = (Label) contentActor;
            label.setFontScale(1.35f);
            label.setWrap(false);
            label.setAlignment(Align.center | Align.left);
        }
        // invalidateHierarchy makes the next pack measure the label with the new font scale rather
        // than a cached size.
        textBubble.invalidateHierarchy();
        textBubble.pack();
    }
    /**
     * Package-private and final. It reruns the full layout at the stage's current size and does
     * nothing when stage is null.
     */
    final void layoutAtStageSize() {
        if (stage == null) return;
        layoutHud(stage.getWidth(), stage.getHeight());
    }
    /**
     * Shows the pad in its idle look, with the normal face at full opacity.
     */
    private void showJoystick(float x, float y, float padSize) {
        layoutJoystick(x, y, padSize, false);
    }
    /**
     * Creates the pad on first use, then fills the square (x, y, padSize) with the face and the
     * touch area.
     */
    private void layoutJoystick(float x, float y, float padSize, boolean active) {
        createJoystick();
        // Without a pad face asset createJoystick builds nothing, so this returns and no pad
        // appears.
        if (joystickGroup == null) return;
        joystickGroup.setVisible(true);
        // The group has transform off, so its children are positioned in its local frame starting
        // at (0,0) without scaling.
        joystickGroup.setBounds(x, y, padSize, padSize);
        if (joystickShade != null) joystickShade.setVisible(false);
        if (joystickImage != null) {
            joystickImage.setBounds(0, 0, padSize, padSize);
            if (active) {
                if (joystickActiveDrawable != null) {
                    joystickImage.setDrawable(joystickActiveDrawable);
                }
                // The active pad uses the alternate face at 72% opacity. The idle branch below
                // resets the colour to opaque white.
                joystickImage.setColor(1f, 1f, 1f, 0.72f);
            } else {
                if (joystickDrawable != null) {
                    joystickImage.setDrawable(joystickDrawable);
                }
                joystickImage.setColor(1f, 1f, 1f, 1f);
            }
        }
        if (joystickTouchArea != null) {
            // The touch area matches the image's square, so the centre used by
            // updateJoystickDirection is the centre of the visible pad.
            joystickTouchArea.setBounds(0, 0, padSize, padSize);
        }
        joystickGroup.toFront();
    }
    /**
     * Creates joystickToggleButton if needed and places it. It is tinted light green while toggled.
     */
    private void placeJoystickToggle(float x, float y, float size, float scale) {
        createJoystickToggle();
        if (joystickToggleButton == null) return;
        // placeButton sets the icon to Scaling.none, so the fit scaling below must come after it
        // to take effect.
        placeButton(joystickToggleButton, size, scale, x, y);
        if (joystickToggleButton.getImage() != null) {
            joystickToggleButton.getImage()
                         .setScaling(Scaling.fit);
        }
        // A fresh Color is built on each pass for the toggled tint. The untoggled state uses the
        // shared white constant.
        joystickToggleButton.setColor(toggled ? new Color(0.55f, 1f, 0.55f, 1f) : Color.WHITE);
    }
    /**
     * Places an actor at (x, y) plus an offset given in unscaled units. The offset is multiplied
     * by scale so it matches points inside a frame scaled by the same factor. Example: x 4,
     * offsetX 6, scale 2 gives 16.
     */
    private void placeActorScaled(Actor actor, float x, float y, float offsetX, float offsetY, float scale) {
        if (actor == null) return;
        actor.setPosition(x + offsetX * scale, y + offsetY * scale);
        actor.setOrigin(Align.bottomLeft);
        if (actor instanceof Image) {
            ((Image) actor).setScaling(Scaling.stretch);
        }
        // A Label draws with its font scale rather than actor scale, so text is scaled through
        // setFontScale. Other actors get setScale.
        if (actor instanceof Label) {
            ((Label) actor).setFontScale(scale);
        } else {
            actor.setScale(scale);
        }
        actor.toFront();
    }
    /**
     * Same as placeActorScaled with separate X and Y factors. Example: x 4, offsets (6, 40),
     * scales (3.7125, 2.97) place the actor at (26.275, y + 118.8).
     */
    private void placeActorAxes(Actor actor, float x, float y, float offsetX, float offsetY, float scaleX, float scaleY) {
        if (actor == null) return;
        actor.setPosition(x + offsetX * scaleX, y + offsetY * scaleY);
        actor.setOrigin(Align.bottomLeft);
        if (actor instanceof Image) {
            ((Image) actor).setScaling(Scaling.stretch);
        }
        if (actor instanceof Label) {
            ((Label) actor).setFontScale(scaleY);
        } else {
            actor.setScale(scaleX, scaleY);
        }
        actor.toFront();
    }
    /**
     * Sizes the button to a local square of size and scales it by scale from its bottom-left
     * corner, so its on-screen square is size times scale. Example: 48 at 1.5 is 72 px starting at
     * (x, y).
     */
    private void placeButton(ImageButton button, float size, float scale, float x, float y) {
        button.setSize(size, size);
        button.setPosition(x, y);
        // Transform must be on for a Group's scale to affect how it and its children draw.
        button.setTransform(true);
        button.setScale(scale);
        button.setOrigin(Align.bottomLeft);
        button.setVisible(true);
        button.toFront();
        button.setTouchable(Touchable.enabled);
        if (button.getImageCell() != null) {
            // The image cell keeps the same local square and is centred, so the icon lines up with
            // the button's background.
            button.getImageCell()
                  .size(size, size)
                  .align(Align.center);
        }
        if (button.getImage() != null) {
            button.getImage()
                  .setScaling(Scaling.none);
            // The icon ignores touches, so a tap on it lands on the button and its listeners.
            button.getImage()
                  .setTouchable(Touchable.disabled);
        }
    }
    /**
     * Sets the font scale, then shrinks it in proportion if the label's preferred width is more
     * than width. Example: scale 1.5, width 120, preferred 150 gives 1.5 × 0.8 = 1.2.
     */
    private void fitLabel(Label label, float width, float scale) {
        // A null label or a zero or negative width leaves the label as it is.
        if (label == null || width <= 0) return;
        label.setFontScale(scale);
        // invalidate makes getPrefWidth recompute for the new font scale instead of returning the
        // old measurement.
        label.invalidate();
        float pref = label.getPrefWidth();
        if (pref > width && pref > 0) {
            label.setFontScale(scale * (width / pref));
            label.invalidate();
        }
    }
    /**
     * Builds the pad group once. With no pad face asset it returns before anything is made,
     * leaving every pad field null for callers to skip.
     */
    private void createJoystick() {
        if (joystickGroup != null) return;
        TextureRegion face = Assets.getDpadFace();
        if (face == null) return;
        joystickGroup = new Group();
        joystickGroup.setTransform(false);
        // Shared across instances and built only if no earlier call made it.
        if (blankTexture == null) {
            Pixmap pix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pix.setColor(1f, 1f, 1f, 1f);
            pix.fill();
            blankTexture = new Texture(pix);
            pix.dispose();
        }
        joystickShade = new Image(new TextureRegionDrawable(new TextureRegion(blankTexture)));
        joystickShade.setTouchable(Touchable.disabled);
        joystickShade.setVisible(false);
        joystickGroup.addActor(joystickShade);
        joystickDrawable = new TextureRegionDrawable(new TextureRegion(face));
        TextureRegion activeFace = Assets.getDpadAltFace();
        // Falls back to the idle face when no alternate face exists, so the active look then
        // differs only in opacity.
        joystickActiveDrawable = new TextureRegionDrawable(new TextureRegion(activeFace != null ? activeFace : face));
        joystickImage = new Image(joystickDrawable);
        joystickImage.setScaling(Scaling.fit);
        joystickImage.setTouchable(Touchable.disabled);
        joystickGroup.addActor(joystickImage);
        // Added last, so it sits above the shade and the image. Both of those have touch disabled,
        // so hits land here.
        joystickTouchArea = new Actor();
        joystickTouchArea.setTouchable(Touchable.enabled);
        joystickTouchArea.addListener(new TouchInputListener(this));
        joystickGroup.addActor(joystickTouchArea);
        // When stage is null the group is built but never added, and it stays off screen.
        if (stage != null) {
            stage.addActor(joystickGroup);
        }
    }
    /**
     * Only hides the group. It stays in the stage and keeps its actors for the next showJoystick.
     */
    private void hideJoystick() {
        if (joystickGroup != null) joystickGroup.setVisible(false);
    }
    /**
     * Landscape shows the pad only when it is toggled on, the depot is closed, input is not locked
     * and a pad face asset exists. Portrait checks only the asset.
     */
    private boolean wantsJoystick() {
        return toggled && !isDepotVisible() && !isLocked() && Assets.getDpadFace() != null;
    }
    /**
     * Creates joystickToggleButton once. The same icon drawable serves up and down, so the icon
     * does not change when pressed.
     */
    private void createJoystickToggle() {
        if (joystickToggleButton != null) return;
        final ImageButton.ImageButtonStyle toggleStyle = new ImageButton.ImageButtonStyle();
        // Background drawables come from shared assets, so every button built from them draws the
        // same up and down frames.
        toggleStyle.up = Assets.gridBackgroundIdle;
        toggleStyle.down = Assets.gridBackgroundActive;
        // Without toggleIcon the button has only the backgrounds and no icon.
        if (Assets.toggleIcon != null) {
            toggleStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.toggleIcon));
            toggleStyle.imageDown = toggleStyle.imageUp;
        }
        joystickToggleButton = new ImageButton(toggleStyle);
        // The listener receives this window and is attached once, when the button is first
        // created.
        joystickToggleButton.addListener(new ToggleClickListener(this));
        if (stage != null) {
            stage.addActor(joystickToggleButton);
        }
    }
    /**
     * Rewraps every direct Label child of chatTable to the panel width minus a 32-px reserve (16 +
     * 10 + 6). Example: 400 gives 368, and any width under 32 gives 0.
     */
    private void wrapLabels(float wrapWidth) {
        if (chatTable == null) return;
        // The same 32-px reduction is used in refreshMessages, so freshly built labels and
        // rewrapped ones get equal widths.
        final float availableWidth = Math.max(0f, wrapWidth - 16f - 10f - 6f);
        for (Actor actor : chatTable.getChildren()) {
            if (!(actor instanceof Label)) continue;
            final Label label = (Label) actor;
            label.setFontScale(1.35f);
            label.setWrap(true);
            label.setAlignment(Align.left);
            label.setWidth(availableWidth);
            label.setTouchable(Touchable.disabled);
            // The table lays out from the cell's width, not the label's, so the cell is set to
            // match as well.
            final Cell<Label> cell = chatTable.getCell(label);
            if (cell != null) {
                cell.width(availableWidth)
                    .expandX()
                    .fillX()
                    .left();
            }
        }
        chatTable.invalidateHierarchy();
    }
    /**
     * Shows or hides the movement grid, its centre backdrop and the toggle button together. It
     * also switches their touch so hidden controls take no input.
     */
    private void setControlsVisible(boolean visible) {
        if (slotStacks != null) {
            for (Stack stack : slotStacks) {
                if (stack == null) continue;
                stack.setVisible(visible);
                // childrenOnly lets the buttons inside a stack take touches while the stack itself
                // does not.
                stack.setTouchable(visible ? Touchable.childrenOnly : Touchable.disabled);
            }
        }
        if (slotBackdrop != null) {
            slotBackdrop.setVisible(visible);
        }
        if (toggleButton != null) {
            toggleButton.setVisible(visible);
            toggleButton.setTouchable(visible ? Touchable.enabled : Touchable.disabled);
        }
    }
    /**
     * Turns a touch point in the touch area's local coordinates into one of four direction codes
     * and reports it to onDirectionChanged only when it differs from the last one.
     */
    void updateJoystickDirection(float localX, float localY) {
        if (joystickTouchArea == null) return;
        final float cx = joystickTouchArea.getWidth() / 2f;
        final float cy = joystickTouchArea.getHeight() / 2f;
        final float dx = localX - cx;
        final float dy = localY - cy;
        // Dead zone of 28% of the smaller half-size. Example: a 120x120 pad has its centre at (60,
        // 60) and a dead zone of 16.8, so a touch at (65, 62) returns with the stored direction
        // unchanged.
        final float dead = Math.min(cx, cy) * 0.28f;
        if (Math.abs(dx) < dead && Math.abs(dy) < dead) return;
        // 100 up, 101 right, 102 down, 103 left
        final int dir;
        // Ties go horizontal. Example on the 120 pad: a touch at (100, 70) gives dx 40 and dy 10,
        // so the code is 101.
        if (Math.abs(dx) >= Math.abs(dy)) {
            dir = dx >= 0 ? 101 : 103;
        } else {
            dir = dy >= 0 ? 100 : 102;
        }
        // Repeats of the current direction are dropped, so onDirectionChanged sees each direction once
        // per change. The codes 100 to 103 fit in a byte without wrapping.
        if (dir == joystickDirection) return;
        // A touch back in the dead zone sends nothing and leaves this value in place. Moving out
        // again the same way is then treated as a repeat and dropped.
        joystickDirection = (byte) dir;
        if (onDirectionChanged != null) onDirectionChanged.accept((byte) dir);
    }
    /**
     * Portrait status bar: scales statusBar to fill three slots plus 4 px, never below 1, and
     * places it against the right edge. It then restacks it above hudFrame and the depot, minimap
     * and popup above it.
     */
    private void layoutSidePanel(float width, float height) {
        if (statusBar == null) return;
        final float slotBase = player.getSlotSize() * player.scale;
        // Example: slotBase 60 gives statusWidth 184 and x = width − 188. A packed width of 150
        // then gives scale 184 / 150 ≈ 1.227.
        final float statusWidth = slotBase * 3f + 4f;
        final float statusX = width - 4f - statusWidth;
        // pack sets the unscaled width from the content, so the scale is worked out from its
        // current text.
        statusBar.pack();
        final float bw = statusBar.getWidth();
        final float scale = Math.max(bw > 0 ? statusWidth / bw : player.scale, 1f);
        statusBar.setTransform(true);
        statusBar.setScale(scale);
        statusBar.setOrigin(Align.bottomLeft);
        // y is statusWidth + 6, the same figure used for the bar's width.
        statusBar.setPosition(statusX, statusWidth + 4f + 2f);
        statusBar.toFront();
        // toFront alone may leave the bar under hudFrame if hudFrame moved later, so its z-index
        // is raised just past the frame's.
        if (hudFrame != null && statusBar.getZIndex() <= hudFrame.getZIndex()) {
            statusBar.setZIndex(hudFrame.getZIndex() + 1);
        }
        if (isDepotVisible() && depotPanel != null) {
            if (touchOverlay != null) touchOverlay.toFront();
            depotPanel.toFront();
            if (toggleButton != null) toggleButton.toFront();
        }
        if (isMinimapOpen() && minimapGroup != null) minimapGroup.toFront();
        if (popupGroup != null) popupGroup.toFront();
    }
    /**
     * Landscape layout: a strip of width logoW at each side and a centre area between them. The
     * movement grid or pad and the button column sit at the bottom of opposite strips. The frame,
     * chat button and chat stack stack downward, and the map square and status icons fill the rest
     * of the button column.
     */
    private void layoutLandscape(float width, float height) {
        // Scale follows the stage height in landscape. Portrait passes the width instead.
        if (player != null) player.updateScale(height);
        final float slot = player.getSlotSize();
        // The scale is capped at 1.6 before the 1.1 factor, so sc is at most 1.76. Example:
        // player.scale 1.2 with slot 48 gives sc 1.32, sz 63.36, twoColW 194.08 and logoW 202.08.
        final float sc = 1.1f * Math.min(player.scale, 1.6f);
        final float sz = slot * sc;
        final float twoColW = sz * 3f + 4f;
        final float logoW = twoColW + 8f;
        final boolean swapped = player != null && player.isHudOnRight();
        // With width 1280 and logoW 202.08: rightX 1077.92, rightColumnX 1081.92, centerLeft
        // 206.08 and centerRight 1077.92.
        final float rightX = width - logoW;
        final float rightColumnX = rightX + 4f;
        final float centerLeft = 4f + logoW;
        final float centerRight = rightColumnX - 4f;
        // movement controls and buttons swap sides when the controls are swapped
        final float gridAt = swapped ? rightColumnX : 4f;
        final float buttonsAt = swapped ? 4f : rightColumnX;
        // Height over 720, clamped to [1, 2]. Example: 1080 gives 1.5, bigScale 2.97, sideScale
        // 2.2275 and anchorWidth 3.7125.
        final float stdScale = Math.max(1f, Math.min(height / 720f, 2f));
        final float bigScale = stdScale * 1.98f;
        final float sideScale = stdScale * 1.485f;
        final float anchorWidth = bigScale * 1.25f;
        // backdrop covers the right strip and backdropAlt the left one. Both are sent to the back
        // each pass so the controls draw over them.
        if (backdrop != null) {
            backdrop.setVisible(true);
            backdrop.setSize(logoW, height);
            backdrop.setPosition(rightX, 0);
            backdrop.toBack();
        }
        if (backdropAlt == null && Assets.interfaceBackdrop != null) {
            backdropAlt = new Image(Assets.interfaceBackdrop);
            backdropAlt.setTouchable(Touchable.disabled);
            if (stage != null) stage.addActor(backdropAlt);
        }
        if (backdropAlt != null) {
            backdropAlt.setVisible(true);
            backdropAlt.setSize(logoW, height);
            backdropAlt.setPosition(0, 0);
            backdropAlt.toBack();
        }
        // column/row of each slot stack in the 3x3 movement grid
        final int[][] offsets = {{1, 2}, {0, 2}, {2, 1}, {0, 0}, {2, 2}, {0, 1}, {2, 0}, {1, 1}};
        // Three cases. Pad wanted but not active: grid hidden, idle pad in the grid's place.
        // Active: grid kept, pad in the centre area beside the strip. Otherwise: pad hidden, grid
        // shown.
        final boolean wantJoy = wantsJoystick();
        final boolean joystickActive = wantJoy && player != null && player.isJoystickOutsideHud();
        final float chatX = centerLeft;
        if (wantJoy && !joystickActive) {
            setControlsVisible(false);
            showJoystick(gridAt, 4f, twoColW);
        } else if (joystickActive) {
            setControlsVisible(true);
            // When swapped the pad goes just left of the right strip, otherwise just right of the
            // left strip, so it never covers the grid.
            final float jx = swapped ? rightX - twoColW - 4f : centerLeft;
            layoutJoystick(jx, 4f, twoColW, true);
        } else {
            hideJoystick();
            setControlsVisible(true);
        }
        // The grid, its backdrop and the toggle are placed only while visible. The pad-only case
        // leaves them where the last pass put them.
        final boolean showControls = !wantJoy || joystickActive;
        if (showControls && slotStacks != null) {
            for (int i = 0; i < 8 && i < slotStacks.length; i++) {
                final int col = offsets[i][0];
                final int row = offsets[i][1];
                final Stack stack = slotStacks[i];
                if (stack == null) continue;
                stack.setSize(slot, slot);
                stack.setTransform(true);
                stack.setScale(sc);
                stack.setOrigin(Align.bottomLeft);
                // Example with sz 63.36 and gridAt 4: column 2, row 1 lands at (134.72, 69.36).
                stack.setPosition(col * (sz + 2f) + gridAt, row * (sz + 2f) + 4f);
                stack.setVisible(true);
                stack.toFront();
                stack.setTouchable(Touchable.childrenOnly);
                for (Actor child : stack.getChildren()) {
                    if (child instanceof ImageButton) {
                        final ImageButton button = (ImageButton) child;
                        // Children fill the stack's local slot square. Button icons fit inside it,
                        // while plain images keep their own size.
                        button.setFillParent(true);
                        if (button.getImage() != null) button.getImage().setScaling(Scaling.fit);
                    } else if (child instanceof Image) {
                        final Image image = (Image) child;
                        image.setFillParent(true);
                        image.setScaling(Scaling.none);
                    }
                }
            }
        }
        if (showControls && slotBackdrop != null) {
            slotBackdrop.setVisible(true);
            slotBackdrop.setSize(slot, slot);
            slotBackdrop.setOrigin(Align.bottomLeft);
            slotBackdrop.setScale(sc);
            // The backdrop sits in the centre cell of the grid, column 1, row 1.
            slotBackdrop.setPosition(gridAt + (sz + 2f) * 1f, 4f + (sz + 2f) * 1f);
            slotBackdrop.setScaling(Scaling.none);
            slotBackdrop.setTouchable(Touchable.disabled);
            slotBackdrop.toFront();
        }
        if (showControls && toggleButton != null) {
            // The toggle fills the bottom-middle cell, the only one the offsets table leaves
            // empty.
            placeButton(toggleButton, slot, sc, (sz + 2f) * 1f + gridAt, 4f);
        }
        // Top edge of the grid block. The chat stack starts just above it.
        final float prevTop = 4f + twoColW;
        final float rightHeight = hudFrame != null ? hudFrame.getHeight() * bigScale : sz;
        final float depotSize = slot * bigScale * 0.65f;
        final float rightTop = height - 4f;
        // ty starts at the top minus the frame's scaled height. Each block placed below it in the
        // left column moves ty further down.
        float ty = rightTop - rightHeight;
        if (hudFrame != null) {
            hudFrame.setOrigin(Align.bottomLeft);
            // The frame is 1.25 times wider than it is tall-scaled. The bars below use the same
            // two factors so their offsets line up inside it.
            hudFrame.setScale(anchorWidth, bigScale);
            hudFrame.setPosition(4f, ty);
            hudFrame.toFront();
            if (frameBarBackground != null) {
                placeActorAxes(frameBarBackground, 4f, ty, 6f, 40f, anchorWidth, bigScale);
                // The background is sized 105x14 in local units after placement, and the
                // stage-side sizes of the text labels are derived from that.
                frameBarBackground.setSize(105f, 14f);
            }
            if (frameTopBar != null) {
                placeActorAxes(frameTopBar, 4f, ty, 6f, 40f, anchorWidth, bigScale);
            }
            if (frameMiddleBar != null) {
                placeActorAxes(frameMiddleBar, 4f, ty, 6f, 21f, anchorWidth, bigScale);
            }
            if (frameBottomBar != null) {
                placeActorAxes(frameBottomBar, 4f, ty, 6f, 10f, anchorWidth, bigScale);
            }
            if (frameTopBarText != null) {
                frameTopBarText.setAlignment(Align.center);
                frameTopBarText.setFontScale(sideScale);
                if (frameBarBackground != null && frameTopBar != null) {
                    // The text spans the scaled bar width and the top bar's scaled height, so
                    // centred text sits over the bar. fitLabel then shrinks it if it is too long.
                    frameTopBarText.setSize(frameBarBackground.getWidth() * frameBarBackground.getScaleX(), frameTopBar.getHeight() * frameTopBar.getScaleY());
                    frameTopBarText.setPosition(frameBarBackground.getX(), frameTopBar.getY());
                    fitLabel(frameTopBarText, frameTopBarText.getWidth(), sideScale);
                } else {
                    frameTopBarText.setWidth(bigScale * 105f);
                    placeActorScaled(frameTopBarText, 4f, ty, 6f, 40f, bigScale);
                    frameTopBarText.setFontScale(sideScale);
                }
                frameTopBarText.toFront();
            }
            if (frameMiddleBarText != null) {
                frameMiddleBarText.setAlignment(Align.center);
                frameMiddleBarText.setFontScale(sideScale);
                if (frameMiddleBar != null && frameBarBackground != null) {
                    frameMiddleBarText.setSize(frameBarBackground.getWidth() * frameBarBackground.getScaleX(), frameMiddleBar.getHeight() * frameMiddleBar.getScaleY());
                    frameMiddleBarText.setPosition(frameBarBackground.getX(), frameMiddleBar.getY());
                    fitLabel(frameMiddleBarText, frameMiddleBarText.getWidth(), sideScale);
                } else {
                    frameMiddleBarText.setWidth(105f * bigScale);
                    placeActorScaled(frameMiddleBarText, 4f, ty, 6f, 21f, bigScale);
                    frameMiddleBarText.setFontScale(sideScale);
                }
                frameMiddleBarText.toFront();
            }
            if (frameHiddenText != null) {
                frameHiddenText.setVisible(false);
            }
            if (frameSideText != null) {
                // The side text fills from local x 111 to the frame's right edge. Example:
                // anchorWidth 3.7125 and a 150-wide frame give sideX 412.1 and a width of about
                // 144.8.
                final float frameW = hudFrame.getWidth() * anchorWidth;
                final float sideX = anchorWidth * 111f;
                // Clamped at 0 for a frame narrower than 111 local units.
                frameSideText.setWidth(Math.max(0f, frameW - sideX));
                frameSideText.setAlignment(Align.center);
                frameSideText.setFontScale(sideScale);
                if (frameTopBar != null) {
                    frameSideText.setHeight(frameTopBar.getHeight() * frameTopBar.getScaleY());
                    frameSideText.setPosition(sideX + 4f, frameTopBar.getY());
                    fitLabel(frameSideText, frameSideText.getWidth(), sideScale);
                } else {
                    frameSideText.setPosition(sideX + 4f, ty + bigScale * 40f);
                }
                frameSideText.toFront();
            }
        }
        if (chatButton != null) {
            chatButton.setTransform(false);
            chatButton.setScale(1f);
            // The chat button is sized directly with scale 1, at slot × bigScale × 0.65 px, rather
            // than through actor scale.
            chatButton.setSize(depotSize, depotSize);
            if (chatButton.getImageCell() != null) chatButton.getImageCell().size(depotSize, depotSize);
            ty -= depotSize + 2f;
            chatButton.setPosition(4f, ty);
            chatButton.toFront();
        }
        if (notificationGroup != null && notificationGroup.isVisible()) {
            notificationGroup.setTransform(true);
            notificationGroup.setScale(bigScale);
            notificationGroup.setOrigin(Align.bottomLeft);
            final float noteHeight = notificationGroup.getHeight() * bigScale;
            // A group with zero height does not move ty, so the blocks below keep their place.
            if (noteHeight > 0) {
                ty -= noteHeight + bigScale * 3f;
                notificationGroup.setPosition(4f, ty);
                notificationGroup.toFront();
            }
        }
        final float chatStackY = prevTop + 2f;
        // Not swapped: the stack runs up to just under the left column's lowest block. Swapped: it
        // stops one twoColW below the top, under the right column's square map frame.
        final float chatHeight = (swapped ? rightTop - twoColW : ty) - 2f - chatStackY;
        if (chatStack != null) {
            // Hidden when it would be no taller than one slot.
            if (chatHeight > sz) {
                chatStack.setVisible(true);
                // The local size is divided by sc so that, once scaled, it covers exactly twoColW
                // by chatHeight.
                chatStack.setSize(twoColW / sc, chatHeight / sc);
                chatStack.setOrigin(Align.bottomLeft);
                chatStack.setTransform(true);
                chatStack.setScale(sc);
                chatStack.setPosition(gridAt, chatStackY);
                chatStack.setTouchable(Touchable.childrenOnly);
                chatStack.toFront();
                if (chatBackButton != null) {
                    chatBackButton.setFillParent(true);
                    if (chatBackButton.getImageCell() != null) chatBackButton.getImageCell().expand().fill();
                }
                if (chatScrollContainer != null) chatScrollContainer.setFillParent(true);
            } else {
                chatStack.setVisible(false);
            }
        }
        if (functionButtons != null) {
            if (functionButtons.length > 0 && functionButtons[0] != null)
                placeButton(functionButtons[0], slot, sc, buttonsAt, 4f);
            if (functionButtons.length > 1 && functionButtons[1] != null)
                placeButton(functionButtons[1], slot, sc, buttonsAt + twoColW - sz, 4f);
        }
        placeJoystickToggle((twoColW - sz) / 2f + buttonsAt, 4f, slot, sc);
        // Just above the bottom row. The 3x3 hotbar starts here.
        final float hotbarY = 4f + sz + 2f;
        if (hotbarButtons != null) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    int index = row * 3 + col;
                    if (index < 9 && hotbarButtons[index] != null) {
                        float step = sz + 2f;
                        // Rows are flipped with (2 − row), so buttons 0 to 2 form the top row and
                        // 6 to 8 the bottom row.
                        placeButton(hotbarButtons[index], slot, sc, col * step + buttonsAt, hotbarY + (2 - row) * step);
                    }
                }
            }
        }
        // Row above the hotbar: map toggle, action and chat toggle buttons, left to right.
        final float cursor = hotbarY + twoColW + 2f;
        if (mapToggleButton != null) {
            placeButton(mapToggleButton, slot, sc, buttonsAt, cursor);
        }
        if (actionButton != null) {
            placeButton(actionButton, slot, sc, buttonsAt + (sz + 2f) * 1f, cursor);
        }
        if (chatToggleButton != null) {
            placeButton(chatToggleButton, slot, sc, buttonsAt + (sz + 2f) * 2f, cursor);
        }
        // Status icons start above that row and wrap upward in rows of perRow.
        final float statusY = cursor + sz;
        final float statusSz = sc * 27f;
        float statusH;
        if (statusIcons != null) {
            int shown = 0;
            for (Container<Image> icon : statusIcons) {
                if (icon != null && icon.isVisible()) shown++;
            }
            if (shown > 0) {
                final float iconW = statusSz + 3f;
                final float lineH = statusSz + 2f;
                final int perRow = Math.max(1, (int) (twoColW / iconW));
                // Example: twoColW 194.08 and sc 1.32 give statusSz 35.64, iconW 38.64 and perRow
                // 5. Seven icons then need 2 rows, so statusH is 75.28.
                statusH = (shown + perRow - 1) / perRow * lineH;
                float ix = buttonsAt;
                float iy = statusY + 2f;
                int placed = 0;
                for (Container<Image> icon : statusIcons) {
                    if (icon == null || !icon.isVisible()) continue;
                    if (placed >= perRow) {
                        iy += lineH;
                        ix = buttonsAt;
                        placed = 0;
                    }
                    icon.setTransform(true);
                    icon.setScale(sc);
                    icon.setOrigin(Align.bottomLeft);
                    // Local size 27, scaled by sc, which is why statusSz is 27 × sc.
                    icon.setSize(27f, 27f);
                    icon.setPosition(ix, iy);
                    icon.toFront();
                    ix += iconW;
                    placed++;
                }
            } else {
                statusH = 0f;
            }
        } else {
            statusH = 0f;
        }
        // Swapped: a full twoColW square. Otherwise: whatever height is left above the icons,
        // clamped between one slot and twoColW.
        final float frameSize = swapped ? twoColW : Math.max(sz, Math.min(twoColW, rightTop - (statusY + 2f + statusH)));
        if (rightColumnFrame != null) {
            // Centred in the column and aligned to its top edge.
            final float frameX = rightColumnX + (twoColW - frameSize) / 2f;
            final float frameY = rightTop - frameSize;
            rightColumnFrame.setVisible(true);
            rightColumnFrame.setPosition(frameX, frameY);
            rightColumnFrame.setSize(frameSize, frameSize);
            rightColumnFrame.setTransform(true);
            rightColumnFrame.setScale(1f);
            rightColumnFrame.setOrigin(Align.bottomLeft);
            // Clipping cuts the map image to the square, since fillX can make it taller than the
            // frame.
            rightColumnFrame.setClip(true);
            if (frameMapImage != null) {
                frameMapImage.setScaling(Scaling.fillX);
                frameMapImage.setAlign(Align.center);
            }
            rightColumnFrame.toFront();
            if (frameMarker != null) {
                frameMarker.setVisible(true);
                frameMarker.setSize(8f, 8f);
                // An 8x8 marker placed so its centre is the frame's centre.
                frameMarker.setPosition(frameX + frameSize / 2f - 4f, frameY + frameSize / 2f - 4f);
                frameMarker.toFront();
            }
        }
        if (statusBar != null) {
            statusBar.pack();
            final float bw = statusBar.getWidth();
            // At least 1, and 1.05 × sc otherwise. The bar is centred across the whole stage and
            // sits 4 px under the top.
            final float s = Math.max(1.05f * sc, 1f);
            statusBar.setTransform(true);
            statusBar.setScale(s);
            statusBar.setOrigin(Align.bottomLeft);
            final float sy = rightTop - statusBar.getHeight() * s - 4f;
            statusBar.setPosition((width - bw * s) / 2f, sy);
            if (hpLabel != null) hpLabel.setFontScale(0.8f);
            if (mpLabel != null) mpLabel.setFontScale(0.8f);
            if (moneyLabel != null) moneyLabel.setFontScale(0.8f);
            statusBar.toFront();
        }
        if (targetPlate != null) {
            if (targetPlateBackground != null && targetBar != null && targetNameLabel != null) {
                targetBar.setPosition(30f, 12f);
                // nameTextX, nameTextMaxScale, compactNameMode, nameTextAnchor and nameTextScale
                // are set before layoutNameText so it reads this pass's values.
                nameTextX = nameBase + 8f + 4f + 5f;
                final float plateWidth = targetPlateBackground.getDrawable() != null ? Assets.monsterStatusBackdrop.getWidth() : 165f;
                final float availableRight = centerRight - 4f - 12f;
                // How many times the plate at 0.8 × bigScale fits between the chat panel's left
                // edge and the right strip, never below 1. Example: 851.84 / (165 × 2.376) ≈ 2.17.
                nameTextMaxScale = Math.max(1f, (availableRight - (chatX + 4f)) / (plateWidth * bigScale * 0.8f));
                compactNameMode = true;
                nameTextAnchor = availableRight;
                nameTextScale = bigScale * 0.8f;
                layoutNameText();
            }
            targetPlate.setTransform(true);
            final float scale = bigScale * 0.8f;
            targetPlate.setScale(scale);
            targetPlate.setOrigin(Align.bottomLeft);
            final float tw = targetPlate.getWidth() * scale;
            final float th = targetPlate.getHeight() * scale;
            // Right-aligned 4 px inside the centre area and top-aligned to the stage.
            targetPlate.setPosition(centerRight - 4f - tw, rightTop - th);
            targetPlate.toFront();
            if (notificationTable != null) {
                // padRight keeps the table clear of the right strip, and padTop puts it below the
                // target plate.
                notificationTable.top()
                                 .right()
                                 .padTop(4f + th + 4f)
                                 .padRight(width - centerRight + 4f);
                notificationTable.invalidateHierarchy();
                notificationTable.toFront();
            }
        }
        // Chat panel in the centre area, half the stage high, with an input row 0.85 slot tall on
        // top. Example: width 1280 gives panelW 867.84, and height 720 gives panelH 360.
        if (chatPanel != null && chatPanel.isVisible()) {
            scheduleLayoutUpdate();
            final float stackW = sz + 18f;
            final float panelW = width - logoW * 2f - 8f;
            final float panelH = 0.5f * height;
            final float inputH = 0.85f * sz;
            final float contentH = panelH + 2f;
            final float totalH = contentH + inputH;
            chatPanel.setPosition(chatX, 4f);
            chatPanel.setSize(panelW, totalH);
            if (chatPanelBackground != null) {
                chatPanelBackground.setPosition(0f, 0f);
                chatPanelBackground.setSize(panelW, panelH);
            }
            if (buttonScroll != null) {
                buttonScroll.setTransform(true);
                buttonScroll.setScale(sc);
                buttonScroll.setOrigin(Align.bottomLeft);
                Actor content = buttonScroll.getWidget();
                if (content instanceof Table) {
                    Table table = (Table) content;
                    for (Cell<?> cell : table.getCells()) {
                        cell.size(slot, slot);
                        if (cell.getActor() instanceof ImageButton) {
                            ImageButton button = (ImageButton) cell.getActor();
                            button.getImageCell()
                                  .expand()
                                  .fill();
                            if (button.getImage() != null) {
                                button.getImage()
                                      .setScaling(Scaling.fit);
                            }
                        }
                    }
                    table.invalidate();
                    table.pack();
                }
                // The local width is slot + 18 / sc, so once scaled by sc it equals stackW (sz +
                // 18).
                float localW = slot + 18f / sc;
                float localH = (panelH - 4f) / sc;
                buttonScroll.setBounds(2f, 2f, localW, localH);
                buttonScroll.setVisible(true);
                buttonScroll.toFront();
                buttonScroll.layout();
            }
            // Tabs that are direct children of chatPanel are hidden in this layout. Tabs parented
            // elsewhere are left alone.
            if (globalTab != null && globalTab.getParent() == chatPanel) globalTab.setVisible(false);
            if (sayTab != null && sayTab.getParent() == chatPanel) sayTab.setVisible(false);
            if (whisperTab != null && whisperTab.getParent() == chatPanel) whisperTab.setVisible(false);
            if (guildTab != null && guildTab.getParent() == chatPanel) guildTab.setVisible(false);
            // Input and messages start to the right of the tab column, with 2 px gaps each side.
            final float ctrlX = 2f + stackW + 2f;
            final float ctrlW = panelW - ctrlX - 2f;
            if (chatInput != null) {
                chatInput.setTransform(true);
                chatInput.setScale(1.8f);
                chatInput.setOrigin(Align.bottomLeft);
                // chatInput is scaled by 1.8, so its local size is the target divided by 1.8. The
                // frames inside it use the same local square.
                float inputLocalW = ctrlW / 1.8f;
                float inputLocalH = inputH / 1.8f;
                chatInput.setSize(inputLocalW, inputLocalH);
                chatInput.setPosition(ctrlX, contentH);
                if (chatInputFrame != null) chatInputFrame.setBounds(0, 0, inputLocalW, inputLocalH);
                if (chatInputFocusFrame != null) chatInputFocusFrame.setSize(inputLocalW, inputLocalH);
            }
            if (textBubble != null && textBubble.isVisible()) {
                resetTextBubble();
                textBubble.pack();
                float sendW = Math.max(textBubble.getWidth(), sz * 2f);
                // This first placement is replaced on the scheduled tick by positionTextBubble,
                // which measures from chatInput's actual bounds.
                textBubble.setBounds(ctrlX + ctrlW - sendW, totalH + 2f, sendW, inputH);
                textBubble.toFront();
            }
            float msgH = panelH - 4f;
            if (chatScroll != null) {
                // The message area sits under the input row, 2 px up from the panel's bottom and
                // panelH − 4 tall.
                chatScroll.setBounds(ctrlX, 2f, ctrlW, msgH);
                chatScroll.layout();
                // The style is applied after layout, and the labels are then rewrapped to the new
                // width.
                applyScrollStyle();
                if (chatTable != null) {
                    chatTable.setWidth(ctrlW);
                    chatTable.top()
                             .left();
                }
                wrapLabels(ctrlW);
            }
            chatPanel.toFront();
        }
        // false keeps the reader's scroll position unless they were already at the bottom.
        if (isPanelVisible()) refreshMessages(false);
        layoutMinimap(width, height);
        layoutOverlays(width, height);
        // Restacking order: backdrops to the back, then each toFront below raises its actor over
        // all earlier ones. The minimap and popup come last and end on top.
        if (backdrop != null) backdrop.toBack();
        if (backdropAlt != null) backdropAlt.toBack();
        if (hotbarButtons != null) {
            for (ImageButton button : hotbarButtons) {
                if (button != null) button.toFront();
            }
        }
        if (slotStacks != null) {
            for (Stack stack : slotStacks) {
                if (stack != null) stack.toFront();
            }
        }
        if (toggleButton != null) toggleButton.toFront();
        if (statusBar != null) statusBar.toFront();
        if (rightColumnFrame != null) {
            rightColumnFrame.toFront();
            if (frameMarker != null) frameMarker.toFront();
        }
        if (actionButton != null) actionButton.toFront();
        if (mapToggleButton != null) mapToggleButton.toFront();
        if (chatToggleButton != null) chatToggleButton.toFront();
        if (functionButtons != null) {
            for (ImageButton button : functionButtons) {
                if (button != null) button.toFront();
            }
        }
        if (chatPanel != null && chatPanel.isVisible()) chatPanel.toFront();
        if (chatStack != null && chatStack.isVisible()) chatStack.toFront();
        // With the depot open, a full-stage overlay goes under the depot, and the hotbar and
        // movement controls are raised over it and stay touchable. The action, map and chat
        // buttons stop taking touches.
        if (isDepotVisible() && depotPanel != null) {
            if (touchOverlay != null) {
                touchOverlay.setVisible(true);
                touchOverlay.setBounds(0f, 0f, width, height);
                touchOverlay.toFront();
            }
            depotPanel.toFront();
            if (hotbarButtons != null) {
                for (ImageButton button : hotbarButtons) {
                    if (button != null) {
                        button.toFront();
                        button.setTouchable(Touchable.enabled);
                    }
                }
            }
            if (slotStacks != null) {
                for (Stack stack : slotStacks) {
                    if (stack != null) {
                        stack.toFront();
                        stack.setTouchable(Touchable.childrenOnly);
                    }
                }
            }
            if (toggleButton != null) {
                toggleButton.toFront();
                toggleButton.setTouchable(Touchable.enabled);
            }
            if (actionButton != null) actionButton.setTouchable(Touchable.disabled);
            if (mapToggleButton != null) mapToggleButton.setTouchable(Touchable.disabled);
            if (chatToggleButton != null) chatToggleButton.setTouchable(Touchable.disabled);
        } else {
            if (touchOverlay != null) touchOverlay.setVisible(false);
            if (actionButton != null) actionButton.setTouchable(Touchable.enabled);
            if (mapToggleButton != null) mapToggleButton.setTouchable(Touchable.enabled);
            if (chatToggleButton != null) chatToggleButton.setTouchable(Touchable.enabled);
            if (toggleButton != null) toggleButton.setTouchable(Touchable.enabled);
        }
        if (isMinimapOpen() && minimapGroup != null) minimapGroup.toFront();
        if (popupGroup != null) popupGroup.toFront();
    }
    /**
     * Portrait layout: a bottom control block with the grid at left, the pad and hotbar at right,
     * and the status bar and map frame above them. The chat panel sits on top of that block, and
     * the player frame and target plate hang from the top of the screen.
     */
    private void layoutPortrait(float width, float height) {
        // Scale follows the stage width in portrait.
        if (player != null) player.updateScale(width);
        if (landscapeLabel != null) landscapeLabel.setVisible(false);
        if (backdropAlt != null) backdropAlt.setVisible(false);
        final float slot = player.getSlotSize();
        final float scale = player.scale;
        // Example: slot 48 and scale 1.5 give cell 72 and gridW 220.
        final float cell = slot * scale;
        final float gridW = cell * 3f + 4f;
        float statusH = 0f;
        if (statusBar != null) {
            statusBar.pack();
            final float bw = statusBar.getWidth();
            // The bar is scaled to 90% of gridW and never below 1. Example: packed width 200 gives
            // 0.99, raised to 1, so statusH is the bar's own height.
            final float scaleStatus = Math.max((bw > 0 ? gridW / bw : scale) * 0.9f, 1f);
            statusH = statusBar.getHeight() * scaleStatus;
        }
        final float columnStart = gridW + 2f;
        final float columnEnd = columnStart + gridW;
        final float statusEnd = columnStart + statusH + 2f;
        // The map takes what is left of the column above the status bar, at least one cell.
        // Example: statusH 30 gives columnEnd 442, statusEnd 254 and minimapH 188.
        float minimapH = columnEnd - statusEnd;
        if (minimapH < cell) {
            minimapH = cell;
        }
        // Total height of the bottom block plus 8 px. Example: 450. The backdrop and the chat
        // panel's y both come from it.
        final float controlsH = Math.max(columnEnd, statusEnd + minimapH) + 4f + 4f;
        if (backdrop != null) {
            backdrop.setVisible(true);
            backdrop.setSize(width, controlsH);
            backdrop.setPosition(0, 0);
            backdrop.toBack();
        }
        // column/row of each slot stack in the 3x3 movement grid
        final int[][] offsets = {{1, 2}, {0, 2}, {2, 1}, {0, 0}, {2, 2}, {0, 1}, {2, 0}, {1, 1}};
        // Portrait shows the pad whenever a face asset exists, whatever the toggled state.
        final boolean wantJoy = Assets.getDpadFace() != null;
        final float gridY = gridW + 4f + 2f;
        final float rightEdge = width - 4f;
        final float rightColX = rightEdge - gridW;
        final float secondSlot = cell + 4f + 2f;
        final float innerRight = rightColX - 2f;
        // Right-aligned against the hotbar column but never left of the second slot column.
        // Example at width 720: max(78, 274) = 274.
        final float joyX = Math.max(secondSlot, innerRight - gridW);
        if (wantJoy) showJoystick(joyX, 4f, gridW);
        else hideJoystick();
        // The grid shows next to the pad in portrait.
        setControlsVisible(true);
        for (int i = 0; i < 8 && i < slotStacks.length; i++) {
            final int col = offsets[i][0];
            final int row = offsets[i][1];
            final Stack stack = slotStacks[i];
            if (stack == null) continue;
            stack.setSize(slot, slot);
            stack.setTransform(true);
            stack.setScale(scale);
            stack.setOrigin(Align.bottomLeft);
            stack.setPosition(4f + col * (cell + 2f), gridY + row * (cell + 2f));
            stack.setVisible(true);
            stack.toFront();
            stack.setTouchable(Touchable.childrenOnly);
            for (Actor child : stack.getChildren()) {
                if (child instanceof ImageButton) {
                    final ImageButton button = (ImageButton) child;
                    button.setFillParent(true);
                    if (button.getImage() != null) button.getImage().setScaling(Scaling.fit);
                } else if (child instanceof Image) {
                    final Image image = (Image) child;
                    image.setFillParent(true);
                    image.setScaling(Scaling.none);
                }
            }
        }
        if (slotBackdrop != null) {
            slotBackdrop.setVisible(true);
            slotBackdrop.setSize(slot, slot);
            slotBackdrop.setOrigin(Align.bottomLeft);
            slotBackdrop.setScale(scale);
            slotBackdrop.setPosition(4f + (cell + 2f) * 1f, gridY + (cell + 2f) * 1f);
            slotBackdrop.setScaling(Scaling.none);
            slotBackdrop.setTouchable(Touchable.disabled);
            slotBackdrop.toFront();
        }
        if (toggleButton != null) {
            // The toggle fills the empty bottom-middle cell of the grid.
            placeButton(toggleButton, slot, scale, 4f + (cell + 2f) * 1f, gridY);
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                final int index = row * 3 + col;
                if (index < 9 && hotbarButtons[index] != null) {
                    final float step = cell + 2f;
                    // The hotbar is in the right column at the bottom, with rows flipped so
                    // buttons 0 to 2 are on top.
                    placeButton(hotbarButtons[index], slot, scale, col * step + rightColX, 4f + (2 - row) * step);
                }
            }
        }
        if (mapToggleButton != null) {
            // Left column from the bottom: map toggle at y 4, chat toggle at 4 + cell + 6, action
            // button at 2 × (cell + 2) + 4.
            placeButton(mapToggleButton, slot, scale, 4f, 4f);
        }
        if (chatToggleButton != null) {
            placeButton(chatToggleButton, slot, scale, 4f, secondSlot);
        }
        if (actionButton != null) {
            placeButton(actionButton, slot, scale, 4f, (cell + 2f) * 2f + 4f);
        }
        if (chatStack != null) {
            // The chat stack is a landscape-only element, so portrait hides it and turns off its
            // touch.
            chatStack.setVisible(false);
            chatStack.setTouchable(Touchable.disabled);
        }
        if (statusBar != null) {
            layoutSidePanel(width, height);
            if (hpLabel != null) hpLabel.setFontScale(0.8f);
            if (mpLabel != null) mpLabel.setFontScale(0.8f);
            if (moneyLabel != null) moneyLabel.setFontScale(0.8f);
        }
        // The map frame starts above the grid offset plus the status bar height. Example: 226 + 30
        // + 2 = 258.
        final float infoY = gridY + statusH + 2f;
        if (rightColumnFrame != null) {
            rightColumnFrame.setVisible(true);
            rightColumnFrame.setPosition(rightColX, infoY);
            rightColumnFrame.setSize(gridW, minimapH);
            rightColumnFrame.setTransform(true);
            rightColumnFrame.setScale(1f);
            rightColumnFrame.setOrigin(Align.bottomLeft);
            rightColumnFrame.setClip(true);
            if (frameMapImage != null) {
                frameMapImage.setScaling(Scaling.fillX);
                frameMapImage.setAlign(Align.center);
            }
            rightColumnFrame.toFront();
            if (frameMarker != null) {
                frameMarker.setVisible(true);
                // A 10x10 marker centred on the frame.
                frameMarker.setSize(10f, 10f);
                final float ax = rightColumnFrame.getX() + rightColumnFrame.getWidth() / 2f;
                final float ay = rightColumnFrame.getY() + rightColumnFrame.getHeight() / 2f;
                frameMarker.setPosition(ax - 5f, ay - 5f);
                frameMarker.toFront();
            }
        }
        if (functionButtons != null) {
            // Three buttons must fit in the map's height. Example: minimapH 188 gives (184 / 3) /
            // 48 ≈ 1.278, lower than 1.5, so each is about 61.3 px.
            final float buttonScale = Math.min(scale, (minimapH - 4f) / 3f / slot);
            final float fbSize = slot * buttonScale;
            final float btnX = innerRight - fbSize;
            if (functionButtons.length > 0 && functionButtons[0] != null) {
                // Just left of the map frame, the first at its top and the second at its bottom.
                placeButton(functionButtons[0], slot, buttonScale, btnX, infoY + minimapH - fbSize);
            }
            if (joystickToggleButton != null) {
                // joystickToggleButton is not used in portrait.
                joystickToggleButton.setVisible(false);
                joystickToggleButton.setTouchable(Touchable.disabled);
            }
            if (functionButtons.length > 1 && functionButtons[1] != null) {
                placeButton(functionButtons[1], slot, buttonScale, btnX, infoY);
            }
        }
        if (statusIcons != null) {
            final float iconSz = scale * 27f;
            // Icons form a column that goes down from the map's top, just left of the stage's
            // centre. Example: width 720 and cell 72 give x = 324 − 40.5 − 6 = 277.5.
            final float iconStartX = (width - cell) / 2f;
            boolean hasIcons = false;
            for (Container<Image> icon : statusIcons) {
                if (icon != null && icon.isVisible()) {
                    hasIcons = true;
                    break;
                }
            }
            if (hasIcons) {
                float ix = iconStartX - iconSz - 6f;
                float iy = infoY + minimapH - iconSz;
                for (Container<Image> icon : statusIcons) {
                    if (icon == null || !icon.isVisible()) continue;
                    icon.setTransform(true);
                    icon.setScale(scale);
                    icon.setOrigin(Align.bottomLeft);
                    icon.setSize(27f, 27f);
                    icon.setPosition(ix, iy);
                    icon.toFront();
                    iy -= (iconSz + 3f);
                }
            }
        }
        // Chat panel above the control block: full width minus 8, 3.5 cells tall, with an input
        // row 0.95 cell high. Example: cell 72 gives panelH 252, totalH 322.4 and y 452.
        if (chatPanel != null && chatPanel.isVisible()) {
            scheduleLayoutUpdate();
            final float stackW = cell + 20f;
            final float panelW = width - 8f;
            final float panelH = 3.5f * cell;
            final float inputH = 0.95f * cell;
            final float contentH = panelH + 2f;
            final float totalH = contentH + inputH;
            chatPanel.setPosition(4f, controlsH + 2f);
            chatPanel.setSize(panelW, totalH);
            if (chatPanelBackground != null) {
                chatPanelBackground.setPosition(0f, 0f);
                chatPanelBackground.setSize(panelW, panelH);
            }
            if (buttonScroll != null) {
                buttonScroll.setTransform(true);
                buttonScroll.setScale(scale);
                buttonScroll.setOrigin(Align.bottomLeft);
                Actor content = buttonScroll.getWidget();
                if (content instanceof Table) {
                    Table table = (Table) content;
                    for (Cell<?> tabCell : table.getCells()) {
                        tabCell.size(slot, slot);
                        if (tabCell.getActor() instanceof ImageButton) {
                            ImageButton button = (ImageButton) tabCell.getActor();
                            button.getImageCell()
                                  .expand()
                                  .fill();
                            if (button.getImage() != null) {
                                button.getImage()
                                      .setScaling(Scaling.fit);
                            }
                        }
                    }
                    table.invalidate();
                    table.pack();
                }
                // Scaled by scale, this local width equals stackW (cell + 20).
                float localW = 20f / scale + slot;
                float localH = (panelH - 4f) / scale;
                buttonScroll.setBounds(2f, 2f, localW, localH);
                buttonScroll.setVisible(true);
                buttonScroll.toFront();
                buttonScroll.layout();
            }
            if (globalTab != null && globalTab.getParent() == chatPanel) globalTab.setVisible(false);
            if (sayTab != null && sayTab.getParent() == chatPanel) sayTab.setVisible(false);
            if (whisperTab != null && whisperTab.getParent() == chatPanel) whisperTab.setVisible(false);
            if (guildTab != null && guildTab.getParent() == chatPanel) guildTab.setVisible(false);
            final float ctrlX = 2f + stackW + 2f;
            final float ctrlWTarget = panelW - ctrlX - 2f;
            if (chatInput != null) {
                chatInput.setTransform(true);
                // Portrait input is scaled by 2, so its local size is half the target.
                chatInput.setScale(2f);
                chatInput.setOrigin(Align.bottomLeft);
                float inputLocalW = ctrlWTarget / 2f;
                float inputLocalH = inputH / 2f;
                chatInput.setSize(inputLocalW, inputLocalH);
                chatInput.setPosition(ctrlX, contentH);
                if (chatInputFrame != null) chatInputFrame.setBounds(0, 0, inputLocalW, inputLocalH);
                if (chatInputFocusFrame != null) chatInputFocusFrame.setSize(inputLocalW, inputLocalH);
            }
            if (textBubble != null && textBubble.isVisible()) {
                resetTextBubble();
                textBubble.pack();
                float sendW = Math.max(textBubble.getWidth(), cell * 2.5f);
                textBubble.setBounds(ctrlX + ctrlWTarget - sendW, totalH + 2f, sendW, inputH);
                textBubble.toFront();
            }
            float msgH = panelH - 4f;
            if (chatScroll != null) {
                chatScroll.setBounds(ctrlX, 2f, ctrlWTarget, msgH);
                chatScroll.layout();
                applyScrollStyle();
                if (chatTable != null) {
                    chatTable.setWidth(ctrlWTarget);
                    chatTable.top()
                             .left();
                }
                wrapLabels(ctrlWTarget);
            }
            chatPanel.toFront();
        }
        if (isPanelVisible()) refreshMessages(false);
        // Width over 720, clamped to [1, 2].
        final float statusScale = Math.max(1f, Math.min(width / 720f, 2f));
        // Fallback widths are 165 for the player frame and the player frame's width for the
        // monster frame.
        final float playerFrameW = Assets.playerStatusBackdrop != null
                ? Assets.playerStatusBackdrop.getWidth()
                : 165f;
        final float monsterFrameW = Assets.monsterStatusBackdrop != null
                ? Assets.monsterStatusBackdrop.getWidth()
                : playerFrameW;
        // The largest scale at which the player frame (×1.1) and the target plate (×1.5) fit side
        // by side, capped at twice statusScale. Example: width 720 and both at 165 give 696 / 429
        // ≈ 1.622.
        float fitScale = Math.min(statusScale * 2f, (width - 8f - 16f) / Math.max(1f, playerFrameW * 1.1f + monsterFrameW * 1.5f));
        float textMiniScale = fitScale / 2f * 1.5f;
        final float frameMiniScale = fitScale * 1.1f;
        final float topShift = getTopInset();
        float anchorScaleX;
        float anchorScaleY;
        if (topShift > 0f && hudFrame != null) {
            // With a positive top inset, the frame is limited to half the width minus the inset
            // and 12 px. The frame's two axes and the text shrink by the same ratio. Example:
            // width 720, inset 40, frame 357 wide: avail 308, shrink ≈ 0.863.
            float avail = width / 2f - topShift - 4f - 8f;
            float anchorWidth = hudFrame.getWidth() * frameMiniScale;
            if (avail > 0f && anchorWidth > avail) {
                float shrink = avail / anchorWidth;
                textMiniScale *= shrink;
                anchorScaleX = frameMiniScale * shrink;
                anchorScaleY = fitScale * shrink;
            } else {
                anchorScaleY = fitScale;
                anchorScaleX = frameMiniScale;
            }
        } else {
            anchorScaleY = fitScale;
            anchorScaleX = frameMiniScale;
        }
        if (chatButton != null) {
            final float depotSize = slot * fitScale * 0.55f;
            // The frame's top is pinned 39 px under the stage top, and the chat button sits 4 px
            // under the frame's bottom.
            final float chatBottom = height - 4f - 35f - ((hudFrame != null ? hudFrame.getHeight() : 0f) * anchorScaleY + 4f + depotSize);
            chatButton.setTransform(false);
            chatButton.setScale(1f);
            chatButton.setSize(depotSize, depotSize);
            if (chatButton.getImageCell() != null) chatButton.getImageCell().size(depotSize, depotSize);
            chatButton.setPosition(4f, chatBottom);
            chatButton.toFront();
            if (notificationGroup != null && notificationGroup.isVisible()) {
                notificationGroup.setTransform(true);
                notificationGroup.setScale(scale);
                notificationGroup.setOrigin(Align.bottomLeft);
                final float noteHeight = notificationGroup.getHeight() * scale;
                if (noteHeight > 0) {
                    // Notifications hang just under the chat button, scaled by the portrait scale.
                    notificationGroup.setPosition(4f, chatBottom - 2f - noteHeight);
                    notificationGroup.toFront();
                }
            }
            // Nested in the chatButton check, so the frame and its bars are placed only while
            // chatButton exists.
            if (hudFrame != null) {
                final float ty = chatBottom + 4f + depotSize;
                hudFrame.setOrigin(Align.bottomLeft);
                hudFrame.setScale(anchorScaleX, anchorScaleY);
                hudFrame.setPosition(4f, ty);
                hudFrame.toFront();
                placeActorAxes(frameBarBackground, 4f, ty, 6f, 40f, anchorScaleX, anchorScaleY);
                frameBarBackground.setSize(105f, 14f);
                placeActorAxes(frameTopBar, 4f, ty, 6f, 40f, anchorScaleX, anchorScaleY);
                placeActorAxes(frameMiddleBar, 4f, ty, 6f, 21f, anchorScaleX, anchorScaleY);
                placeActorAxes(frameBottomBar, 4f, ty, 6f, 10f, anchorScaleX, anchorScaleY);
                if (frameTopBarText != null) {
                    frameTopBarText.setAlignment(Align.center);
                    frameTopBarText.setFontScale(textMiniScale);
                    frameTopBarText.setSize(frameBarBackground.getWidth() * frameBarBackground.getScaleX(), frameTopBar.getHeight() * frameTopBar.getScaleY());
                    frameTopBarText.setPosition(frameBarBackground.getX(), frameTopBar.getY());
                    fitLabel(frameTopBarText, frameTopBarText.getWidth(), textMiniScale);
                    frameTopBarText.toFront();
                }
                if (frameMiddleBarText != null) {
                    frameMiddleBarText.setAlignment(Align.center);
                    frameMiddleBarText.setFontScale(textMiniScale);
                    frameMiddleBarText.setSize(frameBarBackground.getWidth() * frameBarBackground.getScaleX(), frameMiddleBar.getHeight() * frameMiddleBar.getScaleY());
                    frameMiddleBarText.setPosition(frameBarBackground.getX(), frameMiddleBar.getY());
                    fitLabel(frameMiddleBarText, frameMiddleBarText.getWidth(), textMiniScale);
                    frameMiddleBarText.toFront();
                }
                if (frameHiddenText != null) {
                    frameHiddenText.setVisible(false);
                }
                if (frameSideText != null) {
                    final float frameW = hudFrame.getWidth() * anchorScaleX;
                    final float sideX = anchorScaleX * 111f;
                    frameSideText.setWidth(Math.max(0f, frameW - sideX));
                    frameSideText.setAlignment(Align.center);
                    frameSideText.setFontScale(textMiniScale);
                    frameSideText.setHeight(frameTopBar.getHeight() * frameTopBar.getScaleY());
                    frameSideText.setPosition(sideX + 4f, frameTopBar.getY());
                    fitLabel(frameSideText, frameSideText.getWidth(), textMiniScale);
                    frameSideText.toFront();
                }
            }
        }
        if (targetPlate != null) {
            // Only the target plate uses this reduced fitScale, since the frame was already placed. The
            // shrink never goes below 55%.
            final float reserved = getReservedRightWidth(width);
            if (reserved > 0f) {
                float avail = rightEdge - 12f - reserved;
                if (avail > 0f && monsterFrameW * fitScale > avail) {
                    fitScale = Math.max(fitScale * 0.55f, avail / monsterFrameW);
                }
            }
            if (targetPlateBackground != null && targetBar != null && targetNameLabel != null) {
                targetBar.setPosition(30f, 12f);
                nameTextX = nameBase + 8f + 4f + 5f;
                final float availableW = rightEdge - 12f;
                // The scale limit is the room right of the player frame, or the reserved width if
                // that is larger, divided by the plate's scaled width, never below 1.
                nameTextMaxScale = Math.max(1f, (availableW - Math.max(4f + playerFrameW * frameMiniScale + 16f, getReservedRightWidth(width))) / (monsterFrameW * fitScale));
                compactNameMode = true;
                nameTextAnchor = availableW;
                nameTextScale = fitScale;
                layoutNameText();
            }
            targetPlate.setTransform(true);
            targetPlate.setScale(fitScale);
            targetPlate.setOrigin(Align.bottomLeft);
            final float tw = targetPlate.getWidth() * fitScale;
            final float th = targetPlate.getHeight() * fitScale;
            // Right-aligned 12 px in from the edge and top-aligned under the same 39-px margin as
            // the player frame.
            targetPlate.setPosition(rightEdge - 12f - tw, height - 4f - 35f - th);
            targetPlate.toFront();
            if (notificationTable != null) {
                // padTop puts the table just under the plate, 39 + th + 4 down from the top.
                notificationTable.top()
                                 .right()
                                 .padTop(39f + th + 4f)
                                 .padRight(16f);
                notificationTable.invalidateHierarchy();
                notificationTable.toFront();
            }
        }
        layoutMinimap(width, height);
        layoutOverlays(width, height);
        if (backdrop != null) backdrop.toBack();
        // The hotbar, grid and toggle are raised only when touch controls are enabled.
        if (touchControlsEnabled) {
            for (ImageButton button : hotbarButtons) {
                if (button != null) button.toFront();
            }
            for (Stack stack : slotStacks) {
                if (stack != null) stack.toFront();
            }
            if (toggleButton != null) toggleButton.toFront();
        }
        if (statusBar != null) statusBar.toFront();
        if (rightColumnFrame != null) {
            rightColumnFrame.toFront();
            if (frameMarker != null) frameMarker.toFront();
        }
        if (actionButton != null) actionButton.toFront();
        if (mapToggleButton != null) mapToggleButton.toFront();
        if (chatToggleButton != null) chatToggleButton.toFront();
        for (ImageButton button : functionButtons) {
            if (button != null) button.toFront();
        }
        if (chatPanel != null && chatPanel.isVisible()) chatPanel.toFront();
        if (chatStack != null && chatStack.isVisible()) chatStack.toFront();
        // Portrait with the depot open: the hotbar stays touchable over the depot, but the grid
        // stacks stop taking touches and the pad group is raised in their place.
        if (isDepotVisible() && depotPanel != null) {
            if (touchOverlay != null) {
                touchOverlay.setVisible(true);
                touchOverlay.setBounds(0f, 0f, width, height);
                touchOverlay.toFront();
            }
            depotPanel.toFront();
            if (touchControlsEnabled) {
                for (ImageButton button : hotbarButtons) {
                    if (button != null) {
                        button.toFront();
                        button.setTouchable(Touchable.enabled);
                    }
                }
                for (Stack stack : slotStacks) {
                    if (stack != null) stack.setTouchable(Touchable.disabled);
                }
                if (toggleButton != null) {
                    toggleButton.toFront();
                    toggleButton.setTouchable(Touchable.enabled);
                }
                if (joystickGroup != null && !landscape) {
                    joystickGroup.setVisible(true);
                    joystickGroup.toFront();
                    joystickGroup.setTouchable(Touchable.childrenOnly);
                }
            }
            if (actionButton != null) actionButton.setTouchable(Touchable.disabled);
            if (mapToggleButton != null) mapToggleButton.setTouchable(Touchable.disabled);
            if (chatToggleButton != null) chatToggleButton.setTouchable(Touchable.disabled);
        } else {
            if (touchOverlay != null) touchOverlay.setVisible(false);
            if (actionButton != null) actionButton.setTouchable(Touchable.enabled);
            if (mapToggleButton != null) mapToggleButton.setTouchable(Touchable.enabled);
            if (chatToggleButton != null) chatToggleButton.setTouchable(Touchable.enabled);
            if (toggleButton != null) toggleButton.setTouchable(Touchable.enabled);
            if (slotStacks != null) {
                for (Stack stack : slotStacks) {
                    if (stack != null) stack.setTouchable(Touchable.childrenOnly);
                }
            }
        }
        if (isMinimapOpen() && minimapGroup != null) minimapGroup.toFront();
        if (popupGroup != null) popupGroup.toFront();
    }
    @Override
    protected void refreshOverlay() {
        // Overlay changes trigger the same full relayout as any other change.
        layoutAtStageSize();
    }
    @Override
    protected void relayout() {
        layoutAtStageSize();
    }
    /**
     * Left empty: this class places statusBar inside its own layout passes.
     */
    @Override
    protected void layoutStatusPanel() {
    }
    @Override
    public void setProgressBar(int fill, float scale) {
        super.setProgressBar(fill, scale);
        // A non-positive scale hides the target plate and stops any running actions on it.
        if (scale <= 0f && targetPlate != null) {
            targetPlate.clearActions();
            targetPlate.setVisible(false);
        }
    }
    @Override
    public void onResize(int width, int height) {
        layoutHud(width, height);
    }
    @Override
    public void setGoldText(long text) {
        super.setGoldText(text);
        // A new gold amount can change the status bar's packed width, so the layout reruns to
        // rescale and recentre it.
        layoutAtStageSize();
    }
    @Override
    public void removeNotification(String text) {
        // Removing a notification can change the notification group's height, which moves the
        // blocks placed below it.
        super.removeNotification(text);
        layoutAtStageSize();
    }
    @Override
    public void setSilverText(long text) {
        super.setSilverText(text);
        layoutAtStageSize();
    }
    /**
     * Formats and stores the line. It keeps only the last 25 by dropping index 0, so a 26th line
     * removes the oldest. It redraws only if LOCAL is the channel on screen.
     */
    @Override
    public void addLocalMessage(String text) {
        final String msg = formatChat(text);
        localMessages.add(msg);
        if (localMessages.size() > 25) localMessages.remove(0);
        if (chatMode == ChatChannel.LOCAL && isPanelVisible()) refreshMessages(false);
    }
    @Override
    protected void layoutHud(float width, float height) {
        // A square stage counts as portrait.
        boolean isLandscape = width > height;
        this.landscape = isLandscape;
        if (isLandscape) layoutLandscape(width, height);
        else layoutPortrait(width, height);
    }
    @Override
    public void setGoldTextAlt(long text) {
        // Delegates, so it also triggers the relayout in setGoldText.
        setGoldText(text);
    }
    @Override
    public void addWhisperMessage(String text) {
        final String msg = formatChat(text);
        whisperMessages.add(msg);
        if (whisperMessages.size() > 25) whisperMessages.remove(0);
        // Same 25-line cap as the local list, redrawn only while PRIVATE is the channel on screen.
        if (chatMode == ChatChannel.PRIVATE && isPanelVisible()) refreshMessages(false);
    }
    @Override
    public void setSilverTextAlt(long text) {
        // Delegates, so it also triggers the relayout in setSilverText.
        setSilverText(text);
    }
    @Override
    public void addGuildMessage(String text) {
        final String msg = formatChat(text);
        guildMessages.add(msg);
        // Same 25-line cap, redrawn only while GUILD is the channel on screen.
        if (guildMessages.size() > 25) guildMessages.remove(0);
        if (chatMode == ChatChannel.GUILD && isPanelVisible()) refreshMessages(false);
    }
    /**
     * Rebuilds every label for the current channel from scratch. appendOnly forces a jump to the
     * newest line, while false jumps only if the view was already at or near the bottom.
     */
    void refreshMessages(boolean appendOnly) {
        if (chatTable == null || chatScroll == null) return;
        chatScroll.setTouchable(Touchable.enabled);
        chatScroll.setFlickScroll(true);
        chatScroll.setScrollingDisabled(true, false);
        chatScroll.setFadeScrollBars(false);
        // The same 32-px reserve as wrapLabels, so both give equal label widths. It clamps at 0
        // for a scroll pane narrower than that.
        final float wrapWidth = Math.max(0f, chatScroll.getWidth() - 16f - 10f - 6f);
        // Read before clear(), because rebuilding the table changes the maximum scroll. With
        // nothing to scroll yet the percent reads 0, but the view shows the last line.
        final boolean wasAtBottom = chatScroll.getMaxY() <= 0f || chatScroll.getScrollPercentY() >= 0.97f;
        chatTable.clear();
        chatTable.setTouchable(Touchable.disabled);
        chatTable.top().left()
                 .pad(4f);
        chatTable.defaults()
                 .expandX()
                 .fillX()
                 .left();
        for (String line : getCurrentMessages()) {
            // A null entry shows as an empty row instead of failing in label creation.
            final String safeLine = line == null ? "" : line;
            Label label = UiHelper.createLabel(safeLine, Color.WHITE, true, 8);
            // This flag sits on the font's shared data, so it applies to every label drawn with
            // that font, not just these rows.
            label.getStyle().font.getData().markupEnabled = true;
            label.setText(safeLine);
            label.setFontScale(1.35f);
            label.setWrap(true);
            label.setAlignment(Align.left);
            label.setTouchable(Touchable.disabled);
            label.setWidth(wrapWidth);
            // The cell's width is fixed as well, since the table lays out from the cell rather
            // than the label's own width.
            chatTable.add(label).width(wrapWidth).expandX().fillX().left()
                     .row();
        }
        chatTable.invalidateHierarchy();
        // pack and layout must come before reading getMaxY, or the jump would use the height of
        // the old content.
        chatTable.pack();
        chatScroll.layout();
        if (appendOnly || wasAtBottom) {
            chatScroll.setScrollY(chatScroll.getMaxY());
            // updateVisualScroll snaps to the new position instead of animating towards it.
            chatScroll.updateVisualScroll();
        }
    }
    @Override
    public void addGlobalMessage(String text) {
        final String msg = formatChat(text);
        globalMessages.add(msg);
        if (globalMessages.size() > 25) globalMessages.remove(0);
        // Same 25-line cap, redrawn only while GLOBAL is the channel on screen.
        if (chatMode == ChatChannel.GLOBAL && isPanelVisible()) refreshMessages(false);
    }
    @Override
    public void openWhisper(String name) {
        super.openWhisper(name);
        scheduleLayoutUpdate();
        // Jumps to the newest line of the channel that super.openWhisper leaves selected.
        refreshMessages(true);
    }
    @Override
    public void showChat() {
        super.showChat();
        // Rebuilds the messages and jumps to the newest line, then makes sure the bubble-tracking
        // action exists.
        refreshMessages(true);
        scheduleLayoutUpdate();
    }
    @Override
    public void openChat() {
        super.openChat();
        // Keeps the scroll position unless it was at the bottom.
        refreshMessages(false);
        scheduleLayoutUpdate();
    }
    @Override
    public void closeChat() {
        super.closeChat();
        // Rebuilds even if the panel is now hidden, since refreshMessages checks only chatTable
        // and chatScroll.
        refreshMessages(false);
    }
}
