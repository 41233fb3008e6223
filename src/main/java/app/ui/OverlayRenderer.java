/*
 * Draws one character sprite at the camera position, plus an optional floating message, a back
 * piece, an icon and queued light effects. Each draw call first runs update, which advances the
 * clip clock, expires the message and ends any one-shot clip started by startAnimation. It then
 * renders either a single creature body or up to three outfit layers, whose pieces are pooled,
 * ranked by getLayerOrder and tinted per layer. The idle clip comes from setMode or lockState, and
 * lockState also fixes the playback speed from durationMs. drawMessage reads the anchor stored by
 * the latest draw, so it belongs after draw.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OverlayRenderer {

    /**
     * Recycled DrawEntry objects shared by every instance; releaseEntries fills it and
     * acquireEntry takes from its end, so steady-state frames allocate no new entries.
     */
    private static final List<DrawEntry> pool = new ArrayList<>(128);

    // Sort by rank in the layer order, then by layer slot
    private static final Comparator<DrawEntry> drawOrder = (a, b) -> {
        // Pieces are drawn in sorted order, so a lower rank ends up underneath; Collections.sort
        // is stable, so entries with equal rank and slot keep the order they were added in.
        if (a.rank != b.rank) return Integer.compare(a.rank, b.rank);
        return Integer.compare(a.order, b.order);
    };

    /**
     * Raw back-piece id; draw turns it into a loader index with UiHelper.toBucket, where -1 means
     * nothing is drawn.
     */
    public int backId;
    /**
     * bodyId decides between the creature path and the outfit path; layer ids of 0 are skipped,
     * and fallbackId is only read by getDurationFor.
     */
    public int bodyId, thirdLayerId,
            secondLayerId, firstLayerId, fallbackId;

    // Colors for different layers
    public int colorTwo = 0x884C03, colorOne = 0xFFB496,
            colorThree = 0x373A45, colorFour = 0x167DD6, colorFive = 0;

    /**
     * Supplies the tile size that scales the draw offset, the icon position and the message box.
     */
    public final Settings config;
    /**
     * Idle clip, one of 1 to 5 after setMode or lockState; update returns frame to it when a
     * one-shot clip ends.
     */
    private int mode;
    /**
     * Clip actually drawn: the idle clip, a locked clip 6 to 9, or a one-shot clip 1 or 10 to 13.
     */
    private int frame;
    /**
     * True while a startAnimation clip runs; setMode and startAnimation are ignored until update
     * clears it.
     */
    private boolean pending;
    /**
     * Set by lockState and cleared only by reset; while set, setMode and startAnimation do
     * nothing.
     */
    private boolean locked;

    /**
     * Clip clock in seconds, advanced by dt times speed and reset to 0 whenever the clip changes.
     */
    private float animTime;
    /**
     * Last draw position, returned by getScreenX and getScreenY; 0 until the first draw.
     */
    private float screenX;
    private float screenY;
    /**
     * Copy of the draw position that drawText centres the message on.
     */
    private float anchorX;
    private float anchorY;
    /**
     * Length and progress of the running one-shot clip; elapsed grows with raw dt, not with speed.
     */
    private float duration;
    private float elapsed;
    /**
     * Multiplies the tile size to shift the sprite left of the camera; with scale 2 and 32 px
     * tiles that is 64 px.
     */
    private float scale = 2f;
    /**
     * Vertical shift in tiles, subtracted from the camera y in draw.
     */
    private float offsetY = 0f;
    private boolean enabled = true;

    private String prefix = null;
    /**
     * Floating text with its optional prefix and colour style; update drops it after 8 seconds.
     */
    private String message = null;
    private int style = 0;
    private float messageTimer = 0f;
    /**
     * Clip index chosen by the last lockState, or -1 when no clip is locked; updateSpeed times
     * this clip.
     */
    private int lastState = -1;

    /**
     * Target length of the locked clip in milliseconds; updateSpeed turns it into the speed
     * factor.
     */
    private int durationMs = 500;
    private float speed = 1f;

    /**
     * The icon is cached by setIconVisible; drawIcon looks it up again each time the cache is
     * empty.
     */
    private boolean showIcon = false;
    private IconAnimation icon = null;

    /**
     * Entries drawn in the last outfit frame; they stay here until the next draw hands them back
     * to the pool.
     */
    private final List<DrawEntry> entries = new ArrayList<>(16);

    /**
     * Starts idle on clip 3, unlocked and with no one-shot clip running.
     */
    public OverlayRenderer(Settings config) {
        this.config = config;
        this.mode = 3;
        this.frame = 3;
        this.pending = false;
        this.locked = false;
        this.animTime = 0f;
    }

    /**
     * pieceId is looked up in order for the entry's rank, tintLayer picks its tint and slot breaks
     * ties between the three outfit layers.
     */
    private static DrawEntry acquireEntry(TextureRegion r, Vector2 o, int pieceId, int tintLayer, int slot, int[] order) {
        // Takes from the end of the pool so removal is constant time, and only allocates when the
        // pool is empty.
        DrawEntry e = pool.isEmpty() ? new DrawEntry() : pool.remove(pool.size() - 1);
        e.init(r, o, pieceId, tintLayer, slot, order);
        return e;
    }

    /**
     * Adds a light effect for the given light id to UnitSprite.pendingEffects, placed at x, y plus
     * the light's own offset at time dt; an unknown id adds nothing. Callers pass the clip time,
     * not a frame delta.
     */
    private void queueEffect(int id, Color tint, float x, float y, float dt) {
        AnimatedRegion a = Assets.lightLoaderRef.getLightSource(id);
        if (a != null) {
            Placement p = new Placement();
            p.anchor = a;
            p.tint = tint;
            var pos = a.offsetAt(dt);
            p.offsetX = x + pos.x;
            p.offsetY = y + pos.y;
            UnitSprite.pendingEffects.add(p);
        }
    }

    /**
     * Draws the icon right-aligned inside the tile at sx, shifted only by its vertical offset,
     * then queues its light if it has one.
     */
    private void drawIcon(SpriteBatch batch, float sx, float sy, float dt) {
        if (!showIcon) return;
        IconAnimation ia = icon;
        // Fallback for when setIconVisible has not cached an icon; a null result skips the icon
        // this frame.
        if (ia == null) ia = Assets.iconLoaderRef.getIcon(0x251);
        if (ia == null) return;
        TextureRegion r = ia.getFrame(dt);
        if (r == null) return;
        Vector2 off = ia.getOffset(dt);
        // The icon's right edge meets the tile's right edge: with 32 px tiles and a 12 px wide
        // icon, x = sx + 20.
        float x = sx + config.getTileSize() - r.getRegionWidth();
        float y = sy + off.y;
        // Drawing at y plus height with a negative height covers the same rows but mirrors the
        // image vertically, the same convention every sprite here uses.
        batch.draw(r, MathUtils.round(x), MathUtils.round(y + r.getRegionHeight()),
                r.getRegionWidth(), -r.getRegionHeight());
        if (ia.getLightSize() > 0) {
            queueEffect(ia.getLightSize(), ia.getLightColor(), sx, sy, dt);
        }
    }

    /**
     * Draws msg centred in a five-tile-wide box around the anchor from the last draw, with a
     * one-pixel black outline, and the prefix as "prefix:" one line height past it.
     */
    private void drawText(SpriteBatch batch, Settings o, String msg) {
        if (msg == null || msg.isEmpty()) return;
        String pix = prefix == null ? "" : prefix;
        String tag = pix.isEmpty() ? "" : (pix + ":");
        // The font is chosen from the full string that will be shown, prefix included.
        BitmapFont f = Assets.getFontFor(tag.isEmpty() ? msg : (tag + " " + msg));
        Color col;
        // Style 1 is white, 2 cyan, 3 a pale blue, and any other value yellow.
        switch (style) {
            case 1:
                col = Color.WHITE;
                break;
            case 2:
                col = Color.CYAN;
                break;
            case 3:
                col = Color.valueOf("bee2ff");
                break;
            default:
                col = Color.YELLOW;
                break;
        }
        float tileSize = o.getTileSize();
        float maxW = tileSize * 5f;
        float prevLH = f.getData().lineHeight;
        f.getData().setLineHeight(prevLH * 1.0f);
        // The layout is only used for the wrapped height of msg, which sets how far msgY lies from
        // baseY.
        GlyphLayout gl = new GlyphLayout();
        gl.setText(f, msg, col, maxW, Align.center, true);
        f.getData().setLineHeight(prevLH);
        // baseY is anchorY minus 0.2 tiles, e.g. anchorY - 6.4 with 32 px tiles; the tag line sits
        // one font line height beyond the message.
        float baseY = anchorY + tileSize - tileSize * 1.2f;
        float msgY = baseY + gl.height;
        float tagY = msgY + f.getLineHeight();
        float centerX = anchorX + tileSize / 2f;
        // Left edge of the wrap box, rounded to a whole pixel; with 32 px tiles the box spans
        // anchorX - 64 to anchorX + 96.
        float textX = Math.round(centerX - maxW / 2f);
        float textY = Math.round(baseY);
        // Flushes the sprites batched so far so they are drawn before the blend state and
        // projection change.
        batch.flush();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // The old matrix is copied so it can be put back after the text.
        Matrix4 oldProj = batch.getProjectionMatrix().cpy();
        Matrix4 proj = oldProj.cpy();
        // Translate, flip y, translate back mirrors the y axis around textY, so the font's y
        // direction is inverted only for this text.
        proj.translate(textX, textY, 0);
        proj.scale(1, -1, 1);
        proj.translate(-textX, -textY, 0);
        batch.setProjectionMatrix(proj);
        // draw outline (black)
        f.setColor(Color.BLACK);
        // Four black copies one pixel left, right, down and up form the outline before the
        // coloured text is drawn over them.
        f.draw(batch, msg, textX - 1, msgY, maxW, Align.center, true);
        f.draw(batch, msg, textX + 1, msgY, maxW, Align.center, true);
        f.draw(batch, msg, textX, msgY - 1, maxW, Align.center, true);
        f.draw(batch, msg, textX, msgY + 1, maxW, Align.center, true);

        // draw main text colored
        f.setColor(col);
        f.draw(batch, msg, textX, msgY, maxW, Align.center, true);
        // draw prefix tag (colored)
        if (!tag.isEmpty()) {
            f.setColor(Color.BLACK);
            // outline tag without wrapping
            f.draw(batch, tag, textX - 1, tagY, maxW, Align.center, false);
            f.draw(batch, tag, textX + 1, tagY, maxW, Align.center, false);
            f.draw(batch, tag, textX, tagY - 1, maxW, Align.center, false);
            f.draw(batch, tag, textX, tagY + 1, maxW, Align.center, false);

            f.setColor(col);
            f.draw(batch, tag, textX, tagY, maxW, Align.center, false);
        }
        // Restores the projection and blend state and resets the font colour, since the font
        // object comes from Assets and later draws with it would otherwise keep this tint.
        batch.setProjectionMatrix(oldProj);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        f.setColor(Color.WHITE);
    }

    /**
     * Hands all entries back to the shared pool and empties list; the next acquireEntry calls
     * reuse those objects.
     */
    private static void releaseEntries(List<DrawEntry> list) {
        pool.addAll(list);
        list.clear();
    }

    /**
     * Called at the start of every draw; the message timer and the one-shot clock advance only
     * here, so nothing expires while draw is not called.
     */
    private void update(float dt) {
        animTime = animTime + dt * speed;
        if (message != null) {
            messageTimer = messageTimer + dt;
            if (messageTimer >= 8.0f) {
                message = null;
                messageTimer = 0f;
            }
        }
        if (pending) {
            elapsed = elapsed + dt;
            // When a one-shot clip ends, a locked renderer returns to the locked clip for its
            // mode, matching lockState's choice (mode 5 gives clip 9); otherwise it returns to the
            // idle clip.
            if (elapsed >= duration) {
                pending = false;
                if (locked) {
                    switch (mode) {
                        case 2:
                            frame = 6;
                            break;
                        case 3:
                            frame = 7;
                            break;
                        case 4:
                            frame = 8;
                            break;
                        case 5:
                            frame = 9;
                            break;
                        default:
                            frame = mode;
                            break;
                    }
                } else {
                    frame = mode;
                }
                // The clip clock restarts so the returned clip plays from its first frame.
                animTime = 0f;
            }
        }
    }

    /**
     * Maps a lock state 0 to 3 to its locked clip 6, 9, 7 or 8; any other state falls back to clip
     * 7.
     */
    private int mapIndex(int state) {
        switch (state) {
            case 0:
                return 6;
            case 1:
                return 9;
            case 2:
                return 7;
            case 3:
                return 8;
            default:
                return 7;
        }
    }

    /**
     * Returns the total length of clip idx, taken from the creature set when bodyId is a creature
     * look, otherwise from the first of the first, second and third outfit layers that has the
     * clip; 0.4 when nothing is found.
     */
    private float getFrameDelay(int idx) {
        if (UiHelper.isCreatureLook(bodyId)) {
            AnimationSet b = Assets.mobLoaderRef.getSet(bodyId);
            if (b != null && b.frames.containsKey(idx)) {
                return b.frames.get(idx).getDuration();
            }
            return 0.4f;
        } else {
            int[] ids = new int[]{firstLayerId, secondLayerId, thirdLayerId};
            for (int id : ids) {
                if (id == 0) continue;
                OutfitAnimationSet a = Assets.outfitLoaderRef.getOutfit(id);
                if (a != null && a.frames.containsKey(idx)) {
                    return a.frames.get(idx).getTotalDuration();
                }
            }
            return 0.4f;
        }
    }

    /**
     * Sets speed so the clip lasts durationMs: a clip of 0.8 s with durationMs 500 gives 0.8 / 0.5
     * = 1.6. Non-positive lengths give speed 1, and the result is clamped to 0.25 to 5.
     */
    private void updateSpeed() {
        float desiredTotal = durationMs / 1000.0f;
        // With no locked clip the idle mode is mapped through mapIndex(mode - 2), e.g. mode 2
        // gives clip 6.
        float currentTotal = getFrameDelay(lastState == -1 ? mapIndex(mode - 2) : lastState);
        if (desiredTotal <= 0f || currentTotal <= 0f) {
            speed = 1f;
            return;
        }
        speed = currentTotal / desiredTotal;
        speed = MathUtils.clamp(speed, 0.25f, 5f);
    }

    /**
     * Length for a one-shot clip: any value other than the 0.4 default counts as found, so a clip
     * that really lasts 0.4 s also falls through to the fallback outfit.
     */
    private float getDurationFor(int frameIndex) {
        // Prefer duration from detected sprite type
        float d = getFrameDelay(frameIndex);
        if (d != 0.4f) return d;
        // Otherwise try the fallback outfit
        if (fallbackId != 0) {
            OutfitAnimationSet fb = Assets.outfitLoaderRef.getOutfit(fallbackId);
            if (fb != null && fb.frames.containsKey(frameIndex)) {
                return fb.frames.get(frameIndex).getTotalDuration();
            }
        }
        return 0.4f;
    }

    /**
     * Unlocks and returns to the idle clip at normal speed; a running one-shot clip stays pending
     * and still ends in update.
     */
    public void reset() {
        locked = false;
        frame = mode;
        lastState = -1;
        animTime = 0f;
        speed = 1f;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Maps an external mode 0, 1, 2, 3 to idle clips 2, 5, 3, 4 and any other value to 1, then
     * restarts the clock; ignored while a one-shot clip runs or the state is locked.
     */
    public void setMode(int mode) {
        if (pending || locked) return;
        switch (mode) {
            case 0:
                this.mode = 2;
                break;
            case 1:
                this.mode = 5;
                break;
            case 2:
                this.mode = 3;
                break;
            case 3:
                this.mode = 4;
                break;
            default:
                this.mode = 1;
                break;
        }
        if (!pending) {
            frame = this.mode;
            animTime = 0f;
        }
    }

    /**
     * Colours are packed 0xRRGGBB; draw uses colorOne to colorFour as tints for piece layers 1 to
     * 4.
     */
    public void setAppearance(int backId, int bodyId, int thirdLayerId, int secondLayerId,
                              int firstLayerId, int fallbackId, int colorTwo, int colorOne,
                              int colorThree, int colorFour, int colorFive) {
        this.backId = backId;
        this.bodyId = bodyId;
        this.thirdLayerId = thirdLayerId;
        this.secondLayerId = secondLayerId;
        this.firstLayerId = firstLayerId;
        this.fallbackId = fallbackId;
        this.colorTwo = colorTwo;
        this.colorOne = colorOne;
        this.colorThree = colorThree;
        this.colorFour = colorFour;
        this.colorFive = colorFive;
    }

    /**
     * Uses the anchor stored by the latest draw, so it is meant to be called after draw in the
     * same frame.
     */
    public void drawMessage(SpriteBatch batch, Settings config) {
        if (message != null) {
            drawText(batch, config, message);
        }
    }

    /**
     * update runs first so a clip that ended this frame is already replaced before drawing.
     */
    public void draw(SpriteBatch batch, OrthographicCamera cam, float dt) {
        update(dt);
        // Clips 10 to 13 read elapsed while they run, so they play in real time instead of on the
        // speed-scaled clock; with speed 2, after 0.3 s elapsed is 0.3 while animTime is 0.6.
        boolean chargeClip = ((frame == 10) || (frame == 13) || (frame == 11) || (frame == 12));
        float sourceTime = (chargeClip && pending) ? elapsed : animTime;
        float worldX = cam.position.x;
        float worldY = cam.position.y;
        float ts = scale * config.getTileSize();

        float drawOffsetY = offsetY * config.getTileSize();

        // The sprite origin sits scale tiles left of the camera x and offsetY tiles less in y; the
        // result is also kept as the message anchor.
        float screenX = worldX - ts;
        float screenY = worldY - drawOffsetY;
        this.screenX = screenX;
        this.screenY = screenY;
        this.anchorX = screenX;
        this.anchorY = screenY;
        // Creature looks draw a single body region; a missing set or region returns at once, so no
        // back piece or icon is drawn either.
        if (UiHelper.isCreatureLook(bodyId)) {
            AnimationSet b = Assets.mobLoaderRef.getSet(bodyId);
            if (b == null) return;
            TextureRegion r = b.getRegion(frame, sourceTime);
            Vector2 o = b.getPosition(frame, sourceTime);
            if (r == null) return;
            float dx = screenX + o.x;
            float dy = screenY + o.y;
            float drawX = MathUtils.round(dx);
            // Rounded to whole pixels; the y adds the region height because the negative height
            // mirrors the region back over those rows.
            float drawY = MathUtils.round(dy + r.getRegionHeight());

            batch.draw(r, drawX, drawY, r.getRegionWidth(), -r.getRegionHeight());
            // queue light effect
            FrameAnimation reg = b.frames.get(frame);
            if (reg != null && reg.getLayer() > 0) {
                queueEffect(reg.getLayer(), reg.getTint(), screenX, screenY, sourceTime);
            }
            // toBucket returns -1 when there is no back piece; the back piece is drawn after the
            // body so it covers it.
            int backIndex = UiHelper.toBucket(backId);
            if (backIndex != -1) {
                Outfit ba = Assets.subOutfitLoaderRef.getOutfit(backIndex);
                if (ba != null) {
                    TextureRegion br = ba.pickRegion(sourceTime);
                    Vector2 bo = ba.pickOffset(sourceTime);
                    if (br != null) {
                        float bx = bo.x + screenX;
                        float by = bo.y + screenY;
                        float drawBX = MathUtils.round(bx);
                        float drawBY = MathUtils.round(by + br.getRegionHeight());
                        batch.draw(br, drawBX, drawBY, br.getRegionWidth(), -br.getRegionHeight());
                        if (ba.getLightStrength() > 0)
                            queueEffect(ba.getLightStrength(), ba.getLightColor(), screenX, screenY, sourceTime);
                    }
                }
            }
            // draw icon if requested and push effect
            drawIcon(batch, screenX, screenY, sourceTime);
        } else {
            // Ranks for this clip; pieces from the previous frame go back to the pool before new
            // ones are taken.
            int[] order = getLayerOrder(frame);
            releaseEntries(entries);
            // Each of the three layers adds one entry per non-null piece of its current frame,
            // with slot 0, 1 or 2 breaking rank ties; the region, offset, id and index arrays are
            // read at the same index.
            if (firstLayerId != 0) {
                OutfitAnimationSet as1 = Assets.outfitLoaderRef.getOutfit(firstLayerId);
                if (as1 != null && as1.hasFrame(frame)) {
                    OutfitFrameAnimation fa = as1.frames.get(frame);
                    TextureRegion[] rs = fa.getRegions(sourceTime);
                    Vector2[] os = fa.getOffsets(sourceTime);
                    int[] ids = fa.getIds(sourceTime);
                    int[] ks = fa.getIndices(sourceTime);
                    for (int i = 0; i < rs.length; i++)
                        if (rs[i] != null) entries.add(acquireEntry(rs[i], os[i], ids[i], ks[i], 0, order));
                }
            }
            if (secondLayerId != 0) {
                OutfitAnimationSet as2 = Assets.outfitLoaderRef.getOutfit(secondLayerId);
                if (as2 != null && as2.hasFrame(frame)) {
                    OutfitFrameAnimation fa = as2.frames.get(frame);
                    TextureRegion[] rs = fa.getRegions(sourceTime);
                    Vector2[] os = fa.getOffsets(sourceTime);
                    int[] ids = fa.getIds(sourceTime);
                    int[] ks = fa.getIndices(sourceTime);
                    for (int i = 0; i < rs.length; i++)
                        if (rs[i] != null) entries.add(acquireEntry(rs[i], os[i], ids[i], ks[i], 1, order));
                }
            }
            if (thirdLayerId != 0) {
                OutfitAnimationSet as3 = Assets.outfitLoaderRef.getOutfit(thirdLayerId);
                if (as3 != null && as3.hasFrame(frame)) {
                    OutfitFrameAnimation fa = as3.frames.get(frame);
                    TextureRegion[] rs = fa.getRegions(sourceTime);
                    Vector2[] os = fa.getOffsets(sourceTime);
                    int[] ids = fa.getIds(sourceTime);
                    int[] ks = fa.getIndices(sourceTime);
                    for (int i = 0; i < rs.length; i++)
                        if (rs[i] != null) entries.add(acquireEntry(rs[i], os[i], ids[i], ks[i], 2, order));
                }
            }
            // After sorting, pieces are drawn lowest rank first, so later ones land on top.
            Collections.sort(entries, drawOrder);
            for (DrawEntry e : entries) {
                // Tint layer 1 to 4 selects colorOne to colorFour, unpacked from 0xRRGGBB, so
                // colorOne 0xFFB496 gives 1.0, 0.706, 0.588; any other layer draws untinted.
                switch (e.layer) {
                    case 1:
                        batch.setColor(((colorOne >> 16) & 0xFF) / 255f, ((colorOne >> 8) & 0xFF) / 255f, (colorOne & 0xFF) / 255f, 1f);
                        break;
                    case 2:
                        batch.setColor(((colorTwo >> 16) & 0xFF) / 255f, ((colorTwo >> 8) & 0xFF) / 255f, (colorTwo & 0xFF) / 255f, 1f);
                        break;
                    case 3:
                        batch.setColor(((colorThree >> 16) & 0xFF) / 255f, ((colorThree >> 8) & 0xFF) / 255f, (colorThree & 0xFF) / 255f, 1f);
                        break;
                    case 4:
                        batch.setColor(((colorFour >> 16) & 0xFF) / 255f, ((colorFour >> 8) & 0xFF) / 255f, (colorFour & 0xFF) / 255f, 1f);
                        break;
                    default:
                        batch.setColor(Color.WHITE);
                        break;
                }
                float dx = screenX + e.offset.x;
                float dy = screenY + e.offset.y;
                float drawX = MathUtils.round(dx);
                float drawY = MathUtils.round(dy + e.region.getRegionHeight());
                batch.draw(e.region, drawX, drawY, e.region.getRegionWidth(), -e.region.getRegionHeight());
            }
            // Resets the tint so the back piece, the icon and later batch draws are not coloured.
            batch.setColor(Color.WHITE);
            // Same back piece and light as in the creature path, drawn after every outfit piece.
            int backIndex = UiHelper.toBucket(backId);
            if (backIndex != -1) {
                Outfit ba = Assets.subOutfitLoaderRef.getOutfit(backIndex);
                if (ba != null) {
                    TextureRegion br = ba.pickRegion(sourceTime);
                    Vector2 bo = ba.pickOffset(sourceTime);
                    if (br != null) {
                        float bx = bo.x + screenX;
                        float by = bo.y + screenY;
                        float drawBX = MathUtils.round(bx);
                        float drawBY = MathUtils.round(by + br.getRegionHeight());
                        batch.draw(br, drawBX, drawBY, br.getRegionWidth(), -br.getRegionHeight());
                        if (ba.getLightStrength() > 0)
                            queueEffect(ba.getLightStrength(), ba.getLightColor(), screenX, screenY, sourceTime);
                    }
                }
            }
            // draw icon if requested and push effect
            drawIcon(batch, screenX, screenY, sourceTime);
        }
    }

    /**
     * Replaces any current message and restarts its 8-second timer; a null text clears it.
     */
    public void setMessage(String prefix, String text, int style) {
        this.prefix = prefix;
        this.message = text;
        this.style = style;
        this.messageTimer = 0f;
    }

    /**
     * Caches the icon on first show; hiding it keeps the cache.
     */
    public void setIconVisible(boolean visible) {
        this.showIcon = visible;
        if (visible && icon == null) {
            icon = Assets.iconLoaderRef.getIcon(0x251);
        }
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    /**
     * Locks state 0, 1, 3 or any other value to idle mode 2, 5, 4 or 3 and clip 6, 9, 8 or 7.
     * Repeating the same state keeps the clock running, and speed is recomputed from durationMs
     * each time.
     */
    public void lockState(int state) {
        locked = true;
        switch (state) {
            case 0:
                mode = 2;
                break;
            case 1:
                mode = 5;
                break;
            case 3:
                mode = 4;
                break;
            default:
                mode = 3;
                break;
        }
        int idx = mapIndex(state);
        boolean same = (lastState == idx);
        lastState = idx;
        frame = idx;
        if (!same) animTime = 0f;
        updateSpeed();
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Runs lockState for states 0 to 3 and then reset, and afterwards restores every field those
     * calls change, so what remains are the loader lookups getFrameDelay made for clips 6, 9, 7
     * and 8.
     */
    public void cycleModes() {
        int mo = mode, fr = frame, ls = lastState;
        boolean lk = locked;
        float at = animTime;
        float sp = speed;
        for (int i = 0; i < 4; i++) lockState(i);
        reset();
        mode = mo;
        frame = fr;
        lastState = ls;
        locked = lk;
        animTime = at;
        speed = sp;
    }

    /**
     * While unlocked only the value is stored; the next lockState applies it.
     */
    public void setDurationMs(int ms) {
        durationMs = ms;
        if (locked) updateSpeed();
    }

    public int getDurationMs() {
        return durationMs;
    }

    /**
     * Start an animation for the given mode
     */
    public void startAnimation(int mode) {
        // Modes 10 to 13 play those clips and any other value plays clip 1; update ends the clip
        // after getDurationFor seconds of real time.
        if (pending || locked) return;
        int actualFrame = 1;
        switch (mode) {
            case 10:
                actualFrame = 10;
                break;
            case 11:
                actualFrame = 11;
                break;
            case 12:
                actualFrame = 12;
                break;
            case 13:
                actualFrame = 13;
                break;
            default:
                actualFrame = 1;
                break;
        }
        frame = actualFrame;
        pending = true;
        elapsed = 0f;
        animTime = 0f;
        duration = getDurationFor(frame);
    }

    // Current draw position
    public float getScreenX() {
        return screenX;
    }

    /**
     * Ranks piece ids for a clip: an id's position in the array is its draw rank, and an id not
     * listed ranks 9, after all others. In clips 5, 9 and 13 id 4 comes first, in clips 2, 4, 6, 8
     * and 12 id 5 comes first, and elsewhere both go last. Each call returns a new array.
     */
    public int[] getLayerOrder(int clip) {
        if (clip == 5 || clip == 9 || clip == 13)
            return new int[]{4, 3, 0, 6, 8, 9, 2, 5};
        else if (clip == 4 || clip == 8 || clip == 12 || clip == 2 || clip == 6)
            return new int[]{5, 3, 0, 6, 8, 9, 2, 4};
        else
            return new int[]{3, 0, 6, 8, 9, 2, 4, 5};
    }

    public float getScreenY() {
        return screenY;
    }
}
