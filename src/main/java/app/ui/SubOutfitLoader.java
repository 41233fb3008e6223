/*
 * Scans the packN folders under a base directory, reads the numbered XML files in each, loads
 * their textures through the AssetManager and builds Outfit objects keyed by outfit id. loadAll
 * drives the whole process, visiting packs and XML files in ascending numeric order. parseRegions
 * turns a file's images section into a map from local image ids to scaled regions with offsets,
 * and each x element is assembled from that map into frames, durations and offsets.
 * findTextureFile and parseScale locate whichever 1x, 2x or 4x variant of an image exists, and
 * scaleRatio rescales the XML coordinates to fit it. The outfits and outfitPackIds maps are shared
 * state: loadAll fills them and getOutfit reads them.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubOutfitLoader
{
    /**
     * This manager is shared with the caller; parseRegions queues textures here and blocks on
     * finishLoading, so anything else queued at that moment is loaded too.
     */
    private final AssetManager assets;
    private final String basePath; // Base dir containing the packN folders
    /**
     * Filled by loadAll; for each id it keeps the definition from the highest pack, as tracked in
     * outfitPackIds.
     */
    private final Map<Integer, Outfit> outfits = new HashMap<>();

    public SubOutfitLoader(AssetManager assets, String basePath) {
        this.assets = assets;
        // Backslashes become '/', so the paths built below by joining with '/' use a single
        // separator.
        this.basePath = basePath.replace('\\', '/');
    }

    /**
     * Used with matches(), so it accepts only names that are entirely digits, such as "12".
     */
    private static final Pattern DIGITS_PATTERN = Pattern.compile("\\d+");
    
    // Extract pack ID from folder name
    private static int parsePackId(FileHandle packDir) {
        try {
            // "pack12" gives 12; a name like "packA" fails to parse and gets id 0, so it sorts
            // first and has the lowest priority.
            return Integer.parseInt(packDir.name().replace("pack", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    // Compute scale ratio supporting 1x, 2x, and 4x variants
    private static float scaleRatio(int xmlScale, int actualScale) {
        // Non-positive scales count as 1x. For example, an XML written for 2x where only the 4x
        // file exists gives 4/2 = 2.0, so coordinates double; a 4x request served by the 1x file
        // gives 0.25.
        int src = (xmlScale <= 0) ? 1 : xmlScale;
        int tgt = (actualScale <= 0) ? 1 : actualScale;
        return (float) tgt / (float) src;
    }

    // Pattern to extract pack reference from file path (e.g., "pack5/something.png")
    private static final Pattern PACK_PATH_PATTERN = Pattern.compile("^(?:\\.?\\./)?pack(\\d+)/(.+)$");

    // Extract scale suffix from filename (.1, .2, or .4)
    private static int parseScale(String fileName) {
        // Reads the segment between the last two dots: "hero.2.png" gives 2, while "hero.png" or
        // "hero.3.png" fall through to the default of 1.
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot > 1) {
            int prevDot = fileName.lastIndexOf('.', lastDot - 1);
            if (prevDot >= 0) {
                String maybeScale = fileName.substring(prevDot + 1, lastDot);
                if ("1".equals(maybeScale) || "2".equals(maybeScale) || "4".equals(maybeScale)) {
                    return Integer.parseInt(maybeScale);
                }
            }
        }
        if (fileName.endsWith(".1.png")) return 1;
        if (fileName.endsWith(".2.png")) return 2;
        if (fileName.endsWith(".4.png")) return 4;
        return 1;
    }

    /**
     * Returns the exact requested file in pack packId if it exists, otherwise another scale
     * variant with the same base name, or null; callers then rescale according to the found file's
     * own suffix.
     */
    private FileHandle findTextureFile(int packId, String rawPath) {
        String primaryPackPath = basePath + "/pack" + packId + "/";
        String raw = rawPath.replace('\\', '/');

        // Always try the requested path first
        FileHandle directFile = Gdx.files.absolute(primaryPackPath + raw);
        if (directFile.exists()) return directFile;

        // Strips the scale and extension to get the base name: "hero.2.png" becomes "hero", and
        // "hero.png" also becomes "hero" through the else branch because it has only one dot.
        int requestedScale = parseScale(raw);
        String base = raw;
        int firstDot = base.lastIndexOf('.');
        int prevDot = base.lastIndexOf('.', firstDot - 1);
        if (firstDot > 0 && prevDot >= 0) {
            base = base.substring(0, prevDot);
        } else {
            int lastDot = base.lastIndexOf('.');
            if (lastDot > 0) base = base.substring(0, lastDot);
        }

        // Larger variants are tried first and the requested scale is skipped; for "hero.2.png" the
        // order is hero.4.png, then hero.1.png.
        int[] order = {4, 2, 1};
        for (int s : order) {
            if (s == requestedScale) continue;
            FileHandle f = Gdx.files.absolute(primaryPackPath + base + "." + s + ".png");
            if (f.exists()) return f;
        }

        return null;
    }

    // Load all textures referenced by a single XML file
    private Map<Integer, RegionEntry> parseRegions(XmlReader.Element root, int packId, int xmlPackId) {
        // Keys are the t ids. A repeated id in the same file overwrites the earlier entry, even
        // across different texture elements. When there is no images section the map stays empty,
        // so every frame in the file's outfits is dropped.
        Map<Integer, RegionEntry> textureMap = new HashMap<>();
        XmlReader.Element imagesElem = root.getChildByName("images");
        if (imagesElem == null) {
            return textureMap;
        }
        // Phase 1: Queue all missing textures for loading. Skip ones already loaded.
        List<PendingTexture> pending = new ArrayList<>();
        // Both phases iterate this same Array, which keeps the pending list aligned one-to-one
        // with the texture elements.
        Array<XmlReader.Element> textureElems = imagesElem.getChildrenByName("texture");

        for (XmlReader.Element texElem : textureElems) {
            String rawPath = texElem.getAttribute("file").replace('\\', '/');
            int imageScale = parseScale(rawPath);
            int usePackId = packId;
            String fileName = rawPath;

            // If path references another pack, load it from there
            Matcher matcher = PACK_PATH_PATTERN.matcher(rawPath);
            // An explicit packN/ prefix overrides the folder's pack id for this texture.
            if (matcher.matches()) {
                usePackId = Integer.parseInt(matcher.group(1));
                fileName = matcher.group(2);
            }

            FileHandle srcFile = findTextureFile(usePackId, fileName);

            // Retries in the pack named by the XML's packid attribute, but only for paths without
            // an explicit pack prefix.
            if (srcFile == null && !matcher.matches() && xmlPackId != usePackId) {
                srcFile = findTextureFile(xmlPackId, fileName);
            }

            // A missing texture aborts the whole XML file; loadAll catches the exception and logs
            // it.
            if (srcFile == null) {
                throw new GdxRuntimeException("Texture não encontrada: tentou pack "
                    + usePackId + ((xmlPackId != usePackId) ? " e pack " + xmlPackId : "")
                    + " para \"" + fileName + "\" base=" + basePath);
            }

            // The absolute path is the AssetManager key for both load and the later get, so a file
            // used by several XML files is queued only once.
            String resolvedPath = srcFile.file().getAbsolutePath().replace('\\', '/');
            // This is the scale of the file actually found, which can differ from the scale the
            // XML asked for.
            int actualScale = parseScale(srcFile.name());
            float ratio = scaleRatio(imageScale, actualScale);

            // Nearest filtering without mipmaps keeps pixel art sharp when it is scaled.
            if (!assets.isLoaded(resolvedPath, Texture.class)) {
                TextureLoader.TextureParameter p = new TextureLoader.TextureParameter();
                p.minFilter = Texture.TextureFilter.Nearest;
                p.magFilter = Texture.TextureFilter.Nearest;
                p.genMipMaps = false;
                assets.load(resolvedPath, Texture.class, p);
            }

            PendingTexture pt = new PendingTexture();
            pt.path = resolvedPath;
            pt.scale = ratio;
            pending.add(pt);
        }

        // Blocks until every queued asset is loaded, so the get calls in phase 2 succeed.
        assets.finishLoading();

        // Phase 2: Create all sub-regions now that textures are loaded.
        // This loop iterates in parallel with the first one to match elements and paths.
        int texIndex = 0;
        for (XmlReader.Element texElem : textureElems) {
            PendingTexture pt = pending.get(texIndex++);
            Texture tex = assets.get(pt.path, Texture.class);
            // Filter and wrap are applied again because a texture already loaded by other code may
            // have been loaded with different parameters.
            tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            tex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            float ratio = pt.scale;

            // Each t child is one sub-image: s is width and height, p is x and y in the XML's
            // scale, and o is an optional draw offset.
            for (XmlReader.Element partElem : texElem.getChildrenByName("t")) {
                int localId = partElem.getIntAttribute("id");
                String[] sizeArr = partElem.getAttribute("s").split(",");
                String[] posArr = partElem.getAttribute("p").split(",");

                int w = Integer.parseInt(sizeArr[0]);
                int h = Integer.parseInt(sizeArr[1]);
                int x = Integer.parseInt(posArr[0]);
                int y = Integer.parseInt(posArr[1]);

                // Example: with a ratio of 2.0, p="10,5" and s="32,32" give a region at 20,10
                // sized 64x64.
                int sx = Math.round(x * ratio);
                int sy = Math.round(y * ratio);
                int sw = Math.round(w * ratio);
                int sh = Math.round(h * ratio);

                TextureRegion region = new TextureRegion(tex, sx, sy, sw, sh);
                String[] offsetArr = partElem.getAttribute("o", "0,0").split(",");
                int offX = Integer.parseInt(offsetArr[0]);
                int offY = Integer.parseInt(offsetArr[1]);
                // Offsets are scaled by the same ratio so they stay proportional to the region.
                int scaledOffX = Math.round(offX * ratio);
                int scaledOffY = Math.round(offY * ratio);

                textureMap.put(localId, new RegionEntry(region, scaledOffX, scaledOffY));
            }
        }

        return textureMap;
    }

    public Outfit getOutfit(int id) {
        return outfits.get(id);
    }

    /**
     * Builds outfits from every numeric XML file in every packN directory directly under basePath.
     * A failure in one file is logged and the remaining files are still processed.
     */
    public void loadAll() {
        // List all pack directories
        FileHandle baseDir = DorvabexFiles.fromAbsolutePath(basePath);
        ArrayList<FileHandle> packDirs = new ArrayList<>();
        for (FileHandle f : baseDir.list()) {
            if (f.isDirectory() && f.name().startsWith("pack"))
                packDirs.add(f);
        }
        // Numeric ordering puts pack10 after pack2, which lets later packs win the priority check
        // below.
        Collections.sort(packDirs, (f1, f2) -> Integer.compare(parsePackId(f1), parsePackId(f2)));

        XmlReader xml = new XmlReader();
        for (FileHandle packDir : packDirs) {
            int packId = parsePackId(packDir);

            // Sort XML files numerically
            FileHandle[] xmlFiles = packDir.list("xml");
            // Numeric names sort ascending ("2" before "10"); non-numeric names become MAX_VALUE,
            // go last and are skipped in the loop below.
            Arrays.sort(xmlFiles, (f1, f2) -> {
                String k1 = f1.nameWithoutExtension();
                String k2 = f2.nameWithoutExtension();
                int n1 = DIGITS_PATTERN.matcher(k1).matches() ? Integer.parseInt(k1) : Integer.MAX_VALUE;
                int n2 = DIGITS_PATTERN.matcher(k2).matches() ? Integer.parseInt(k2) : Integer.MAX_VALUE;
                return Integer.compare(n1, n2);
            });

            for (FileHandle xmlFile : xmlFiles) {
                String name = xmlFile.nameWithoutExtension();
                if (!DIGITS_PATTERN.matcher(name).matches()) continue;
                try {
                    String xmlString = xmlFile.readString("UTF-8");
                    // A leading UTF-8 byte order mark is removed so parsing starts at the first
                    // tag.
                    if (!xmlString.isEmpty() && xmlString.charAt(0) == '\uFEFF')
                        xmlString = xmlString.substring(1);
                    XmlReader.Element root = xml.parse(xmlString);
                    // Files without a suboutfits element are ignored. Its packid attribute,
                    // defaulting to the folder's id, is the fallback pack for textures.
                    XmlReader.Element sub = root.getChildByName("suboutfits");
                    if (sub == null) continue;

                    // Carrega TODAS as texturas + offsets deste XML
                    Map<Integer, RegionEntry> textureMap = parseRegions(root, packId, sub.getIntAttribute("packid", packId));

                    // Processa TODOS os outfits <x> deste XML
                    for (XmlReader.Element outfitElem : sub.getChildrenByName("x")) {
                        // si is the outfit id; if it is missing or not numeric, an exception drops
                        // the rest of this file.
                        int outfitId = outfitElem.getIntAttribute("si");
                        XmlReader.Element lightElem = outfitElem.getChildByName("light");
                        int lightStrength = 0;
                        Color lightColor = null;

                        if (lightElem != null) {
                            lightStrength = lightElem.getIntAttribute("s", 0);
                            // c must hold four 0–255 components; "255,128,0,255" becomes roughly
                            // (1.0, 0.5, 0.0, 1.0).
                            String[] c = lightElem.getAttribute("c").split(",");
                            // Colors from XML are 0–255; convert to 0–1 for LibGDX
                            lightColor = new Color(
                                Integer.parseInt(c[0]) / 255f,
                                Integer.parseInt(c[1]) / 255f,
                                Integer.parseInt(c[2]) / 255f,
                                Integer.parseInt(c[3]) / 255f
                            );
                        }

                        Array<TextureRegion> frames = new Array<>();
                        Array<Vector2> offsets = new Array<>();
                        Array<Float> newWeights = new Array<>();

                        // Frames from all a actions are concatenated into the single sequence that
                        // Outfit cycles through.
                        for (XmlReader.Element actionElem : outfitElem.getChildrenByName("a")) {
                            for (XmlReader.Element frame : actionElem.getChildrenByName("f")) {
                                int imageId = frame.getIntAttribute("id");
                                RegionEntry entry = textureMap.get(imageId);
                                // A frame whose id is absent from this file's images is dropped
                                // together with its duration.
                                if (entry == null) continue;

                                frames.add(entry.region);
                                offsets.add(new Vector2(entry.offsetX, entry.offsetY));

                                // p starts with a duration in milliseconds. "200,1" and "200-400"
                                // both take 200, giving 0.2 s, and a missing p defaults to 150,
                                // giving 0.15 s.
                                String p = frame.getAttribute("p", "150");
                                String weightStr = p.contains(",") ? p.split(",")[0] : (p.contains("-") ? p.split("-")[0] : p);
                                float weight = Integer.parseInt(weightStr) / 1000f;
                                newWeights.add(weight);
                            }
                        }

                        // An outfit with no resolved frames is not registered, so any earlier
                        // definition stays in place.
                        if (frames.size == 0) continue;

                        TextureRegion[] regionArray = frames.toArray(TextureRegion.class);
                        float[] weights = new float[newWeights.size];
                        for (int i = 0; i < newWeights.size; i++) weights[i] = newWeights.get(i);

                        // Offsets become int arrays parallel to regionArray and weights, so index
                        // i describes frame i.
                        int[] xs = new int[offsets.size];
                        int[] ys = new int[offsets.size];
                        for (int i = 0; i < offsets.size; i++) {
                            xs[i] = (int) offsets.get(i).x;
                            ys[i] = (int) offsets.get(i).y;
                        }

                        // Only replace if this pack has an equal or higher priority
                        Integer existingPack = outfitPackIds.get(outfitId);
                        // Packs are visited in ascending order, so the highest pack wins. Within
                        // one pack the ids compare equal, so a later XML file replaces an earlier
                        // one.
                        if (existingPack == null || packId >= existingPack) {
                            outfits.put(outfitId, new Outfit(
                                outfitId,
                                regionArray,
                                weights,
                                xs,
                                ys,
                                lightStrength,
                                lightColor
                            ));
                            outfitPackIds.put(outfitId, packId);
                        }
                    }
                } catch (Exception e) {
                    // Outfits already registered from this file before the failure remain in the
                    // map.
                    Gdx.app.error("SubOutfitLoader", "Erro ao parsear " + xmlFile.path(), e);
                }
            }
        }
    }

    /**
     * Delegates to getOutfit and returns null for an id that no file defined or before loadAll has
     * run.
     */
    public Outfit findOutfit(int lookType) {
        return getOutfit(lookType);
    }

    // Track which pack last defined each outfit id
    private final Map<Integer, Integer> outfitPackIds = new HashMap<>();
}
