/*
 * Builds frame animations from XML files kept in numbered pack directories under a base path, and
 * holds them by their si attribute for getEffect. loadEffects walks the packs in ascending number
 * and, inside each pack, the XML files named by a number. For each file, loadImages queues every
 * listed texture on the AssetManager, waits for all of them, and cuts frame regions with offsets
 * keyed by frame id. The file's effect entries then pick those regions by id. The effects and
 * effectPacks maps are shared across files, so an si seen again replaces the earlier one unless
 * that one came from a higher pack number.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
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

public class EffectLoader {
    /**
     * Checks a whole name for XML file names. It is used with matches(), so "12345" passes and
     * "12a" does not.
     */
    private static final Pattern digitsPattern = Pattern.compile("\\d+");
    /**
     * Matches an explicit pack prefix on a texture path, with an optional "./" or "../" before it:
     * "pack700/xyz.4.png" gives group 1 "700" and group 2 "xyz.4.png".
     */
    private static final Pattern packPathPattern = Pattern.compile("^(?:\\.?\\./)?pack(\\d+)/(.+)$");

    /**
     * Holds the loaded animations by si. Only loadEffects fills it, so getEffect returns null
     * before loading or for an si never loaded.
     */
    private final Map<Integer, EffectAnimation> effects = new HashMap<>();
    /**
     * Records the pack directory number each stored effect came from; later files are compared
     * against it to decide replacement.
     */
    private final Map<Integer, Integer> effectPacks = new HashMap<>(); // si -> packNumber

    private final String basePath;
    private final AssetManager assetManager;

    public EffectLoader(AssetManager assetManager, String basePath) {
        this.assetManager = assetManager;
        // Backslashes become forward slashes so the pack paths built with "/" in resolveFile use
        // one separator.
        this.basePath = basePath.replace('\\', '/');
    }

    public EffectAnimation getEffect(int index) {
        return effects.get(index);
    }

    /**
     * The maps are not cleared first, so calling this again loads on top of what is held. Because
     * the stored pack number for each si is then equal, every reloaded effect replaces its old
     * version.
     */
    public void loadEffects() {
        FileHandle root = DorvabexFiles.fromAbsolutePath(basePath);
        XmlReader xml = new XmlReader();

        // Coleta e ordena "pack*"
        ArrayList<FileHandle> packs = new ArrayList<>();
        // Only directories whose name starts with "pack" are taken; list() gives no guaranteed
        // order, hence the sort.
        for (FileHandle h : root.list()) {
            if (h.isDirectory() && h.name().startsWith("pack")) packs.add(h);
        }
        // Sorts in ascending pack number, so higher packs come later and overwrite lower ones. A
        // name with no number after "pack" counts as 0 and sorts first.
        Collections.sort(packs, (a, b) -> {
            int ia = parsePackId(a), ib = parsePackId(b);
            return Integer.compare(ia, ib);
        });

        for (FileHandle pack : packs) {
            int packId = parsePackId(pack);

            // Arquivos XML nomeados por NÚMERO (ex.: 12345.xml)
            FileHandle[] xmls = pack.list("xml");
            // Numeric names sort by value ("9" before "10"). Other names go last as
            // Integer.MAX_VALUE and are skipped by the check below.
            Arrays.sort(xmls, (a, b) -> {
                String na = a.nameWithoutExtension(), nb = b.nameWithoutExtension();
                int xa = digitsPattern.matcher(na).matches() ? Integer.parseInt(na) : Integer.MAX_VALUE;
                int xb = digitsPattern.matcher(nb).matches() ? Integer.parseInt(nb) : Integer.MAX_VALUE;
                return Integer.compare(xa, xb);
            });

            for (FileHandle xmlFile : xmls) {
                String base = xmlFile.nameWithoutExtension();
                if (!digitsPattern.matcher(base).matches()) continue;

                // A failure in one file is logged below and only that file is skipped; this
                // includes a missing texture thrown from loadImages or a bad number in an
                // attribute. Effects stored before the failure stay.
                try {
                    String safeXml = xmlFile.readString("UTF-8");
                    // Drops a leading byte order mark character so parsing starts at the markup.
                    if (!safeXml.isEmpty() && safeXml.charAt(0) == '\uFEFF') safeXml = safeXml.substring(1);

                    XmlReader.Element xmlRoot = xml.parse(safeXml);
                    // A file without an effects element is skipped before any of its textures are
                    // loaded.
                    XmlReader.Element effectsEl = xmlRoot.getChildByName("effects");
                    if (effectsEl == null) continue;

                    // This is the pack tried for textures not found in this pack; the packid
                    // attribute sets it. Without that attribute it equals packId, so loadImages
                    // makes no second try.
                    int fallbackPackId = effectsEl.getIntAttribute("packid", packId);

                    // ---- CARREGA TEXTURAS DO PACK (com overrides pack\d+/...) ----
                    Map<Integer, RegionSlot> slots = loadImages(xmlRoot, packId, fallbackPackId);

                    // ---- MONTA EFFECTS (se já existir de packs anteriores, substitui pelo maior número de pack) ----
                    for (XmlReader.Element x : effectsEl.getChildrenByName("x")) {
                        // There is no default here, so a missing si makes getIntAttribute throw,
                        // which drops the rest of this file through the catch.
                        final int si = x.getIntAttribute("si");

                        XmlReader.Element a = x.getChildByName("a");
                        if (a == null) continue;

                        Array<XmlReader.Element> frameEls = a.getChildrenByName("f");
                        Array<TextureRegion> regionsA = new Array<>();
                        Array<Vector2> offsetsA = new Array<>();
                        Array<Float> durationsA = new Array<>();

                        for (XmlReader.Element f : frameEls) {
                            // Frame ids refer to the "t" ids of this file's textures. Frames with
                            // no such id are dropped, so an animation can have fewer frames than
                            // listed.
                            final int fid = f.getIntAttribute("id");
                            RegionSlot slot = slots.get(fid);
                            if (slot == null) continue; // frame não existe neste pack

                            regionsA.add(slot.region);
                            offsetsA.add(new Vector2(slot.offsetX, slot.offsetY));

                            // Frame time is in milliseconds and defaults to 150. For a list or a
                            // range only the first number counts, so "100,200" or "100-300" gives
                            // 100, which becomes 0.1 seconds.
                            String ptxt = f.getAttribute("p", "150");
                            if (ptxt.contains(",")) ptxt = ptxt.split(",")[0];
                            else if (ptxt.contains("-")) ptxt = ptxt.split("-")[0];
                            durationsA.add(Integer.parseInt(ptxt) / 1000f);
                        }

                        // An effect with no resolvable frame is not stored, which leaves any
                        // earlier version from a lower pack in place.
                        if (regionsA.size == 0) continue;

                        TextureRegion[] regions = regionsA.toArray(TextureRegion.class);
                        float[] durations = new float[durationsA.size];
                        for (int i = 0; i < durations.length; i++) durations[i] = durationsA.get(i);

                        // Offsets were stored as Vector2 floats made from ints, so the casts give
                        // back the same values.
                        int[] xoff = new int[offsetsA.size];
                        int[] yoff = new int[offsetsA.size];
                        for (int i = 0; i < offsetsA.size; i++) {
                            xoff[i] = (int) offsetsA.get(i).x;
                            yoff[i] = (int) offsetsA.get(i).y;
                        }

                        // regra de substituição: maior packId vence
                        Integer curPack = effectPacks.get(si);
                        // Equal pack numbers also replace. Within one pack, a later file (higher
                        // numeric name) therefore wins for a repeated si.
                        if (curPack == null || packId >= curPack) {
                            if (curPack != null) {
                                Gdx.app.log("EffectLoader", "Substituindo effect si=" + si + " do pack " + curPack + " pelo do pack " + packId + ".");
                            }
                            effects.put(si, new EffectAnimation(si, regions, durations, xoff, yoff));
                            effectPacks.put(si, packId);
                        } else {
                            Gdx.app.log("EffectLoader", "Ignorando effect si=" + si + " do pack " + packId + " (já existe do pack " + curPack + ").");
                        }
                    }

                } catch (Exception e) {
                    Gdx.app.error("EffectLoader", "Erro ao parsear " + xmlFile.path(), e);
                }
            }
        }
    }

    // ---- LOADER DE IMAGENS COM OVERRIDE DE PACK ----
    private Map<Integer, RegionSlot> loadImages(XmlReader.Element root, int packId, int fallbackPackId) {
        // Returns regions keyed by the "t" id. An XML with no images element gives an empty map,
        // so every frame of its effects is dropped. A later t with an id already seen overwrites
        // the earlier one.
        Map<Integer, RegionSlot> slots = new HashMap<>();
        XmlReader.Element images = root.getChildByName("images");
        if (images == null) return slots;

        // Holds one entry per texture element, in document order. The second pass reads it by
        // position, so both loops must walk the same children in the same order.
        final List<TextureEntry> texEntries = new ArrayList<TextureEntry>();

        // 1) disparar loads
        for (XmlReader.Element t : images.getChildrenByName("texture")) {
            String fileAttr = t.getAttribute("file").replace('\\', '/'); // ex.: "image.4.png" ou "pack700/xyz.4.png"
            // This is the scale the XML asks for, taken from the file name; its crop numbers are
            // in pixels of that scale.
            int desiredScale = parseScale(fileAttr);

            // override explícito: packN/...
            int texturePack = packId;
            String rel = fileAttr;
            Matcher m = packPathPattern.matcher(fileAttr);
            if (m.matches()) {
                texturePack = Integer.parseInt(m.group(1));
                rel = m.group(2);
            }

            // tenta no pack forçado (se houver) ou no packId atual; sem override, tenta ainda o fallback
            FileHandle handle = resolveFile(texturePack, rel);
            // The fallback pack is tried only for paths without an explicit pack prefix, and only
            // when it differs from the pack already tried.
            if (handle == null && !m.matches() && fallbackPackId != texturePack) {
                handle = resolveFile(fallbackPackId, rel);
            }

            // This exception reaches the catch in loadEffects, which logs it and skips the whole
            // XML file. Since no effect of the file is stored yet, one missing image drops all of
            // them.
            if (handle == null) {
                throw new GdxRuntimeException("Texture não encontrada: pack=" + texturePack
                    + (fallbackPackId != texturePack ? (", fallback=" + fallbackPackId) : "")
                    + " file=\"" + rel + "\" base=" + basePath);
            }

            // The absolute path is the AssetManager key, so a file reached from several XMLs or
            // packs is loaded once and shared.
            String key = handle.file().getAbsolutePath().replace('\\','/'); // usa a chave absoluta
            // The ratio is the found file's scale over the requested scale. If "image.4.png" is
            // requested but "image.2.png" is found, the factor is 2/4 = 0.5 and the crops and
            // offsets are halved.
            float scaleFactor = computeScale(desiredScale, parseScale(handle.name()));

            // A texture already loaded by an earlier file is reused as it is, without being queued
            // again.
            if (!assetManager.isLoaded(key, Texture.class)) {
                TextureLoader.TextureParameter p = new TextureLoader.TextureParameter();
                p.minFilter = Texture.TextureFilter.Nearest;
                p.magFilter = Texture.TextureFilter.Nearest;
                p.genMipMaps = false;
                assetManager.load(key, Texture.class, p);
            }

            TextureEntry entry = new TextureEntry();
            entry.path = key;
            entry.scale = scaleFactor;
            texEntries.add(entry);
        }

        // 2) bloquear até carregar tudo
        assetManager.finishLoading();

        // 3) montar frames na mesma ordem
        int idx = 0;
        for (XmlReader.Element t : images.getChildrenByName("texture")) {
            // idx walks texEntries in step with the texture elements, pairing each element with
            // the path and scale found for it in the first pass.
            TextureEntry te = texEntries.get(idx++);
            Texture tex = assetManager.get(te.path, Texture.class);
            // Set again here because a reused texture may have been loaded with other parameters.
            // This way every region returned draws with nearest filtering and clamped edges.
            tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            tex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

            float f = te.scale;

            for (XmlReader.Element i : t.getChildrenByName("t")) {
                int id = i.getIntAttribute("id");
                // s is "width,height" and p is "x,y", both at the requested scale. Both are
                // required; a value without a comma fails on index 1 and ends the file.
                String[] s = i.getAttribute("s").split(",");
                String[] p = i.getAttribute("p").split(",");
                // The XML's pixels are at the requested scale; the found file's are f times them.
                int w = Math.round(Integer.parseInt(s[0]) * f), h = Math.round(Integer.parseInt(s[1]) * f);

                // With f = 0.5, s "64,33" and p "10,20" give a 32 by 17 crop at 5,10, since
                // Math.round takes 16.5 up to 17.
                TextureRegion region = cropRegion(
                    tex,
                    Math.round(Integer.parseInt(p[0]) * f),
                    Math.round(Integer.parseInt(p[1]) * f),
                    w, h,
                    0.1f // inset de 0.1px
                );

                // The offset defaults to 0,0 and is scaled like the crop, so it is in the found
                // file's pixels.
                String[] o = i.getAttribute("o", "0,0").split(",");
                int ox = Integer.parseInt(o[0]);
                int oy = Integer.parseInt(o[1]);

                int scaledOX = Math.round(ox * f);
                int scaledOY = Math.round(oy * f);

                slots.put(id, new RegionSlot(region, scaledOX, scaledOY));
            }
        }

        return slots;
    }

    // --- helpers ---

    private FileHandle resolveFile(int packId, String fileInXml) {
        // Returns the file as written if it exists, otherwise the same name at scale 4, then 2,
        // then 1, or null if none exists. The pack directory is built from basePath, not from the
        // handles listed in loadEffects.
        String packDir = basePath + "/pack" + packId + "/";
        String relNorm = fileInXml.replace('\\', '/');

        // 1) caminho exato conforme XML
        FileHandle direct = Gdx.files.absolute(packDir + relNorm);
        if (direct.exists()) return direct;

        // 2) tentar variantes de escala: 4, 2, 1
        int reqScale = parseScale(relNorm);
        // base is the path without scale and extension: "fx/xyz.4.png" gives "fx/xyz", and
        // "xyz.png", with a single dot, gives "xyz".
        String base = relNorm;
        int lastDot = relNorm.lastIndexOf('.');
        int secondLastDot = relNorm.lastIndexOf('.', lastDot - 1);
        if (lastDot > 0 && secondLastDot >= 0) base = relNorm.substring(0, secondLastDot);
        else {
            int dotPng = relNorm.lastIndexOf('.');
            if (dotPng > 0) base = relNorm.substring(0, dotPng);
        }

        // The largest scale is tried first, so the highest available resolution is picked;
        // computeScale then corrects the crops for the difference.
        int[] tryScales = {4,2,1};
        for (int s : tryScales) {
            // Only the name tried above is skipped: "xyz.png" still tries "xyz.1.png".
            if (s == reqScale && relNorm.endsWith("." + s + ".png")) continue;
            FileHandle f = Gdx.files.absolute(packDir + base + "." + s + ".png");
            if (f.exists()) return f;
        }
        return null;
    }

    /**
     * Returns the found scale (text) over the requested scale (image). Values of zero or below
     * count as 1, so for the scales parseScale returns the result is 0.25, 0.5, 1, 2 or 4.
     */
    private static float computeScale(int image, int text) {
        if (text <= 0) text = 1;
        if (image <= 0) image = 1;
        return (float) text / image;
    }

    /**
     * Takes the number after "pack" in the directory name: "pack12" gives 12. A name that is not a
     * number once "pack" is removed gives 0.
     */
    private static int parsePackId(FileHandle packDir) {
        try { return Integer.parseInt(packDir.name().replace("pack","")); }
        catch (Exception e) { return 0; }
    }

    /**
     * Only 1, 2 and 4 are recognised between the last two dots; "file.3.png" and "file.png" both
     * give 1.
     */
    private static int parseScale(String fileName) {
        // Ex.: "file.4.png" => 4
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot > 1) {
            int prevDot = fileName.lastIndexOf('.', lastDot - 1);
            if (prevDot >= 0) {
                String tok = fileName.substring(prevDot + 1, lastDot);
                if ("1".equals(tok) || "2".equals(tok) || "4".equals(tok)) return Integer.parseInt(tok);
            }
        }
        if (fileName.endsWith(".1.png")) return 1;
        if (fileName.endsWith(".2.png")) return 2;
        if (fileName.endsWith(".4.png")) return 4;
        return 1;
    }

    /** Recorta uma região aplicando um inset em pixels de 'inset' em cada borda. */
    private static TextureRegion cropRegion(Texture tex, int x, int y, int w, int h, float inset) {
        // The int constructor sets the region's pixel size, and setRegion then moves the texture
        // coordinates inward by the inset on each edge.
        TextureRegion r = new TextureRegion(tex, x, y, w, h);
        float invW = 1f / tex.getWidth();
        float invH = 1f / tex.getHeight();
        // For a 256 px wide texture, x 0 and w 32 give u from 0.1/256 to 31.9/256, so nearest
        // sampling at the edges stays inside the frame's own pixels.
        float x1 = (x + inset)        * invW;
        float y1 = (y + inset)        * invH;
        float x2 = (x + w - inset)    * invW;
        float y2 = (y + h - inset)    * invH;
        r.setRegion(x1, y1, x2, y2);
        return r;
    }
}
