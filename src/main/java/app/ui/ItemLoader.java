/*
 * Loads item sprite animations from the same pack layout as IconLoader: numbered XML descriptors
 * in pack directories, each with an items element and an images element. loadAll parses one
 * descriptor at a time. parseTextures resolves textures through AssetLocator.resolveAsset, loads
 * them via the shared AssetManager and cuts inset regions, and loadAll assembles the frames into
 * SpriteAnimation objects keyed by a combined id. getItem returns null until loadAll has run, or
 * for ids that no descriptor produced. An exception inside one descriptor is logged and ends work
 * on that file.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemLoader {

    /**
     * Matches whole base names only, so '7.xml' is read and 'items.xml' is skipped.
     */
    private static final java.util.regex.Pattern DIGITS = java.util.regex.Pattern.compile("\\d+");

    private final AssetManager assets;
    private final String basePath;
    private final Map<Integer, SpriteAnimation> items = new HashMap<>();

    public ItemLoader(AssetManager assets, String basePath) {
        this.assets = assets;
        this.basePath = basePath;
    }

    /**
     * Walks each directory under basePath whose name begins with 'pack'. Items already stored from
     * a descriptor stay if a later element in that file fails.
     */
    public void loadAll() {
        FileHandle dir = DorvabexFiles.fromAbsolutePath(basePath);
        XmlReader reader = new XmlReader();

        for (FileHandle pack : dir.list()) {
            if (!pack.isDirectory() || !pack.name().startsWith("pack")) continue;
            for (FileHandle xml : pack.list("xml")) {
                if (!DIGITS.matcher(xml.nameWithoutExtension()).matches()) continue;
                try {
                    String xmlStr = xml.readString("UTF-8");
                    if (!xmlStr.isEmpty() && xmlStr.charAt(0) == '\uFEFF') {
                        xmlStr = xmlStr.substring(1);
                    }
                    XmlReader.Element root = reader.parse(xmlStr);
                    XmlReader.Element itemsEl = root.getChildByName("items");
                    // Files without an items element are skipped before any texture is requested.
                    if (itemsEl == null) continue;

                    int packId = itemsEl.getIntAttribute("packid");
                    Map<Integer, ItemFrame> frames = parseTextures(root, packId);

                    for (XmlReader.Element x : itemsEl.getChildrenByName("x")) {
                        int si = x.getIntAttribute("si");
                        // Requires an a child under each x; its f children give frame ids in play
                        // order, and a missing a aborts the rest of the file.
                        Array<XmlReader.Element> fEls = x.getChildByName("a").getChildrenByName("f");

                        XmlReader.Element lightEl = x.getChildByName("light");
                        int size = 0;
                        Color color = null;
                        if (lightEl != null) {
                            size = lightEl.getIntAttribute("s", 0);
                            // Light color is four 0-255 integers in r,g,b,a order, so
                            // '0,0,255,128' becomes (0, 0, 1.0, ~0.502). Size stays 0 and color
                            // stays null when no light element exists.
                            String[] parts = lightEl.getAttribute("c").split(",");
                            float r = Integer.parseInt(parts[0]) / 255f;
                            float g = Integer.parseInt(parts[1]) / 255f;
                            float b = Integer.parseInt(parts[2]) / 255f;
                            float a = Integer.parseInt(parts[3]) / 255f;
                            color = new Color(r, g, b, a);
                        }

                        Array<TextureRegion> regions = new Array<>();
                        Array<Vector2> offsets = new Array<>();
                        Array<Float> dur = new Array<>();
                        for (XmlReader.Element f : fEls) {
                            int id = f.getIntAttribute("id");
                            // An f id missing from the frame map leaves fr null, and the failure
                            // on the next line ends this descriptor through the catch.
                            ItemFrame fr = frames.get(id);
                            regions.add(fr.region);
                            offsets.add(new Vector2(fr.offsetX, fr.offsetY));

                            // Milliseconds with a default of 150. Only the first value of a list
                            // ('90,120') or a range ('90-120') is kept, giving 0.09 seconds.
                            String pStr = f.getAttribute("p", "150");
                            if (pStr.contains(",")) {
                                pStr = pStr.split(",")[0];
                            } else if (pStr.contains("-")) {
                                pStr = pStr.split("-")[0];
                            }
                            int ms = Integer.parseInt(pStr);
                            dur.add(ms / 1000f);
                        }
                        TextureRegion[] frameRegions = regions.toArray(TextureRegion.class);
                        float[] durations = new float[dur.size];
                        for (int i = 0; i < dur.size; i++) {
                            durations[i] = dur.get(i);
                        }
                        int[] offsetX = new int[offsets.size];
                        int[] offsetY = new int[offsets.size];
                        for (int i = 0; i < offsets.size; i++) {
                            offsetX[i] = (int) offsets.get(i).x;
                            offsetY[i] = (int) offsets.get(i).y;
                        }
                        // Pack id is shifted above the low eight bits that hold si, so packid 2
                        // with si 10 gives 522. A duplicate id from another descriptor replaces
                        // the earlier item.
                        int id = (packId << 8) | si;
                        SpriteAnimation anim = new SpriteAnimation(id, frameRegions, durations, offsetX, offsetY, size, color);
                        items.put(id, anim);
                    }

                } catch (Exception e) {
                    Gdx.app.error("ItemLoader", "Erro ao parsear " + xml.path(), e);
                }
            }
        }
    }

    /**
     * Returns a map from texture-entry id to frame for one descriptor, empty when there is no
     * images element. A file that cannot be resolved throws, and loadAll abandons the descriptor.
     */
    private Map<Integer, ItemFrame> parseTextures(XmlReader.Element root, int packId) {
        Map<Integer, ItemFrame> map = new HashMap<>();
        XmlReader.Element imagesEl = root.getChildByName("images");
        if (imagesEl == null) return map;
        List<String> paths = new ArrayList<>();
        for (XmlReader.Element t : imagesEl.getChildrenByName("texture")) {
            String rel = t.getAttribute("file");
            FileHandle img = AssetLocator.resolveAsset(basePath, rel, packId);
            if (img == null) {
                throw new GdxRuntimeException(
                        "Texture n\u00e3o encontrada: file=\"" + rel + "\" pack=" + packId + " base=" + basePath);
            }
            String loadPath = img.file().getAbsolutePath();
            if (!assets.isLoaded(loadPath, Texture.class)) {
                assets.load(loadPath, Texture.class);
            }
            paths.add(loadPath);
        }
        // Waits for every queued asset so the textures exist for the second pass, which reads the
        // texture elements again in the same order to pair each one with its queued path.
        assets.finishLoading();

        int idx = 0;
        for (XmlReader.Element t : imagesEl.getChildrenByName("texture")) {
            String path = paths.get(idx++);
            Texture tex = assets.get(path, Texture.class);
            // Nearest filtering and edge clamping are set on the Texture that the manager holds,
            // so they apply to every other user of that managed texture.
            tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            tex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            int texWidth = tex.getWidth();
            int texHeight = tex.getHeight();
            for (XmlReader.Element te : t.getChildrenByName("t")) {
                int id = te.getIntAttribute("id");
                String s = te.getAttribute("s");
                String[] wh = s.split(",");
                int w = Integer.parseInt(wh[0]);
                int h = Integer.parseInt(wh[1]);
                String p = te.getAttribute("p");
                String[] pi = p.split(",");
                int x = Integer.parseInt(pi[0]);
                int y = Integer.parseInt(pi[1]);
                TextureRegion region = new TextureRegion(tex, x, y, w, h);
                // A quarter-texel inset in UV space on each side. On a 128-pixel-wide texture,
                // insetX = 0.25/128 ≈ 0.00195, which keeps nearest sampling inside the cell's own
                // pixels.
                float insetX = 0.25f / texWidth;
                float insetY = 0.25f / texHeight;
                region.setU(region.getU() + insetX);
                region.setV(region.getV() + insetY);
                region.setU2(region.getU2() - insetX);
                region.setV2(region.getV2() - insetY);

                // Optional draw offset written as 'x,y', default 0,0. A repeated t id overwrites
                // the earlier frame.
                String offsetAttr = te.getAttribute("o", "0,0");
                String[] offsetParts = offsetAttr.split(",");
                int offsetX = Integer.parseInt(offsetParts[0]);
                int offsetY = Integer.parseInt(offsetParts[1]);

                map.put(id, new ItemFrame(region, offsetX, offsetY));
            }
        }
        return map;
    }

    public SpriteAnimation getItem(int id) {
        return items.get(id);
    }
}
