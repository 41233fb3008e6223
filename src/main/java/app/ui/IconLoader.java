/*
 * Scans pack directories under a base path, turns each numbered XML descriptor into texture
 * regions and icon animations, and caches them by a combined id. loadAll drives the work:
 * parseTextures finds each texture with resolveFile, loads it through the shared AssetManager and
 * cuts inset regions with createRegion, and loadAll then assembles frames, durations, offsets and
 * light data into IconAnimation objects. getIcon and findIcon return null until loadAll has run,
 * or for ids that no descriptor defined. An exception inside one descriptor is logged and the rest
 * of that file is abandoned.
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

public class IconLoader {

    /**
     * Matches the whole name, so '12' passes but '12a' or an empty name do not; used to pick
     * descriptor files.
     */
    private static final java.util.regex.Pattern DIGITS = java.util.regex.Pattern.compile("\\d+");

    private final AssetManager assets;
    private final String basePath;
    private final Map<Integer, IconAnimation> icons = new HashMap<>();

    public IconLoader(AssetManager assets, String basePath) {
        this.assets = assets;
        this.basePath = basePath;
    }

    /**
     * Returns the first existing file in a fixed search order, or null. For 'a.4.png' and packId 7
     * it tries pack7/a.4.png, pack7/a.2.png and pack7/a.1.png, then the same three names in pack1
     * through pack99. Names that contain a slash or backslash are first tried relative to basePath
     * itself.
     */
    static FileHandle resolveFile(String basePath, String file, int packId) {
        if (file.contains("/") || file.contains("\\")) {
            FileHandle h = Gdx.files.absolute(basePath + "/" + file.replace('\\', '/'));
            if (h.exists()) return h;
            h = Gdx.files.absolute((basePath + "/" + file).replace('\\', '/'));
            if (h.exists()) return h;
        }
        String direct = basePath + "/pack" + packId + "/" + file;
        FileHandle h = Gdx.files.absolute(direct);
        if (h.exists()) return h;

        if (file.endsWith(".4.png")) {
            h = Gdx.files.absolute(basePath + "/pack" + packId + "/" + file.replace(".4.png", ".2.png"));
            if (h.exists()) return h;
            h = Gdx.files.absolute(basePath + "/pack" + packId + "/" + file.replace(".4.png", ".1.png"));
            if (h.exists()) return h;
        }

        // The fallback scan covers pack numbers 1 to 99 only, so a file that exists only in a
        // higher-numbered pack is not found here.
        for (int other = 1; other <= 99; other++) {
            h = Gdx.files.absolute(basePath + "/pack" + other + "/" + file);
            if (h.exists()) return h;
            if (file.endsWith(".4.png")) {
                h = Gdx.files.absolute(basePath + "/pack" + other + "/" + file.replace(".4.png", ".2.png"));
                if (h.exists()) return h;
                h = Gdx.files.absolute(basePath + "/pack" + other + "/" + file.replace(".4.png", ".1.png"));
                if (h.exists()) return h;
            }
        }
        return null;
    }

    /**
     * Must run before any lookup. It fills icons and, through parseTextures, blocks on the
     * AssetManager until every queued asset is loaded.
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
                    if (!xmlStr.isEmpty() && xmlStr.charAt(0) == 0xFEFF) {
                        xmlStr = xmlStr.substring(1);
                    }
                    XmlReader.Element root = reader.parse(xmlStr);
                    XmlReader.Element iconsEl = root.getChildByName("icons");
                    // A descriptor without an icons element adds nothing and is skipped before any
                    // texture is loaded.
                    if (iconsEl == null) continue;

                    int packId = iconsEl.getIntAttribute("packid");
                    Map<Integer, IconFrame> frames = parseTextures(root, packId);

                    for (XmlReader.Element x : iconsEl.getChildrenByName("x")) {
                        int si = x.getIntAttribute("si");
                        // Each x element needs an a child; its f children list frame ids in
                        // playback order.
                        Array<XmlReader.Element> fEls = x.getChildByName("a").getChildrenByName("f");

                        XmlReader.Element lightEl = x.getChildByName("light");
                        int size = 0;
                        Color color = null;
                        if (lightEl != null) {
                            size = lightEl.getIntAttribute("s", 0);
                            // The c attribute holds four comma-separated 0-255 channels in r,g,b,a
                            // order, so '255,128,0,255' becomes (1.0, ~0.502, 0.0, 1.0).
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
                            // A frame id that parseTextures did not define leaves fr null, and the
                            // exception on the next line sends the rest of this file to the catch.
                            IconFrame fr = frames.get(id);
                            regions.add(fr.region);
                            offsets.add(new Vector2(fr.offsetX, fr.offsetY));

                            // Frame time in milliseconds, 150 when absent. For a list or a range
                            // only the first number is used, so '100,200' and '80-120' give 100
                            // and 80, stored as 0.1 and 0.08 seconds.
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
                        // Pack id goes in the upper bits and si in the low eight, so packid 3 with
                        // si 5 gives 3*256+5 = 773. A later descriptor that produces the same id
                        // replaces the earlier entry.
                        int id = (packId << 8) | si;
                        IconAnimation anim = new IconAnimation(id, frameRegions, durations, offsetX, offsetY, size, color);
                        icons.put(id, anim);
                    }

                } catch (Exception e) {
                    Gdx.app.error("IconLoader", "Erro ao parsear " + xml.path(), e);
                }
            }
        }
    }

    /**
     * Builds a map from texture-entry id to frame for one descriptor, or returns an empty map when
     * there is no images element. A texture file that resolveFile cannot find throws, which
     * abandons the whole descriptor in loadAll.
     */
    private Map<Integer, IconFrame> parseTextures(XmlReader.Element root, int packId) {
        Map<Integer, IconFrame> map = new HashMap<>();
        XmlReader.Element imagesEl = root.getChildByName("images");
        if (imagesEl == null) {
            return map;
        }
        List<String> paths = new ArrayList<>();
        for (XmlReader.Element t : imagesEl.getChildrenByName("texture")) {
            String rel = t.getAttribute("file");
            FileHandle img = resolveFile(basePath, rel, packId);
            if (img == null) {
                throw new GdxRuntimeException(
                        "Texture n\u00e3o encontrada: file=\"" + rel + "\" pack=" + packId + " base=" + basePath);
            }
            String loadPath = img.file().getAbsolutePath();
            // A texture already held by the manager is reused, so descriptors that name the same
            // file share one Texture.
            if (!assets.isLoaded(loadPath, Texture.class)) {
                assets.load(loadPath, Texture.class);
            }
            paths.add(loadPath);
        }
        // Blocks until every queued asset is loaded, because the second pass below needs the
        // textures to be present.
        assets.finishLoading();

        int idx = 0;
        // Walks the texture elements again in the same order as the first loop, so idx pairs each
        // element with the path it queued.
        for (XmlReader.Element t : imagesEl.getChildrenByName("texture")) {
            Texture tex = assets.get(paths.get(idx++), Texture.class);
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
                TextureRegion region = createRegion(tex, x, y, w, h, 0.1f);

                // Optional per-frame draw offset written as 'x,y', zero when absent. A repeated id
                // overwrites the earlier entry.
                String offsetAttr = te.getAttribute("o", "0,0");
                String[] offsetParts = offsetAttr.split(",");
                int offsetX = Integer.parseInt(offsetParts[0]);
                int offsetY = Integer.parseInt(offsetParts[1]);

                map.put(id, new IconFrame(region, offsetX, offsetY));
            }
        }
        return map;
    }

    /**
     * Shrinks the region's texture coordinates by inset texels on each side so that sampling stays
     * inside the cell. For a 256-pixel-wide texture with x 32, w 16 and inset 0.1, u = 32.1/256
     * and u2 = 47.9/256.
     */
    private static TextureRegion createRegion(Texture tex, int x, int y, int w, int h, float inset) {
        TextureRegion region = new TextureRegion(tex, x, y, w, h);
        float invWidth = 1f / tex.getWidth();
        float invHeight = 1f / tex.getHeight();
        region.setRegion((x + inset) * invWidth,
                (y + inset) * invHeight,
                (x + w - inset) * invWidth,
                (y + h - inset) * invHeight);
        return region;
    }

    public IconAnimation getIcon(int id) {
        return icons.get(id);
    }

    /**
     * Same lookup as getIcon; returns null for an id that was never loaded.
     */
    public IconAnimation findIcon(int id) {
        return getIcon(id);
    }

}
