/*
 * Builds transient notification boxes and shows them on a dedicated top layer of a scene2d stage.
 * show sizes each box from the viewport and platform, fills it with an optional icon and coloured
 * lines, places it near the top edge, and runs a fade-in, hold and fade-out sequence that ends by
 * removing it. Static state links the calls: overlay is the layer, reused until the stage changes,
 * and currentToast is the box on screen, which the next show removes at once. raiseOverlay lets
 * other UI push the layer back above itself.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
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

/**
 * Server toast (packets 182 and 201): a box near the top of the stage with an optional item icon
 * and up to three lines, shown for a few seconds on its own overlay layer above the game, menus
 * and popups. A new toast replaces the one on screen.
 */
public class ToastPopup {

    /**
     * The toast on screen, or null. show removes it before building a new one, and the final run
     * action clears it only if it still matches.
     */
    private static Actor currentToast = null;

    /**
     * Shared by every call; ensureOverlay rebuilds it whenever the target stage differs.
     */
    private static Group overlay; // persistent top overlay layer

    /**
     * The overlay is recreated when the stage changes, and the old one is taken off its previous
     * stage.
     */
    private static void ensureOverlay(Stage stage) {
        if (overlay == null || overlay.getStage() != stage) {
            if (overlay != null) overlay.remove();
            overlay = new PopupOverlay();
            overlay.setName("ToastPopupOverlay");
            overlay.setTransform(false);
            // Toasts never take input from the actors below them.
            overlay.setTouchable(Touchable.disabled);
            stage.addActor(overlay);
        }
        // Raised on every call, even when reused, because other actors may have been added above
        // it since the last toast.
        overlay.toFront();
    }

    /**
     * Raises the overlay only while it is on a stage and holds a toast; menus call this after
     * adding themselves so a toast stays visible above them.
     */
    public static void raiseOverlay() {
        if (overlay != null && overlay.getStage() != null) {
            if (overlay.hasChildren()) overlay.toFront();
        }
    }

    /**
     * Shows a toast without a sound.
     */
    public static void show(Stage stage, int itemId, int mode, String header, String details, String footer, Settings config) {
        show(stage, itemId, mode, header, details, footer, config, false);
    }

    /**
     * Shows a toast. itemId is the item whose icon leads the box, or -1 when the packet carried
     * none; mode is the packet's selector byte, and mode 3 carries no item. Empty lines are left
     * out. With sound set, the popup sound plays.
     */
    public static void show(Stage stage, int itemId, int mode, String header, String details, String footer, Settings config, boolean sound) {
        // The old box goes without its fade-out; once off the stage, its remaining actions no
        // longer run.
        if (currentToast != null) {
            currentToast.remove();
            currentToast = null;
        }
        ensureOverlay(stage);

        final boolean isTouch = Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS;
        // Same touch scale as UpperPopupMessage: min(screen w, h) / 8 / 64, clamped to 1..3.5.
        float scale = 1f;
        if (isTouch) {
            // For a 720x1280 screen: 720 / 8 = 90, and 90 / 64 ≈ 1.41.
            float target = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) / 8f;
            scale = MathUtils.clamp(target / 64f, 1f, 3.5f);
        }
        float W = stage.getViewport().getWorldWidth();
        float H = stage.getViewport().getWorldHeight();
        // Wrap width in unscaled units, so that after setScale the box spans at most 90% (touch)
        // or 40% of the world width. With W = 1080 and scale 2.11: 0.9 * 1080 / 2.11 ≈ 461.
        float maxWidth = (isTouch ? 0.90f : 0.40f) * W / scale;

        final Table box = new Table();
        box.setBackground(new NinePatchDrawable(Assets.smallBoxBackdrop));
        box.pad(6f);

        TextureRegion icon = null;
        // No icon is shown when mode is 3, when itemId is -1 or 0, or when the item loader is
        // unset or has no animation for the id. The animation's first frame serves as a still
        // image.
        if (mode != 3 && itemId > 0 && Assets.itemLoaderRef != null) {
            SpriteAnimation anim = Assets.itemLoaderRef.getItem(itemId);
            if (anim != null) icon = anim.getFrameAt(0f);
        }
        if (icon != null) {
            Image image = new Image(new TextureRegionDrawable(icon));
            image.setScaling(Scaling.fit);
            // The icon's edge follows the configured tile size, and falls back to 32 when no
            // settings are passed.
            float size = config != null ? config.getTileSize() : 32f;
            box.add(image).size(size).padRight(6f).center();
        }

        Table lines = new Table();
        lines.defaults().left();
        // The header is gold-yellow, the details white and the footer light gray. Each is skipped
        // when null or empty, so a toast with no text still shows its icon box.
        addLine(lines, header, new Color(1f, 0.85f, 0.2f, 1f), maxWidth);
        addLine(lines, details, Color.WHITE, maxWidth);
        addLine(lines, footer, Color.LIGHT_GRAY, maxWidth);
        box.add(lines).left();
        // Packing fixes the box's unscaled size, which the placement below depends on.
        box.pack();

        float x, y;
        if (isTouch) {
            // The overlay has transform off, so the box scales itself.
            box.setTransform(true);
            box.setScale(scale);
            x = (W - box.getWidth() * scale) / 2f;
            // The top edge sits at 95% of the world height. With H = 1920, box height 40 and scale
            // 2, y = 1824 - 80 = 1744.
            y = H * 0.95f - box.getHeight() * scale;
        } else {
            x = (W - box.getWidth()) / 2f;
            y = H * 0.95f - box.getHeight();
        }
        box.setPosition(x, y);
        // Starts invisible so the fade-in begins from zero alpha.
        box.getColor().a = 0f;
        overlay.addActor(box);
        overlay.toFront();
        currentToast = box;

        if (sound) AudioManager.playSound(1);

        // Total lifetime is 0.35 + 4 + 0.35 = 4.7 seconds, after which the box removes itself.
        box.addAction(Actions.sequence(
                Actions.fadeIn(0.35f),
                Actions.delay(4.0f),
                Actions.fadeOut(0.35f),
                Actions.run(() -> {
                    box.remove();
                    // Cleared only if it still points at this toast, so a newer one is kept.
                    if (currentToast == box) currentToast = null;
                })
        ));
    }

    /**
     * Adds one row in the font Assets picks for this text, with a fresh style so the colour is not
     * shared. Null or empty text adds nothing.
     */
    private static void addLine(Table lines, String text, Color color, float maxWidth) {
        if (text == null || text.isEmpty()) return;
        Label label = new Label(text, new Label.LabelStyle(Assets.getFontFor(text), color));
        label.setAlignment(Align.left);
        // Long lines wrap at the box's maximum width; short ones keep their own width.
        if (label.getPrefWidth() > maxWidth) {
            label.setWrap(true);
            lines.add(label).width(maxWidth).row();
        } else {
            lines.add(label).row();
        }
    }
}
