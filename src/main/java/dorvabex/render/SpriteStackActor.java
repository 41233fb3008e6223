/*
 * Draws a one-tile character either as a single creature frame or as up to three outfit layers
 * whose parts are sorted by kind and tinted by color slot, each path optionally followed by a
 * sub-outfit with an additive light. Ids and colors are set through setState or the public fields
 * before draw runs, and draw reads them anew on each call. renderToTexture drives the same draw
 * into an offscreen framebuffer to produce a standalone texture. Sprite regions, unlike lights,
 * are drawn with a negative height so they appear flipped vertically.
 */
package dorvabex.render;

import app.ui.AnimatedRegion;
import app.ui.AnimationSet;
import app.ui.OutfitAnimationSet;
import app.ui.Assets;
import app.ui.FrameAnimation;
import app.ui.OutfitFrameAnimation;
import app.ui.Settings;
import app.ui.Outfit;
import app.ui.UiHelper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.ArrayList;
import java.util.Collections;

public class SpriteStackActor extends Actor {
    private final Settings config;


    public int spare2;

    /**
     * Packed 0xRRGGBB tint for parts in color slot 4; color1 to color3 serve slots 1 to 3 the same
     * way, and alpha is always drawn as 1.
     */
    public int color4;

    public int color3;

    public int color1;

    public int color2;

    public int spare1;

    /**
     * Outfit ids for the layered path, with 0 meaning none; parts from the first, second and third
     * ids carry layer 0, 1 and 2 for sort tie-breaks.
     */
    public int firstLayerId;

    public int secondLayerId;

    public int thirdLayerId;

    /**
     * Selects the sub-outfit drawn last; 0 and 1 both mean none.
     */
    private int altId;

    /**
     * When UiHelper.isCreatureLook accepts it, draw uses the creature frame and ignores the three
     * layer ids.
     */
    private int mainId;

    /**
     * Starts with every id and color at 0, so no layers or sub-outfit, and sizes the actor to one
     * tile, which makes renderToTexture place it at the origin.
     */
    public SpriteStackActor(Settings c) {
        this.config = c;

        mainId = 0;
        altId = 0;
        thirdLayerId = 0;
        secondLayerId = 0;
        firstLayerId = 0;
        spare1 = 0;
        color2 = 0;
        color1 = 0;
        color3 = 0;
        color4 = 0;
        spare2 = 0;

        float tile = config.getTileSize();
        setSize(tile, tile);
    }

    /**
     * Maps a state to the kind order used for sorting, comparing the int as its decimal string.
     * States 5, 9 and 13 put kind 4 first and 5 last, states 2, 4, 6, 8 and 12 swap those two, and
     * any other state, such as the 3 that draw passes, puts 4 and then 5 at the end.
     */
    private static int[] layerOrderFor(int state) {
        String s = String.valueOf(state);
        if (s.equals("5") || s.equals("9") || s.equals("13")) {
            return new int[]{4, 3, 0, 6, 8, 9, 2, 5};
        } else if (s.equals("4") || s.equals("8") || s.equals("12") || s.equals("2") || s.equals("6")) {
            return new int[]{5, 3, 0, 6, 8, 9, 2, 4};
        } else {
            return new int[]{3, 0, 6, 8, 9, 2, 4, 5};
        }
    }

    /**
     * Renders the actor into a tile-sized RGBA framebuffer and copies the pixels into a new
     * Texture that the caller owns and must dispose; the batch and framebuffer are disposed here.
     */
    public Texture renderToTexture() {
        int tileWidth = config.getTileSize();
        int tileHeight = config.getTileSize();
        FrameBuffer fbo = new FrameBuffer(Pixmap.Format.RGBA8888, tileWidth, tileHeight, false);

        fbo.begin();
        // Clearing to zero alpha leaves uncovered pixels transparent in the result.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        OrthographicCamera cam = new OrthographicCamera(tileWidth, tileHeight);
        cam.setToOrtho(false, tileWidth, tileHeight);
        cam.update();

        SpriteBatch batch = new SpriteBatch();
        batch.setProjectionMatrix(cam.combined);
        batch.begin();

        // Centers the actor in the tile, which is (0, 0) at the default size; this moves the actor
        // itself and is not undone afterwards.
        setPosition(tileWidth / 2f - getWidth() / 2f, tileHeight / 2f - getHeight() / 2f);
        this.draw(batch, 1f);

        // Ending the batch flushes pending sprites, so the framebuffer holds the full image before
        // its pixels are read while it is still bound.
        batch.end();
        Pixmap pix = Pixmap.createFromFrameBuffer(0, 0, tileWidth, tileHeight);
        Texture tex = new Texture(pix);
        pix.dispose();
        fbo.end();
        batch.dispose();
        fbo.dispose();
        return tex;
    }

    /**
     * Replaces all eleven state values at once; the parameter order differs from the field order,
     * so callers must match it exactly.
     */
    public void setState(int altId, int mainId,
                         int thirdLayerId, int secondLayerId, int firstLayerId,
                         int spare1, int color2, int color1, int color3, int color4, int spare2) {
        this.altId = altId;
        this.mainId = mainId;
        this.thirdLayerId = thirdLayerId;
        this.secondLayerId = secondLayerId;
        this.firstLayerId = firstLayerId;
        this.spare1 = spare1;
        this.color2 = color2;
        this.color1 = color1;
        this.color3 = color3;
        this.color4 = color4;
        this.spare2 = spare2;
    }

    @Override
    public void draw(Batch batch1, float parentAlpha) {
        // Only a SpriteBatch is drawn to; any other batch draws nothing.
        if (!(batch1 instanceof SpriteBatch)) return;
        SpriteBatch batch = (SpriteBatch) batch1;

        float originX = getX();
        float originY = getY();

        // Picks the creature path or the layered outfit path; the sub-outfit step follows in both.
        if (UiHelper.isCreatureLook(mainId)) {
            AnimationSet set = Assets.mobLoaderRef.getSet(mainId);
            if (set == null) return;


            // Uses frame 3, index 0 of the creature set, the same frame number the layered path
            // uses as STATE.
            TextureRegion region = set.getRegion(3, 0);
            Vector2 pos = set.getPosition(3, 0);

            if (region != null) {
                float oX = pos.x + originX;
                float oY = pos.y + originY;

                // Passing y + height with a negative height flips the region vertically while it
                // still covers oY to oY + height, e.g. oY 10 and height 32 draw from y 42 down to
                // 10; positions are rounded to whole pixels.
                batch.draw(region, MathUtils.round(oX), MathUtils.round(oY + region.getRegionHeight()), region.getRegionWidth(), -region.getRegionHeight());

                // additive light overlay for the frame
                {
                    FrameAnimation fa = set.frames.get(3);
                    // Only a frame whose layer value is positive gets a light, and that value
                    // selects the light source.
                    if (fa != null && fa.getLayer() > 0) {
                        AnimatedRegion lightRegionEntry = Assets.lightLoaderRef.getLightSource(fa.getLayer());
                        if (lightRegionEntry != null) {
                            TextureRegion lr = lightRegionEntry.frameAt(0);
                            Vector2 lo = lightRegionEntry.offsetAt(0);
                            float tileSize = config.getTileSize();
                            float lx = originX + lo.x;
                            // The light is shifted by half a tile on both axes, the x shift being
                            // applied in the draw call; with tile 32 and offset (16, 16) it lands
                            // at the actor origin.
                            float ly = originY + lo.y - tileSize / 2f;
                            // Flushing first draws the queued sprites with normal blending before
                            // the blend function changes.
                            batch.flush();
                            Gdx.gl.glEnable(GL20.GL_BLEND);
                            // Destination factor ONE adds the tinted light onto what is already
                            // drawn.
                            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                            batch.setColor(fa.getTint());
                            batch.draw(lr, MathUtils.round(lx - tileSize / 2f), MathUtils.round(ly), lr.getRegionWidth(), lr.getRegionHeight());
                            // Color, blend function and GL blend state are reset so later sprites
                            // draw normally.
                            batch.setColor(Color.WHITE);
                            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                            Gdx.gl.glDisable(GL20.GL_BLEND);
                        }
                    }
                }

                // subOutfit
                if (altId != 0 && altId != 1) {
                    // Maps altId to a sub-outfit bucket; -1 or a missing outfit ends draw, which
                    // on this path is the last step anyway.
                    int bucket = UiHelper.toBucket(altId);
                    if (bucket == -1) return;
                    Outfit so = Assets.subOutfitLoaderRef.getOutfit(bucket);
                    if (so == null) return;
                    TextureRegion oreg = so.pickRegion(0);
                    Vector2 opos = so.pickOffset(0);
                    if (oreg != null) {
                        oX = originX + opos.x;
                        oY = originY + opos.y;
                        batch.draw(oreg, MathUtils.round(oX), MathUtils.round(oY + oreg.getRegionHeight()), oreg.getRegionWidth(), -oreg.getRegionHeight());
                        // A positive light strength both enables the light and selects its source.
                        if (so.getLightStrength() > 0) {
                            AnimatedRegion lr2 = Assets.lightLoaderRef.getLightSource(so.getLightStrength());
                            if (lr2 != null) {
                                TextureRegion lreg = lr2.frameAt(0);
                                Vector2 lpos = lr2.offsetAt(0);
                                float tileSize = config.getTileSize();
                                float lx = originX + lpos.x;
                                float ly = originY + lpos.y - tileSize / 2f;
                                batch.flush();
                                Gdx.gl.glEnable(GL20.GL_BLEND);
                                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                                batch.setColor(so.getLightColor());
                                batch.draw(lreg, MathUtils.round(lx - tileSize / 2f), MathUtils.round(ly));
                                batch.setColor(Color.WHITE);
                                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                                Gdx.gl.glDisable(GL20.GL_BLEND);
                            }
                        }
                    }
                }
            }
        } else {
            // layered outfit path
            final int STATE = 3;
            // draw always sorts with state 3, which gets the default kind order.
            int[] pass = layerOrderFor(STATE);
            ArrayList<LayerEntry> layers = new ArrayList<>();

            // Each nonzero id collects the non-null parts of frame 3, index 0; offsets, ids and
            // color indices are read at the same index, so those arrays must be at least as long
            // as the regions.
            if (firstLayerId != 0) {
                OutfitAnimationSet set = Assets.outfitLoaderRef.getOutfit(firstLayerId);
                if (set != null && set.hasFrame(STATE)) {
                    OutfitFrameAnimation fa = set.frames.get(STATE);
                    TextureRegion[] regs = fa.getRegions(0);
                    Vector2[] offsets = fa.getOffsets(0);
                    int[] ids = fa.getIds(0);
                    int[] colors = fa.getIndices(0);
                    for (int i = 0; i < regs.length; i++) {
                        if (regs[i] == null) continue;
                        layers.add(new LayerEntry(regs[i], offsets[i], ids[i], colors[i], 0));
                    }
                }
            }
            if (secondLayerId != 0) {
                OutfitAnimationSet set = Assets.outfitLoaderRef.getOutfit(secondLayerId);
                if (set != null && set.hasFrame(STATE)) {
                    OutfitFrameAnimation fa = set.frames.get(STATE);
                    TextureRegion[] regs = fa.getRegions(0);
                    Vector2[] offsets = fa.getOffsets(0);
                    int[] ids = fa.getIds(0);
                    int[] colors = fa.getIndices(0);
                    for (int i = 0; i < regs.length; i++) {
                        if (regs[i] == null) continue;
                        layers.add(new LayerEntry(regs[i], offsets[i], ids[i], colors[i], 1));
                    }
                }
            }
            if (thirdLayerId != 0) {
                OutfitAnimationSet set = Assets.outfitLoaderRef.getOutfit(thirdLayerId);
                if (set != null && set.hasFrame(STATE)) {
                    OutfitFrameAnimation fa = set.frames.get(STATE);
                    TextureRegion[] regs = fa.getRegions(0);
                    Vector2[] offsets = fa.getOffsets(0);
                    int[] ids = fa.getIds(0);
                    int[] colors = fa.getIndices(0);
                    for (int i = 0; i < regs.length; i++) {
                        if (regs[i] == null) continue;
                        layers.add(new LayerEntry(regs[i], offsets[i], ids[i], colors[i], 2));
                    }
                }
            }

            // Sorts by kind rank, then by source layer; Collections.sort is stable, so parts with
            // equal rank and layer keep their collection order.
            Collections.sort(layers, new LayerOrderComparator(this, pass));
            for (LayerEntry e : layers) {
                int color = 0;
                boolean tinted = true;
                // Slots 1 to 4 take color1 to color4 and any other slot draws untinted in white; a
                // slot whose color is still 0 draws black.
                switch (e.colorSlot) {
                    case 2:
                        color = color2;
                        break;
                    case 3:
                        color = color3;
                        break;
                    case 4:
                        color = color4;
                        break;
                    case 1:
                        color = color1;
                        break;
                    default:
                        batch.setColor(Color.WHITE);
                        tinted = false;
                }
                if (tinted) {
                    // Unpacks 0xRRGGBB, e.g. 0xFF8000 gives r 1, g about 0.5 and b 0.
                    float r = ((color >> 16) & 0xFF) / 255f;
                    float g = ((color >> 8) & 0xFF) / 255f;
                    float b = (color & 0xFF) / 255f;
                    batch.setColor(r, g, b, 1f);
                }
                float oX = originX + e.offset.x;
                float oY = originY + e.offset.y;
                batch.draw(e.region, MathUtils.round(oX), MathUtils.round(oY + e.region.getRegionHeight()), e.region.getRegionWidth(), -e.region.getRegionHeight());
            }
            // Resets the tint so the sub-outfit and whatever the batch draws next are not colored
            // by the last part.
            batch.setColor(Color.WHITE);

            // subOutfit
            if (altId != 0 && altId != 1) {
                int bucket = UiHelper.toBucket(altId);
                // Returning here skips only the sub-outfit, since the layers are already drawn.
                if (bucket == -1) return;
                Outfit so = Assets.subOutfitLoaderRef.getOutfit(bucket);
                if (so == null) return;
                TextureRegion oreg = so.pickRegion(0);
                Vector2 opos = so.pickOffset(0);
                if (oreg != null) {
                    float oX = originX + opos.x;
                    float oY = originY + opos.y;
                    batch.draw(oreg, MathUtils.round(oX), MathUtils.round(oY + oreg.getRegionHeight()), oreg.getRegionWidth(), -oreg.getRegionHeight());
                    if (so.getLightStrength() > 0) {
                        AnimatedRegion lr = Assets.lightLoaderRef.getLightSource(so.getLightStrength());
                        if (lr != null) {
                            TextureRegion lreg = lr.frameAt(0);
                            Vector2 offset = lr.offsetAt(0);
                            // Both half-tile shifts are folded into lx and ly, giving the same
                            // position as the creature path's light.
                            float lx = originX + offset.x - config.getTileSize() / 2f;
                            float ly = originY + offset.y - config.getTileSize() / 2f;
                            batch.flush();
                            Gdx.gl.glEnable(GL20.GL_BLEND);
                            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                            batch.setColor(so.getLightColor());
                            batch.draw(lreg, MathUtils.round(lx), MathUtils.round(ly));
                            batch.setColor(Color.WHITE);
                            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                            Gdx.gl.glDisable(GL20.GL_BLEND);
                        }
                    }
                }
            }
        }
    }
}
