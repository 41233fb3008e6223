/*
 * Keeps one map unit's screen state and draws it each frame. render advances all timers by the
 * passed delta, then draws either stacked outfit layers (primary, overlay, base, depth-sorted and
 * tinted per column) or a single creature animation, followed by aura, status icon and queued
 * light requests. Walking, charging and idle poses are all animState values: moveTo and
 * startCharge set them, and update returns to restState when the timed action ends. Text and bars
 * are separate passes, drawText and drawOverlay, which render does not call; the bar pass briefly
 * ends the SpriteBatch to use a ShapeRenderer. Draw queues, pools, text matrices and the glyph
 * layout are static, so every instance shares them and their calls must not interleave.
 */
package app.ui;


import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Draws a map unit: layered outfit or character animation, aura, status icon, name label, speech text and status bars.
 */
public class UnitSprite {

    /**
     * Created lazily on the first bar draw and shared by every instance.
     */
    private static ShapeRenderer shapeRenderer;

    /**
     * Raw aura code from the constructor; only its value at construction chooses auraEffect, and
     * later changes go through setAuraEffect.
     */
    private final int aura;

    /**
     * setBar and setDualBar keep these two exclusive; if neither is set and no third bar is
     * active, drawBars draws nothing.
     */
    private boolean hpBarSingle = false;
    private boolean hpBarDual = false;
    /**
     * barFillA is the green fill used by all three bar modes, including the lower bar of
     * setThirdBar; barFillB is only the blue bar of dual mode. Both stay in 0..1.
     */
    private float barFillA = 1f;
    private float barFillB = 1f;
    /**
     * No shown method clears this once setThirdBar sets it, and drawBars checks it before the
     * other two modes.
     */
    private boolean thirdBarActive = false;
    private float thirdBarFill = 0f;
    /**
     * Bar type code from setThirdBar; -1 means none, and computeThirdBarAnchor buckets it into a
     * type from 8 to 11.
     */
    private int thirdBarIndex = -1;
    /**
     * Each outfit render returns this list's entries to spritePool and refills it with its own
     * layers, so its contents belong only to the render in progress.
     */
    private static final List<FrameSlot> drawQueue = new ArrayList<FrameSlot>(16);
    /**
     * Scratch matrix for the y-mirrored text projection; projectionMatrix keeps the batch's own
     * matrix so it can be restored afterwards.
     */
    private static final Matrix4 textMatrix = new Matrix4();
    private static final Matrix4 projectionMatrix = new Matrix4();

    /**
     * drawX and drawY start at the tile position times tileSize. Aura values 0 and 1 leave
     * auraEffect null.
     */
    public UnitSprite(int ownerId, int unitKind, String name, int kind, int restCode, CellPosition position,
                      float tileSize, int aura, int baseSet, int overlaySet, int primarySet, int secondarySet,
                      int colorDefault, int colorPrimary, int colorTertiary, int colorQuaternary, int extraId, int count, int spriteCode) {
        this.ownerId = ownerId;
        this.unitKind = unitKind;
        this.name = name;
        this.kind = kind;
        this.aura = aura;
        this.baseSetId = baseSet;
        this.overlaySetId = overlaySet;
        this.primarySetId = primarySet;
        this.secondarySetId = secondarySet;
        // Tint slot 1 takes colorPrimary and slot 2 takes colorDefault, so the parameter order
        // differs from the slot order; setSpriteSets maps them the same way.
        this.colorFirst = colorPrimary;
        this.colorSecond = colorDefault;
        this.colorThird = colorTertiary;
        this.colorFourth = colorQuaternary;
        this.extraId = extraId;
        this.count = count;

        this.spriteId = spriteCode;
        this.position = position;
        // restCode uses moveTo's direction codes; for example 1 gives rest state 5, and any value
        // outside 0..3 gives 1.
        this.restState = toRestState(restCode);
        this.animState = this.restState;
        this.animTime = 0f;
        // Example: cell (3, 4) with tileSize 32 starts drawing at (96, 128).
        this.drawX = position.getX() * tileSize;
        this.drawY = position.getY() * tileSize;
        this.moving = false;
        if (this.aura != 0 && this.aura != 1) {
            setAuraEffect(this.aura);
        }
    }

    /**
     * Advances each timed effect by dt seconds. animScale stretches the clip clock so a walk clip
     * ends with its move. Speech text expires after 8 seconds. A finished charge or move returns
     * to restState with animTime reset to 0.
     */
    private void update(float dt) {
        animTime += dt * animScale;
        if (overlayText != null) {
            overlayTimer += dt;
            if (overlayTimer >= 8f) {
                overlayText = null;
                overlayTimer = 0f;
            }
        }
        if (chargeActive) {
            chargeElapsed += dt;
            if (chargeElapsed >= chargeDuration) {
                chargeActive = false;
                animState = restState;
                animTime = 0f;
            }
        }
        if (moving) {
            // Clamping makes k reach exactly 1 on the last step. Example: duration 0.3 s and
            // elapsed 0.15 s give k 0.5, halfway between start and target. With moveTime 0, k is
            // NaN for one step, but the snap below replaces drawX and drawY.
            moveElapsed = Math.min(moveElapsed + dt, moveDuration);
            float k = moveElapsed / moveDuration;
            drawX = MathUtils.lerp(startX, targetX, k);
            drawY = MathUtils.lerp(startY, targetY, k);
            if (moveElapsed >= moveDuration) {
                drawX = targetX;
                drawY = targetY;
                // The logical cell changes only when the move completes, so getPosition reports
                // the start cell for the whole animation; z is kept.
                position = new CellPosition(position.getX() + moveDx, position.getY() + moveDy, position.getZ());
                moving = false;
                animState = restState;
                animTime = 0f;
            }
        }
    }

    public int getZOrder() {
        return zOrder;
    }

    /**
     * Switches to single bar mode, which drawBars colours by kind. Values outside 0..1 are
     * clamped, so 1.4 becomes 1.
     */
    public void setBar(float ratio) {
        this.barFillA = MathUtils.clamp(ratio, 0f, 1f);
        this.hpBarSingle = true;
        this.hpBarDual = false;
    }

    /**
     * ratioTop goes to barFillA, drawn green one bar-step from barY; ratioBottom goes to barFillB,
     * drawn blue at barY.
     */
    public void setDualBar(float ratioTop, float ratioBottom) {
        this.barFillA = MathUtils.clamp(ratioTop, 0f, 1f);
        this.barFillB = MathUtils.clamp(ratioBottom, 0f, 1f);
        this.hpBarDual = true;
        this.hpBarSingle = false;
    }

    /**
     * ratioSp fills the green bar at barDownY and ratioTp the yellow bar at barUpY; only
     * computeThirdBarAnchor reads spType.
     */
    public void setThirdBar(float ratioSp, float ratioTp, int spType) {
        this.barFillA = MathUtils.clamp(ratioSp, 0f, 1f);
        this.thirdBarFill = MathUtils.clamp(ratioTp, 0f, 1f);
        this.thirdBarIndex = spType;
        this.thirdBarActive = true;
        this.hpBarDual = false;
        this.hpBarSingle = false;
    }

    /**
     * During a move, animScale is recomputed from the state and full duration stored by the last
     * moveTo.
     */
    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
        if (moving && stateIndex != -1) {
            updateAnimScale(stateIndex, moveDuration);
        }
    }

    /**
     * Starts a one-tile step. Directions 0..3 give deltas (0,-1), (1,0), (0,1), (-1,0) and walk
     * states 6, 9, 7, 8; any other value stands still in its rest state for moveTime. Example:
     * direction 1, tileSize 32 and drawX 64 give a target of 96.
     */
    public void moveTo(int direction, float tileSize, float moveTime) {
        // A move cancels an active charge without restoring restState, because the walk state set
        // below replaces it.
        if (chargeActive) {
            chargeActive = false;
            chargeElapsed = 0f;
        }
        // A move still in progress finishes at once. The new step then starts from a whole cell,
        // and the old delta is added to position before moveDx and moveDy are overwritten.
        if (moving) {
            drawX = targetX;
            drawY = targetY;
            position = new CellPosition(
                    position.getX() + moveDx,
                    position.getY() + moveDy,
                    position.getZ()
            );
            moving = false;
        }
        restState = toRestState(direction);
        int resolvedState;
        switch (direction) {
            case 0:
                moveDx = 0;
                moveDy = -1;
                resolvedState = 6;
                break;
            case 1:
                moveDx = 1;
                moveDy = 0;
                resolvedState = 9;
                break;
            case 2:
                moveDx = 0;
                moveDy = 1;
                resolvedState = 7;
                break;
            case 3:
                moveDx = -1;
                moveDy = 0;
                resolvedState = 8;
                break;
            default:
                moveDx = 0;
                moveDy = 0;
                resolvedState = restState;
                break;
        }
        // Repeating the same walk state keeps animTime running, so consecutive steps continue the
        // clip instead of restarting it.
        if (animState != resolvedState) animTime = 0f;
        animState = resolvedState;
        stateIndex = resolvedState;
        moveDuration = moveTime;
        // Example: a 0.6 s walk clip over a 0.3 s move gives animScale 2, so the clip plays once
        // within the move time.
        updateAnimScale(resolvedState, moveTime);
        // The start is the current draw position, which after the snap above is the previous
        // target.
        startX = drawX;
        startY = drawY;
        targetX = startX + (moveDx * tileSize);
        targetY = startY + (moveDy * tileSize);
        moveElapsed = 0f;
        moving = true;
    }

    /**
     * Replaces the look without touching position or animation, and animScale is not recomputed.
     * The colour parameters map to tint slots as in the constructor.
     */
    public void setSpriteSets(int unitKind, int baseSet, int overlaySet, int primarySet, int secondarySet,
                              int colorDefault, int colorPrimary, int colorTertiary, int colorQuaternary, int extraId) {
        this.unitKind = unitKind;
        this.baseSetId = baseSet;
        this.overlaySetId = overlaySet;
        this.primarySetId = primarySet;
        this.secondarySetId = secondarySet;
        this.colorFirst = colorPrimary;
        this.colorSecond = colorDefault;
        this.colorThird = colorTertiary;
        this.colorFourth = colorQuaternary;
        this.extraId = extraId;
    }

    /**
     * Jumps to a cell. Any move is dropped without adding its delta, and the pose returns to
     * restState; chargeActive is left as it is.
     */
    public void setPosition(CellPosition pos, float tileSize) {
        this.position = pos;
        this.drawX = pos.getX() * tileSize;
        this.drawY = pos.getY() * tileSize;
        moving = false;
        animState = restState;
        animTime = 0f;
    }

    /**
     * stateTime is used as the time since the last frame and passed to update, so the caller must
     * pass a per-frame delta. Nothing is drawn or advanced while the unit is invisible.
     */
    public void render(SpriteBatch batch, OrthographicCamera camera, Settings config, float stateTime) {
        if (!visible) return;
        update(stateTime);
        if (!UiHelper.isCreatureLook(unitKind)) {
            // The layer order for the current state is computed once and passed to every FrameSlot
            // of this frame.
            int[] order = getFrameOrder(animState);
            // Last frame's slots go back to the pool before reuse; the queue is static, so this
            // also discards whatever another unit queued.
            recycleSprites(drawQueue);
            // Layers are queued primary (index 0), overlay (1), then base (2). A set id of 0 skips
            // the layer, and a missing set or state frame skips it silently.
            if (primarySetId != 0) {
                OutfitAnimationSet anim = Assets.outfitLoaderRef.getOutfit(primarySetId);
                if (anim != null && anim.hasFrame(animState)) {
                    OutfitFrameAnimation frame = anim.frames.get(animState);
                    if (frame != null) {
                        TextureRegion[] regions = frame.getRegions(animTime);
                        Vector2[] offsets = frame.getOffsets(animTime);
                        int[] ids = frame.getIds(animTime);
                        int[] indices = frame.getIndices(animTime);
                        // The four arrays are read in step, so a frame must return them with
                        // matching lengths; a null region skips only that part.
                        for (int i = 0; i < regions.length; i++) {
                            TextureRegion region = regions[i];
                            if (region != null)
                                drawQueue.add(obtainSprite(region, offsets[i], ids[i], indices[i], 0, order));
                        }
                    }
                }
            }
            if (overlaySetId != 0) {
                OutfitAnimationSet ext = Assets.outfitLoaderRef.getOutfit(overlaySetId);
                if (ext != null && ext.hasFrame(animState)) {
                    OutfitFrameAnimation anim = ext.frames.get(animState);
                    if (anim != null) {
                        TextureRegion[] regions = anim.getRegions(animTime);
                        Vector2[] offsets = anim.getOffsets(animTime);
                        int[] ids = anim.getIds(animTime);
                        int[] indices = anim.getIndices(animTime);
                        for (int i = 0; i < regions.length; i++) {
                            TextureRegion region = regions[i];
                            if (region != null)
                                drawQueue.add(obtainSprite(region, offsets[i], ids[i], indices[i], 1, order));
                        }
                    }
                }
            }
            if (baseSetId != 0) {
                OutfitAnimationSet base = Assets.outfitLoaderRef.getOutfit(baseSetId);
                if (base != null && base.hasFrame(animState)) {
                    OutfitFrameAnimation anim = base.frames.get(animState);
                    if (anim != null) {
                        TextureRegion[] regions = anim.getRegions(animTime);
                        Vector2[] offsets = anim.getOffsets(animTime);
                        int[] ids = anim.getIds(animTime);
                        int[] indices = anim.getIndices(animTime);
                        for (int i = 0; i < regions.length; i++) {
                            TextureRegion region = regions[i];
                            if (region != null)
                                drawQueue.add(obtainSprite(region, offsets[i], ids[i], indices[i], 2, order));
                        }
                    }
                }
            }
            // The depth sort runs after all three layers are queued; depthOrder defines the key.
            Collections.sort(drawQueue, depthOrder);

            for (int i = 0; i < drawQueue.size(); i++) {
                FrameSlot sprite = drawQueue.get(i);
                // column selects tint slot 1–4. Colours are 0xRRGGBB, the top byte is ignored and
                // alpha is always 1. Example: 0xFF8000 gives (1.0, 0.502, 0.0).
                switch (sprite.column) {
                    case 1: {
                        int c = colorFirst;
                        batch.setColor(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, 1f);
                        break;
                    }
                    case 2: {
                        int c = colorSecond;
                        batch.setColor(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, 1f);
                        break;
                    }
                    case 3: {
                        int c = colorThird;
                        batch.setColor(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, 1f);
                        break;
                    }
                    case 4: {
                        int c = colorFourth;
                        batch.setColor(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, 1f);
                        break;
                    }
                    default:
                        batch.setColor(Color.WHITE);
                        break;
                }
                // Layer offsets are relative to the unit's draw position.
                float drawPx = drawX + sprite.position.x;
                float drawPy = drawY + sprite.position.y;
                // Drawing at y plus height with a negative height flips the region vertically
                // inside the same box; every sprite in this class is drawn this way.
                batch.draw(sprite.frame, drawPx, drawPy + sprite.frame.getRegionHeight(), sprite.frame.getRegionWidth(), -sprite.frame.getRegionHeight());
            }
        } else {
            // Creature look: one region from the mob set. A missing set or frame returns at once,
            // which also skips the aura, status icon and light requests for that frame.
            AnimationSet charset = getSpriteData();
            if (charset == null) return;
            TextureRegion frame = charset.getRegion(animState, animTime);
            Vector2 offset = charset.getPosition(animState, animTime);
            if (frame == null) return;
            batch.draw(frame, drawX + offset.x, drawY + offset.y + frame.getRegionHeight(), frame.getRegionWidth(), -frame.getRegionHeight());
        }
        // Reset so the aura and icon are not drawn with the last layer's tint.
        batch.setColor(Color.WHITE);
        if (auraEffect != null) {
            TextureRegion aur = auraEffect.pickRegion(animTime);
            Vector2 auraOff = auraEffect.pickOffset(animTime);
            if (aur != null && auraOff != null) {
                batch.draw(aur, drawX + auraOff.x, drawY + auraOff.y + aur.getRegionHeight(), aur.getRegionWidth(), -aur.getRegionHeight());
            }
        }
        // The icon and the light requests below come after the body, so they use this frame's
        // position.
        drawStatusIcon(batch, config);
        if (UiHelper.isCreatureLook(unitKind)) {
            AnimationSet charset = getSpriteData();
            if (charset != null) {
                FrameAnimation frame = charset.frames.get(animState);
                // A positive layer value on the creature frame is used as the light source index
                // for addEffect.
                if (frame != null && frame.getLayer() > 0) {
                    addEffect(frame.getLayer(), frame.getTint(), 0f, 0f);
                }
            }
        }
        // The aura's light strength also serves as the light index.
        if (auraEffect != null && auraEffect.getLightStrength() > 0) {
            addEffect(auraEffect.getLightStrength(), auraEffect.getLightColor(), 0f, 0f);
        }

    }

    /**
     * While speech text is set it replaces the name label entirely; kind 2 units get no text.
     */
    public void drawText(SpriteBatch batch, Settings config) {
        if (!visible || kind == 2) return;
        if (overlayText != null) {
            drawOverlayText(batch, config, overlayText);
            return;
        }
        drawLabel(batch, config);
    }

    /**
     * Draws only bars, and kind 2 units never show them. The batch must be between begin and end,
     * because drawBars ends and restarts it.
     */
    public void drawOverlay(SpriteBatch batch, OrthographicCamera camera, Settings config) {
        if (!visible || kind == 2) return;
        drawBars(batch, camera, config);
    }

    /**
     * Uses the icon from setIconEnabled, or icon 593 when none was loaded. The icon's x offset is
     * ignored: the frame is right-aligned to the tile edge, so tile 32 and a 10 px frame give
     * drawX + 22. Coordinates are rounded to whole pixels.
     */
    private void drawStatusIcon(SpriteBatch batch, Settings config) {
        if (!iconEnabled) return;
        IconAnimation icon = iconEffect != null ? iconEffect : Assets.iconLoaderRef.getIcon(593);
        if (icon == null) return;
        TextureRegion frame = icon.getFrame(animTime);
        if (frame == null) return;
        Vector2 iconOffset = icon.getOffset(animTime);

        float tile = config.getTileSize();
        float iconX = drawX + tile - frame.getRegionWidth();
        float iconY = drawY + iconOffset.y;
        batch.draw(frame, MathUtils.round(iconX), MathUtils.round(iconY + frame.getRegionHeight()), frame.getRegionWidth(), -frame.getRegionHeight());
        // The icon's light goes into the same pending light queue as the aura's.
        if (icon.getLightSize() > 0) {
            addEffect(icon.getLightSize(), icon.getLightColor(), 0f, 0f);
        }
    }

    /**
     * All geometry scales with tile size and is rounded. Example for tile 32: width round(22.4) =
     * 22, height round(2.24) = 2, x = baseX + 5, first bar y = baseY - 3, with a 1 px black border
     * around each bar.
     */
    private void drawBars(SpriteBatch batch, OrthographicCamera camera, Settings config) {
        float baseX = MathUtils.round(drawX);
        float baseY = MathUtils.round(drawY);
        float tile;
        float barWidth;
        float barHeight;
        float barX;
        float barY;
        // Third-bar mode wins over the single and dual modes whenever thirdBarActive is set.
        if (thirdBarActive) {
            if (shapeRenderer == null) shapeRenderer = new ShapeRenderer();
            tile = config.getTileSize();
            barWidth = MathUtils.round(tile * 0.70f);
            barHeight = MathUtils.round(tile * 0.07f);
            barX = MathUtils.round(baseX + (tile - barWidth) * 0.5f);
            float barStepY = barHeight + 1f;
            float barUpY = MathUtils.round(baseY - barHeight - 1f);
            // Example for tile 32: barUpY = baseY - 3 and barDownY = baseY - 6, leaving a one
            // pixel gap between the bars.
            float barDownY = MathUtils.round(barUpY - barStepY);


            // Ending the batch flushes its queued sprites before the shapes are drawn over them,
            // and keeps the two renderers from running at once; the batch is reopened for the
            // caller afterwards.
            batch.end();
            // The shape renderer uses the camera's combined matrix, not the batch's current
            // matrix.
            shapeRenderer.setProjectionMatrix(camera.combined);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

            // Each bar is three rects: a black border, a grey background, then a fill scaled by
            // its ratio.
            shapeRenderer.setColor(Color.BLACK);
            shapeRenderer.rect(barX - 1f, barDownY - 1f, barWidth + 2f, barHeight + 2f);
            shapeRenderer.setColor(0.5f, 0.5f, 0.5f, 1f);
            shapeRenderer.rect(barX, barDownY, barWidth, barHeight);
            shapeRenderer.setColor(Color.GREEN);
            shapeRenderer.rect(barX, barDownY, barWidth * barFillA, barHeight);

            shapeRenderer.setColor(Color.BLACK);
            shapeRenderer.rect(barX - 1f, barUpY - 1f, barWidth + 2f, barHeight + 2f);
            shapeRenderer.setColor(0.5f, 0.5f, 0.5f, 1f);
            shapeRenderer.rect(barX, barUpY, barWidth, barHeight);
            shapeRenderer.setColor(Color.YELLOW);
            shapeRenderer.rect(barX, barUpY, barWidth * thirdBarFill, barHeight);


            shapeRenderer.end();
            batch.begin();
        } else {
            // With no bar mode set, return before touching the batch.
            if (!hpBarSingle && !hpBarDual) return;
            if (shapeRenderer == null) shapeRenderer = new ShapeRenderer();

            tile = config.getTileSize();
            barWidth = MathUtils.round(tile * 0.70f);
            barHeight = MathUtils.round(tile * 0.07f);
            barX = MathUtils.round(baseX + (tile - barWidth) * 0.5f);
            barY = MathUtils.round(baseY - barHeight - 1f);


            batch.end();
            shapeRenderer.setProjectionMatrix(camera.combined);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

            if (hpBarDual) {
                shapeRenderer.setColor(Color.BLACK);
                shapeRenderer.rect(barX - 1f, barY - 1f, barWidth + 2f, barHeight + 2f);
                shapeRenderer.setColor(0.5f, 0.5f, 0.5f, 1f);
                shapeRenderer.rect(barX, barY, barWidth, barHeight);
                shapeRenderer.setColor(Color.BLUE);
                shapeRenderer.rect(barX, barY, barWidth * barFillB, barHeight);

                float barStep = barHeight + 1f;
                // The second bar sits one bar height plus one pixel below barY.
                float barHpY = MathUtils.round(barY - barStep);

                shapeRenderer.setColor(Color.BLACK);
                shapeRenderer.rect(barX - 1f, barHpY - 1f, barWidth + 2f, barHeight + 2f);
                shapeRenderer.setColor(0.5f, 0.5f, 0.5f, 1f);
                shapeRenderer.rect(barX, barHpY, barWidth, barHeight);
                shapeRenderer.setColor(Color.GREEN);
                shapeRenderer.rect(barX, barHpY, barWidth * barFillA, barHeight);

            } else {
                Color barColor;
                // The single bar's colour follows kind: 3 is yellow, 4 is red, all others green.
                switch (kind) {
                    case 3:
                        barColor = Color.YELLOW;
                        break;
                    case 4:
                        barColor = Color.RED;
                        break;
                    default:
                        barColor = Color.GREEN;
                        break;
                }
                shapeRenderer.setColor(Color.BLACK);
                shapeRenderer.rect(barX - 1f, barY - 1f, barWidth + 2f, barHeight + 2f);
                shapeRenderer.setColor(0.5f, 0.5f, 0.5f, 1f);
                shapeRenderer.rect(barX, barY, barWidth, barHeight);
                shapeRenderer.setColor(barColor);
                shapeRenderer.rect(barX, barY, barWidth * barFillA, barHeight);

            }

            shapeRenderer.end();
            batch.begin();
        }
    }

    /**
     * Draws wrapped speech text and a "name:" line in yellow with a 1 px black outline. The block
     * is 5 tiles wide and centred on the tile: tile 32 and drawX 100 give textX = round(100 + 16 -
     * 80) = 36.
     */
    private void drawOverlayText(SpriteBatch batch, Settings config, String text) {
        if (text == null || text.isEmpty()) return;
        String baseName = this.name != null ? this.name : "";
        String labelText = baseName + ":";
        // One font is picked for the label and text together, so both lines use the same one.
        BitmapFont font = Assets.getFontFor(labelText + " " + text);
        float tile = config.getTileSize();

        float origLineHeight = font.getData().lineHeight;
        font.getData().setLineHeight(origLineHeight * 1.0f);
        float textWidth = tile * 5f;
        // Layout with wrapping at textWidth and alignment 1 (centre) measures the wrapped height,
        // which places the lines below.
        glyphLayout.setText(font, text, Color.YELLOW, textWidth, 1, true);
        font.getData().setLineHeight(origLineHeight);

        // The block starts 0.3 tiles from drawY, or 0.35 tiles when any bar is shown.
        float contentTop = this.drawY - (!hpBarSingle && !hpBarDual && !thirdBarActive ? 0.3f : 0.35f) * tile;
        float textY = contentTop + glyphLayout.height;
        // The name line sits one line height beyond the last text line.
        float nameY = textY + font.getLineHeight();
        float textX = Math.round(this.drawX + tile / 2f - textWidth / 2f);
        float pivotY = Math.round(contentTop);

        // Flush first so sprites already queued keep the unmodified projection. The translate,
        // scale by -1, translate back sequence mirrors y about pivotY and leaves points on pivotY
        // fixed.
        batch.flush();
        projectionMatrix.set(batch.getProjectionMatrix());
        textMatrix.set(projectionMatrix);
        textMatrix.translate(textX, pivotY, 0f);
        textMatrix.scale(1f, -1f, 1f);
        textMatrix.translate(-textX, -pivotY, 0f);
        batch.setProjectionMatrix(textMatrix);

        // Four copies offset by one pixel form the outline; the coloured copy is drawn last, on
        // top.
        font.setColor(Color.BLACK);
        font.draw(batch, text, textX - 1f, textY, textWidth, 1, true);
        font.draw(batch, text, textX + 1f, textY, textWidth, 1, true);
        font.draw(batch, text, textX, textY - 1f, textWidth, 1, true);
        font.draw(batch, text, textX, textY + 1f, textWidth, 1, true);
        font.setColor(Color.YELLOW);
        font.draw(batch, text, textX, textY, textWidth, 1, true);

        font.setColor(Color.BLACK);
        font.draw(batch, labelText, textX - 1f, nameY, textWidth, 1, false);
        font.draw(batch, labelText, textX + 1f, nameY, textWidth, 1, false);
        font.draw(batch, labelText, textX, nameY - 1f, textWidth, 1, false);
        font.draw(batch, labelText, textX, nameY + 1f, textWidth, 1, false);
        font.setColor(Color.YELLOW);
        font.draw(batch, labelText, textX, nameY, textWidth, 1, false);
        // Restore the saved projection and leave the font white, so later draws with this font do
        // not inherit yellow.
        batch.setProjectionMatrix(projectionMatrix);
        font.setColor(Color.WHITE);
    }

    /**
     * Draws the optional sprite icon, then the name label centred on the tile. The colour comes
     * from kind and the name prefix, and the label is mirrored about its own anchor as speech text
     * is.
     */
    private void drawLabel(SpriteBatch batch, Settings config) {
        if (kind == 2) return;

        String label = labelText(config);
        BitmapFont baseFont = Assets.getFontFor(label);
        glyphLayout.setText(baseFont, label);
        float textWidth = glyphLayout.width;
        float tile = config.getTileSize();
        float textX = drawX + (tile - textWidth) / 2f;
        float textY;

        // The icon is a full-tile square placed 20 or 30 pixels from drawY, then a further tile
        // plus 0.1 tile, so it clears the label.
        TextureRegion icon = Assets.getAnimationFrame(getSpriteId(), animTime);
        if (icon != null) {
            float iconSize = Math.round(tile);
            batch.draw(icon, Math.round(drawX + (tile - iconSize) * 0.5f),
                    Math.round((!hpBarSingle && !hpBarDual && !thirdBarActive ? drawY - 20f : drawY - 30f) - iconSize - tile * 0.1f),
                    iconSize, iconSize);
        }

        Color baseColor;
        switch (kind) {
            case 1:
                baseColor = Color.GREEN;
                break;
            case 3:
                baseColor = Color.YELLOW;
                break;
            case 4:
                baseColor = Color.RED;
                break;
            case 5:
            case 6:
                baseColor = Color.GREEN;
                break;
            default:
                baseColor = Color.WHITE;
                break;
        }

        // For kind 1, a name prefix overrides the colour: a leading char 3 gives light blue, "GM-"
        // or "General-" gives red, and "PM-" gives blue, compared ignoring case.
        if (kind == 1 && name != null && !name.isEmpty()) {
            if (name.charAt(0) == 3) {
                baseColor = new Color(0.35f, 0.65f, 1f, 1f);
            } else if (name.regionMatches(true, 0, "GM-", 0, 3) || name.regionMatches(true, 0, "General-", 0, 8)) {
                baseColor = Color.RED;
            } else if (name.regionMatches(true, 0, "PM-", 0, 3)) {
                baseColor = Color.BLUE;
            }
        }

        // The label sits lower while a status bar is shown.
        textY = (hpBarSingle || hpBarDual || thirdBarActive) ? drawY - 30f : drawY - 20f;
        float shadowOffset = tile * 0.04f;
        int lineCount = 1;
        // textY drops by one line height per extra line; for example, 3 lines at 16 px lower it by
        // 32.
        for (int i = 0; i < label.length(); i++) if (label.charAt(i) == '\n') lineCount++;
        if (lineCount > 1) textY -= (lineCount - 1) * baseFont.getLineHeight();

        // These locals shadow the drawX and drawY fields for the rest of the method; centerX below
        // reads the field through this.
        float drawX = Math.round(textX);
        float drawY = Math.round(textY - shadowOffset);
        batch.flush();
        projectionMatrix.set(batch.getProjectionMatrix());
        textMatrix.set(projectionMatrix);
        textMatrix.translate(drawX, drawY, 0f);
        textMatrix.scale(1f, -1f, 1f);
        textMatrix.translate(-drawX, -drawY, 0f);
        batch.setProjectionMatrix(textMatrix);

        // The -1 limit keeps trailing empty lines, which take a line slot but are not drawn.
        String[] lines = label.split("\n", -1);
        float lineHeight = baseFont.getLineHeight();
        float centerX = this.drawX + tile / 2f;
        // A first line "#n" colours that line; for n = 1..3 it also shifts the whole block.
        int headerLevel;
        if (lines.length > 1 && lines[0].length() > 1 && lines[0].charAt(0) == '#') {
            try {
                headerLevel = Integer.parseInt(lines[0].substring(1).trim());
            } catch (NumberFormatException e) {
                headerLevel = 0;
            }
        } else {
            headerLevel = 0;
        }
        if (headerLevel >= 1 && headerLevel <= 3) {
            // Example: "#2" with lineHeight 16 and tile 32 moves the block by 16 - 9.6 = 6.4 px,
            // and "#3" moves it by -9.6 only. Levels above 3 colour the line gold but do not shift
            // it.
            drawY = drawY + (3 - headerLevel) * lineHeight - tile * 0.3f;
        }
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Skipped lines still advance i, so later lines keep their slots.
            if (line.isEmpty()) continue;

            glyphLayout.setText(baseFont, line);
            float lineWidth = glyphLayout.width;
            // Each line is centred on the tile separately, using the width measured for that line.
            float lineX = Math.round(centerX - lineWidth / 2f);
            float lineY = Math.round(drawY + i * lineHeight);
            baseFont.setColor(Color.BLACK);
            baseFont.draw(batch, line, lineX - 1f, lineY);
            baseFont.draw(batch, line, lineX + 1f, lineY);
            baseFont.draw(batch, line, lineX, lineY - 1f);
            baseFont.draw(batch, line, lineX, lineY + 1f);
            Color lineColor = baseColor;
            if (i == 0 && headerLevel >= 1) {
                lineColor = headerLevel == 1 ? Color.RED
                        : headerLevel == 2 ? Color.GREEN : headerLevel == 3 ? Color.ROYAL : Color.GOLD;
            }
            baseFont.setColor(lineColor);
            baseFont.draw(batch, line, lineX, lineY);
        }
        batch.setProjectionMatrix(projectionMatrix);
        baseFont.setColor(Color.WHITE);
    }

    /**
     * Scales clip time so one full clip of the state spans totalTime. A zero or negative duration
     * on either side falls back to 1, normal speed.
     */
    private void updateAnimScale(int state, float totalTime) {
        float frameTime = getFrameDuration(state);
        animScale = (totalTime <= 0f || frameTime <= 0f) ? 1f : (frameTime / totalTime);
    }

    /**
     * Maps directions 0..3 to rest states 2, 5, 3, 4, and anything else to 1.
     */
    private int toRestState(int direction) {
        switch (direction) {
            case 0:
                return 2;
            case 1:
                return 5;
            case 2:
                return 3;
            case 3:
                return 4;
            default:
                return 1;
        }
    }

    /**
     * Attack types 10 to 13 are used as states unchanged; any other value falls back to state 1.
     */
    private int normalizeState(int attackType) {

        switch (attackType) {
            case 10:
                return 10;
            case 11:
                return 11;
            case 12:
                return 12;
            case 13:
                return 13;
            default:
                return 1;
        }
    }

    /**
     * Gives the length of one run of a state's clip, for animScale. Outfits are searched primary,
     * overlay, base, and the first set holding the state wins. 0.4 s is the fallback when none
     * does, or for creatures when the set or frame is missing.
     */
    private float getFrameDuration(int state) {
        if (UiHelper.isCreatureLook(unitKind)) {
            AnimationSet charset = Assets.mobLoaderRef.getSet(unitKind);
            if (charset != null) {
                FrameAnimation frame = charset.frames.get(state);
                if (frame != null) return frame.getDuration();
            }
            return 0.4f;
        }
        OutfitAnimationSet set = primarySetId != 0 ? Assets.outfitLoaderRef.getOutfit(primarySetId) : null;
        if (set == null || !set.frames.containsKey(state)) {
            set = overlaySetId != 0 ? Assets.outfitLoaderRef.getOutfit(overlaySetId) : null;
            if (set == null || !set.frames.containsKey(state)) {
                set = baseSetId != 0 ? Assets.outfitLoaderRef.getOutfit(baseSetId) : null;
                if (set == null || !set.frames.containsKey(state)) return 0.4f;
            }
        }
        return set.frames.get(state).getTotalDuration();
    }

    /**
     * Same lookup as getFrameDuration, but it also tries the secondary set last; startCharge uses
     * it for the charge length.
     */
    private float getStateDuration(int state) {
        if (UiHelper.isCreatureLook(unitKind)) {
            AnimationSet charset = Assets.mobLoaderRef.getSet(unitKind);
            if (charset != null) {
                FrameAnimation frame = charset.frames.get(state);
                if (frame != null) return frame.getDuration();
            }
            return 0.4f;
        }
        // Order matters: the first non-zero id whose set holds the state decides the duration.
        int[] ids = new int[]{primarySetId, overlaySetId, baseSetId, secondarySetId};
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            if (id == 0) continue;
            OutfitAnimationSet set = Assets.outfitLoaderRef.getOutfit(id);
            if (set != null && set.frames.containsKey(state)) return set.frames.get(state).getTotalDuration();
        }
        return 0.4f;
    }

    /**
     * Picks one of three layer orders by state: 5, 9 and 13; 2, 4, 6, 8 and 12; or all others. The
     * result is handed to FrameSlot.setFrame.
     */
    private int[] getFrameOrder(int state) {
        if (state == 5 || state == 9 || state == 13) {
            return new int[]{4, 3, 0, 6, 8, 9, 2, 5};
        }
        if (state == 4 || state == 8 || state == 12 || state == 2 || state == 6) {
            return new int[]{5, 3, 0, 6, 8, 9, 2, 4};
        }
        return new int[]{3, 0, 6, 8, 9, 2, 4, 5};
    }

    /**
     * Plays an attack clip once at normal speed and is ignored while a charge or move is running;
     * update restores restState after chargeDuration.
     */
    public void startCharge(int attackType) {
        if (chargeActive || moving) return;
        int resolved = normalizeState(attackType);
        animState = resolved;
        animTime = 0f;
        // The last step's scale would play the clip faster or slower than chargeDuration.
        animScale = 1f;
        chargeActive = true;
        chargeElapsed = 0f;
        // Example: attack type 12 with a 0.5 s clip on the primary set charges for 0.5 s; an
        // unknown type plays state 1 for that state's duration.
        chargeDuration = getStateDuration(resolved);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public CellPosition getPosition() {
        return position;
    }

    /**
     * Changes facing only when idle; during a move the call is ignored, including restState.
     */
    public void resetState(int direction) {
        if (moving) return;
        restState = toRestState(direction);
        animState = restState;
        animTime = 0f;
    }

    public int getKind() {
        return kind;
    }

    /**
     * Aura codes come in pairs that share one sub-outfit, so 6 and 7 both load 3. Codes 0, 1, 16,
     * 17 and any code not listed clear the aura.
     */
    public void setAuraEffect(int value) {
        switch (value) {
            case 0:
            case 1:
                auraEffect = null;
                return;
            case 2:
            case 3:
                auraEffect = Assets.subOutfitLoaderRef.getOutfit(1);
                return;
            case 4:
            case 5:
                auraEffect = Assets.subOutfitLoaderRef.getOutfit(2);
                return;
            case 6:
            case 7:
                auraEffect = Assets.subOutfitLoaderRef.getOutfit(3);
                return;
            case 8:
            case 9:
                auraEffect = Assets.subOutfitLoaderRef.getOutfit(4);
                return;
            case 10:
            case 11:
                auraEffect = Assets.subOutfitLoaderRef.getOutfit(5);
                return;
            case 12:
            case 13:
                auraEffect = Assets.subOutfitLoaderRef.getOutfit(6);
                return;
            case 14:
            case 15:
                auraEffect = Assets.subOutfitLoaderRef.getOutfit(7);
                return;
            case 18:
            case 19:
                auraEffect = Assets.subOutfitLoaderRef.getOutfit(9);
                return;
            case 20:
            case 21:
                auraEffect = Assets.subOutfitLoaderRef.getOutfit(10);
                return;
            default:
                auraEffect = null;
        }
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setSpriteId(int spriteId) {
        this.spriteId = spriteId;
    }

    public String getName() {
        return name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSpriteId() {
        return spriteId;
    }

    /**
     * Looked up on every call, because setSpriteSets can change unitKind.
     */
    public AnimationSet getSpriteData() {
        return Assets.mobLoaderRef.getSet(unitKind);
    }

    /**
     * Example: name "Rat" with creature levels shown and count 3 gives "Rat [3]". A leading char 3 is
     * removed first.
     */
    private String labelText(Settings config) {
        String text = name != null ? name : "";
        if (text != null && !text.isEmpty() && text.charAt(0) == 3) {
            text = text.substring(1);
        }
        // The level suffix appears only when the setting is on and count is positive; a null
        // config skips it.
        if (config != null && config.isShowCreatureLevels() && count > 0) {
            return text + " [" + count + "]";
        }
        return text;
    }

    /**
     * Moves every entry into the shared pool and empties the list, so the pool grows to the
     * largest queue seen.
     */
    private static void recycleSprites(List<FrameSlot> list) {
        spritePool.addAll(list);
        list.clear();
    }

    private static FrameSlot obtainSprite(TextureRegion region, Vector2 position, int gridX, int gridY, int frameIndex, int[] frameOrder) {
        // Reuses the last pooled slot if there is one, otherwise allocates; setFrame then
        // reinitialises the slot.
        FrameSlot draw = spritePool.isEmpty() ? new FrameSlot() : spritePool.remove(spritePool.size() - 1);
        draw.setFrame(region, position, gridX, gridY, frameIndex, frameOrder);
        return draw;
    }

    /**
     * Queues a light at the unit's position plus the light animation's offset at the current
     * animTime; an unknown index adds nothing.
     */
    private void addEffect(int lightIndex, Color color, float offsetX, float offsetY) {
        AnimatedRegion effect = Assets.lightLoaderRef.getLightSource(lightIndex);
        if (effect == null) return;
        Placement light = obtainEffect();
        light.anchor = effect;
        light.tint = color;
        Vector2 off = effect.offsetAt(animTime);
        light.offsetX = drawX + off.x + offsetX;
        light.offsetY = drawY + off.y + offsetY;
        pendingEffects.add(light);
    }

    /**
     * Same pop-from-end reuse as obtainSprite; addEffect then sets anchor, tint and both offsets
     * on the reused object.
     */
    private static Placement obtainEffect() {
        return effectPool.isEmpty() ? new Placement() : effectPool.remove(effectPool.size() - 1);
    }

    /**
     * Setting text restarts the 8 s display timer, and null removes the text at once.
     */
    public void setOverlayText(String text) {
        this.overlayText = text;
        this.overlayTimer = 0f;
    }

    /**
     * Icon 593 is loaded once on the first enable; disabling only hides the icon.
     */
    public void setIconEnabled(boolean enabled) {
        this.iconEnabled = enabled;
        if (enabled && this.iconEffect == null) {
            this.iconEffect = Assets.iconLoaderRef.getIcon(593);
        }
    }

    /**
     * Computes where the third bar's type icon goes, using the same geometry as the third-bar mode
     * in drawBars, so both must change together. Returns false when no third bar or no type is
     * set.
     */
    public boolean computeThirdBarAnchor(Settings config, Vector2 out, int[] typeOut) {
        if (!thirdBarActive || thirdBarIndex < 0) return false;

        int type;
        // Buckets spType: 77 and up gives 11, 60..76 gives 10, 25..59 gives 9, and anything below
        // 25 gives 8.
        if (thirdBarIndex >= 77) {
            type = 11;
        } else if (thirdBarIndex >= 60) {
            type = 10;
        } else if (thirdBarIndex >= 25) {
            type = 9;
        } else {
            type = 8;
        }
        float tile = config.getTileSize();
        float barWidth = MathUtils.round(tile * 0.70f);
        float barHeight = MathUtils.round(tile * 0.07f);
        float baseX = MathUtils.round(drawX);
        float baseY = MathUtils.round(drawY);
        float barX = MathUtils.round(baseX + (tile - barWidth) * 0.5f);
        float barStepY = barHeight + 1f;
        float barUpY = MathUtils.round(baseY - barHeight - 1f);
        float barDownY = MathUtils.round(barUpY - barStepY);
        float anchorX = MathUtils.round(barX + barWidth + 1f);
        // Example for tile 32: anchorX = baseX + 5 + 22 + 1 = baseX + 28, and anchorY = (baseY -
        // 6) + round(6.4) = baseY.
        float anchorY = MathUtils.round(barDownY + MathUtils.round(tile * 0.2f));
        out.set(anchorX, anchorY);
        typeOut[0] = type;
        return true;
    }

    /**
     * Static pool of reusable draw slots shared by every instance.
     */
    private static final List<FrameSlot> spritePool = new ArrayList<FrameSlot>(128);
    private static final GlyphLayout glyphLayout = new GlyphLayout();
    private static final Comparator<FrameSlot> depthOrder = new Comparator<FrameSlot>() {
        @Override
        public int compare(FrameSlot a, FrameSlot b) {
            // Entries with different prioIndex values compare by prioIndex. Entries with the
            // same value compare by row.
            int az = a.prioIndex != b.prioIndex ? a.prioIndex : a.row;
            int bz = b.prioIndex != a.prioIndex ? b.prioIndex : b.row;
            // Collections.sort is stable, so entries that compare equal keep their queue order:
            // primary, overlay, base.
            return Integer.compare(az, bz);
        }
    };
    /**
     * Light requests from addEffect during render. This class only appends to the list and takes
     * from effectPool; it never returns entries itself.
     */
    public static final List<Placement> pendingEffects = new ArrayList<Placement>();
    public static final List<Placement> effectPool = new ArrayList<Placement>();
    public final int ownerId;
    private int unitKind;
    private String name;
    /**
     * Fixed at construction: 2 hides text and bars, while 3 and 4 change bar and label colours.
     */
    private final int kind;
    private int baseSetId;
    private int overlaySetId;
    private int primarySetId;
    private int secondarySetId;
    private int colorFirst;
    private int colorSecond;
    private int colorThird;
    private int colorFourth;
    private int extraId;
    private int count;
    private int spriteId;
    /**
     * The logical cell; during a move it stays at the start cell until update adds the delta.
     */
    private CellPosition position;
    /**
     * restState is the idle pose to return to, animState the clip being played, and animTime that
     * clip's clock in scaled seconds.
     */
    private int restState;
    private int animState;
    private float animTime;
    private float drawX;
    private float drawY;
    private boolean moving;
    /**
     * Draw-space endpoints of the current move, in pixels.
     */
    private float startX, startY, targetX, targetY;
    private float moveElapsed;
    private float moveDuration;
    private int moveDx;
    private int moveDy;
    /**
     * Multiplier on dt for animTime. Each move sets it so the clip fits the move, startCharge
     * resets it to 1, and otherwise it keeps the last move's value.
     */
    private float animScale = 1f;
    /**
     * The walk state of the last moveTo; -1 until the first move.
     */
    private int stateIndex = -1;
    private Outfit auraEffect = null;
    private boolean visible = true;
    private boolean chargeActive = false;
    /**
     * 0.4 s by default; each startCharge replaces it with the clip length.
     */
    private float chargeDuration = 0.4f;
    private float chargeElapsed = 0f;
    private String overlayText = null;
    private float overlayTimer = 0f;
    /**
     * Defaults to 700. Besides storing and returning it, this class only uses its setter to
     * refresh animScale.
     */
    private int zOrder = 700;
    private boolean iconEnabled = false;
    private IconAnimation iconEffect = null;

}
