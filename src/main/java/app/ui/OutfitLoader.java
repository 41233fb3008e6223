/*
 * Reads outfit definitions from pack XML files on disk, loads their atlas textures through the
 * AssetManager and turns them into per-animation frame arrays. loadOutfits walks the pack folders
 * and, for each file, calls loadFrames to map sprite ids to regions. It then groups each outfit's
 * frame entries by animation and frame number and flattens them into OutfitFrameAnimation objects.
 * Results live in the outfits map, which is empty until loadOutfits runs, so earlier lookups
 * return null.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Builds one OutfitAnimationSet per outfit from the numbered XML files in the "pack*" folders under
 * packDir. Each set is keyed by its pack id and slot id.
 */
public class OutfitLoader {
    /**
     * Keyed by (packId << 8) | slotId; a later file yielding the same key replaces the earlier
     * set.
     */
    private final Map<Integer, OutfitAnimationSet> outfits = new HashMap<>();
    private final AssetManager assets;
    private final String packDir;
    /**
     * Frame width in pixels, used to mirror the x offsets of flipped sprites.
     */
    public final int width;
    public final int height;
    /**
     * Matches names made only of digits, such as 12 but not 12a.
     */
    private static final Pattern numberPattern = Pattern.compile("\\d+");

    public OutfitLoader(AssetManager assets, String packDir, int width, int height) {
        this.assets = assets;
        this.packDir = packDir;
        this.width = width;
        this.height = height;
    }

    /**
     * Builds the region, then pulls its UV bounds in by shrink pixels on every side. Example: x 10
     * and w 20 in a 256-wide texture with shrink 0.1 give u from 10.1/256 to 29.9/256, keeping
     * filtering off neighbouring atlas pixels.
     */
    private static TextureRegion createRegion(Texture tex, int x, int y, int w, int h, float shrink) {
        TextureRegion r = new TextureRegion(tex, x, y, w, h);
        float iw = 1f / tex.getWidth(), ih = 1f / tex.getHeight();
        r.setRegion(
            (x + shrink) * iw,
            (y + shrink) * ih,
            (x + w - shrink) * iw,
            (y + h - shrink) * ih
        );
        return r;
    }

    /**
     * Maps sprite id to region and offset for one XML root, returning an empty map when there is
     * no images element; throws GdxRuntimeException if a referenced texture cannot be resolved.
     */
    private Map<Integer, FrameRegion> loadFrames(XmlReader.Element root, int packId) {
        Map<Integer, FrameRegion> out = new HashMap<>();
        XmlReader.Element imgs = root.getChildByName("images");
        if (imgs == null) return out;

        List<String> texPaths = new ArrayList<>();
        for (XmlReader.Element tex : imgs.getChildrenByName("texture")) {
            String file = tex.getAttribute("file");
            FileHandle fh = AssetLocator.resolveAsset(packDir, file, packId);
            if (fh == null) {
                throw new GdxRuntimeException("Texture não encontrada: " + file + " (pack " + packId + ")");
            }
            String fileAbsolutePath = fh.file().getAbsolutePath();
            // Textures already in the manager are reused; either way the path is recorded so the
            // second pass can index it.
            if (!assets.isLoaded(fileAbsolutePath, Texture.class)) {
                assets.load(fileAbsolutePath, Texture.class);
                try {
                    // Diagnostic only: decodes the image to read its size and logs when it exceeds
                    // the GPU limit. A non-positive limit skips the check, and any failure here is
                    // swallowed.
                    int max = Assets.maxTextureSize;
                    if (max > 0) {
                        Pixmap pm = new Pixmap(fh);
                        int w = pm.getWidth(), h = pm.getHeight();
                        pm.dispose();
                        if (w > max || h > max) {
                            Gdx.app.error("ATLASTOOBIG", fileAbsolutePath + " is " + w + "x" + h
                                    + " but GL_MAX_TEXTURE_SIZE=" + max + " -- it will render BLACK");
                        }
                    }
                } catch (Throwable ignored) {}
            }
            texPaths.add(fileAbsolutePath);
        }

        // Blocks until every queued texture is ready. The second pass relies on getChildrenByName
        // returning textures in the same order, so ti lines up with texPaths.
        assets.finishLoading();
        int ti = 0;
        for (XmlReader.Element tex : imgs.getChildrenByName("texture")) {
            Texture tx = assets.get(texPaths.get(ti++), Texture.class);
            for (XmlReader.Element t : tex.getChildrenByName("t")) {
                int id = t.getIntAttribute("id");
                // s holds "w,h" and p holds "x,y" in atlas pixels; a missing or malformed value
                // throws and abandons the whole file in loadOutfits.
                String[] sizeAttr = t.getAttribute("s").split(",");
                String[] posAttr = t.getAttribute("p").split(",");
                int w = Integer.parseInt(sizeAttr[0]), h = Integer.parseInt(sizeAttr[1]);
                int x = Integer.parseInt(posAttr[0]), y = Integer.parseInt(posAttr[1]);
                TextureRegion tr = createRegion(tx, x, y, w, h, 0.1f);
                String oAttr = t.getAttribute("o", "0,0");
                String[] oArr = oAttr.split(",");
                int ox = Integer.parseInt(oArr[0]), oy = Integer.parseInt(oArr[1]);
                // A repeated id overwrites the earlier entry.
                out.put(id, new FrameRegion(tr, ox, oy));
            }
        }
        return out;
    }

    
    /**
     * Returns null when no outfit has this key.
     */
    public OutfitAnimationSet outfitFor(int id){
        return outfits.get(id);
    }

    public void loadOutfits() {
        // Only direct subfolders whose names start with pack are scanned, and within them only xml
        // files with purely numeric names.
        FileHandle packDirHandle = DorvabexFiles.fromAbsolutePath(packDir);
        XmlReader reader = new XmlReader();

        for (FileHandle packFolder : packDirHandle.list()) {
            if (!packFolder.isDirectory() || !packFolder.name().startsWith("pack")) continue;
            for (FileHandle xmlFile : packFolder.list("xml")) {
                String numStr = xmlFile.nameWithoutExtension();
                if (!numberPattern.matcher(numStr).matches()) continue;
                try {
                    String raw = xmlFile.readString("UTF-8");
                    // Drops a leading byte-order mark, which the parser would otherwise see as
                    // content before the root element.
                    if (!raw.isEmpty() && raw.charAt(0) == '\uFEFF') raw = raw.substring(1);
                    XmlReader.Element root = reader.parse(raw);
                    XmlReader.Element outfitsEl = root.getChildByName("outfits");
                    // Files without an outfits element are skipped before any texture is loaded.
                    if (outfitsEl == null) continue;
                    int packId = outfitsEl.getIntAttribute("packid");
                    // Any exception from here on, including a missing texture, is caught below;
                    // outfits already stored from this file stay.
                    Map<Integer, FrameRegion> framesMap = loadFrames(root, packId);
                    for (XmlReader.Element x : outfitsEl.getChildrenByName("x")) {
                        int slotId = x.getIntAttribute("si");
                        Map<Integer, Map<Integer, List<PlacedRegion>>> anims = new HashMap<>();
                        for (XmlReader.Element ap : x.getChildrenByName("ap")) {
                            int packInner = ap.getIntAttribute("p");
                            int frameNum = ap.getIntAttribute("pn");
                            int animIdx = ap.getIntAttribute("a");
                            for (XmlReader.Element f : ap.getChildrenByName("f")) {
                                int frameId = f.getIntAttribute("id");
                                FrameRegion meta = framesMap.get(frameId);
                                if (meta == null) continue;
                                // Only the second comma field of tf is read here, and "1" means a
                                // horizontal flip.
                                String tf = f.getAttribute("tf", "0,0,0,0,0");
                                String[] tfParts = tf.split(",");
                                boolean flip = tfParts.length > 1 && "1".equals(tfParts[1]);
                                int order = f.getIntAttribute("mo", 0);
                                TextureRegion baseRegion = meta.region;
                                // A copy, so flipping leaves the region shared through framesMap
                                // unchanged for other entries.
                                TextureRegion finalRegion = new TextureRegion(baseRegion);
                                int offsetX = meta.offsetX;
                                int offsetY = meta.offsetY;
                                if (flip) {
                                    finalRegion.flip(true, false);
                                    // Mirrors the offset across the frame width: with width 64,
                                    // region width 20 and offset 5, the sprite lands at 39.
                                    offsetX = width - finalRegion.getRegionWidth() - offsetX;
                                }
                                PlacedRegion pr = new PlacedRegion(finalRegion, offsetX, offsetY, packInner, tf, order);
                                // Groups entries as animation index, then frame number, then list,
                                // creating inner maps and lists on first use.
                                CollectionUtil.getOrCreate(CollectionUtil.getOrCreate(anims, animIdx, () -> new HashMap<>()),
                                        frameNum, () -> new ArrayList<>())
                                        .add(pr);
                            }
                        }
                        Map<Integer, OutfitFrameAnimation> frameAnimMap = new HashMap<>();
                        for (var e : anims.entrySet()) {
                            int animIdx = e.getKey();
                            Map<Integer, List<PlacedRegion>> frames = e.getValue();
                            // Frame numbers are 1-based: frame n goes to index n - 1, and numbers
                            // below 1 are never copied. Example: frames {1, 3} give three slots
                            // with index 1 left empty.
                            int maxFrame = Collections.max(frames.keySet());
                            TextureRegion[][] regions = new TextureRegion[maxFrame][];
                            Vector2[][] offsets = new Vector2[maxFrame][];
                            String[][] flagsArr = new String[maxFrame][];
                            int[][] spriteIds = new int[maxFrame][];
                            float[] durations = new float[maxFrame];
                            int[][] orderArr = new int[maxFrame][];
                            for (int i = 1; i <= maxFrame; i++) {
                                List<PlacedRegion> placed = frames.get(i);
                                // Gap frames get empty arrays and zero duration.
                                if (placed == null || placed.isEmpty()) {
                                    regions[i - 1] = new TextureRegion[0];
                                    offsets[i - 1] = new Vector2[0];
                                    flagsArr[i - 1] = new String[0];
                                    spriteIds[i - 1] = new int[0];
                                    durations[i - 1] = 0f;
                                    continue;
                                }
                                // Sorts by layer; the sort is stable, so equal layers keep their
                                // XML order.
                                Collections.sort(placed, new SpriteOrderComparator());
                                TextureRegion[] regs = new TextureRegion[placed.size()];
                                Vector2[] offs = new Vector2[placed.size()];
                                String[] flags = new String[placed.size()];
                                int[] ids = new int[placed.size()];
                                int[] orders = new int[placed.size()];
                                for (int j = 0; j < placed.size(); j++) {
                                    PlacedRegion pr = placed.get(j);
                                    regs[j] = pr.region;
                                    offs[j] = new Vector2(pr.x, pr.y);
                                    flags[j] = pr.flags;
                                    ids[j] = pr.layer;
                                    orders[j] = pr.order;
                                }
                                regions[i - 1] = regs;
                                offsets[i - 1] = offs;
                                flagsArr[i - 1] = flags;
                                spriteIds[i - 1] = ids;
                                orderArr[i - 1] = orders;
                                // Every filled frame gets the same fixed 0.1 duration.
                                durations[i - 1] = 0.1f;
                            }
                            OutfitFrameAnimation fa3 = new OutfitFrameAnimation(regions, offsets, flagsArr, spriteIds, orderArr, durations, true, false, 0, null);
                            frameAnimMap.put(animIdx, fa3);
                        }
                        // Pack id in the upper bits, slot id in the low byte.
                        int key = (packId << 8) | slotId;
                        outfits.put(key, new OutfitAnimationSet(key, frameAnimMap));
                    }
                } catch (Exception e) {
                    // A bad file is logged and skipped, and the scan goes on with the next one.
                    Gdx.app.error("OutfitLoader", "Falha ao parsear XML: " + e.getMessage(), e);
                }
            }
        }
    }

    public OutfitAnimationSet getOutfit(int key) {
        // Same lookup as outfitFor.
        return outfitFor(key);
    }
}
