package app.ui;

import com.badlogic.gdx.Files;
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
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Carrega os quadros de animação dos tiles de scenery e constrói objetos {@link TileSprite}
 * a partir dos XMLs em pack&lt;N&gt;/&lt;N&gt;.xml.
 */
public class TileLoader {
    /**
     * Sprite XML names must be digits only, e.g. "23.xml"; a file like "23_old.xml" is skipped.
     */
    private static final Pattern digitsPattern = Pattern.compile("\\d+");
    /**
     * Internal pack ids, used only without a base path. A later pack overwrites an earlier one
     * that produces the same uid.
     */
    private static final int[] packIds = { 2, 10, 11, 20, 21, 22, 23, 24, 25, 26, 27, 30, 33, 34, 35, 36, 37 };

    /**
     * Keyed by uid = (packId << 8) | spriteIndex; a later sprite with the same uid replaces the
     * earlier one.
     */
    private final Map<Integer, TileSprite> sprites = new HashMap<>();
    private final AssetManager assets;
    private final String basePath;

    public TileLoader(AssetManager assets, String basePath) {
        this.assets = assets;
        this.basePath = basePath;
    }

    /** Acha {@code packN/<file>}: absoluto sob o base, com fallback pra um {@code <file>} solto no base;
     *  cai pro pack interno se nada existir no base; se nada existir, loga e retorna null. */
    private static FileHandle findFile(String base, String file, int packId) {
        // A null or empty base goes straight to the internal lookup.
        if (base != null && !base.isEmpty()) {
            var f = Gdx.files.absolute(base + "/" + "pack" + packId + "/" + file);
            if (f.exists()) return f;
            // Layout plano: arquivo direto no base, sem pack dir
            var flat = Gdx.files.absolute(base + "/" + file);
            if (flat.exists()) return flat;
        }
        var f = Gdx.files.internal("pack" + packId + "/" + file);
        if (f.exists()) return f;
        Gdx.app.error("TileLoader", "[MISS] Texture not found: " + file + " pack=" + packId);
        return null;
    }

    /** Fatia o retângulo e encolhe o UV {@code intrude} texels para dentro em cada borda. */
    private static TextureRegion makeRegion(Texture tex, int x, int y, int w, int h, float intrude) {
        var r = new TextureRegion(tex, x, y, w, h);
        // Example: a 256-wide texture with x=16, w=32 and intrude 0.1 gives u=16.1/256 and
        // u2=47.9/256. Sampling stays inside the rectangle, so neighbouring texels in the atlas do
        // not bleed in.
        float iw = 1f / tex.getWidth(), ih = 1f / tex.getHeight();
        // Pixel size is recomputed by rounding, so it stays w×h (31.8 rounds to 32).
        r.setRegion((x + intrude) * iw, (y + intrude) * ih, (x + w - intrude) * iw, (y + h - intrude) * ih);
        return r;
    }

    /** Carrega a tabela de quadros de um pack (#images), por id de frame. */
    private Map<Integer, TileFrame> loadFrames(XmlReader.Element root, int packId) {
        var frames = new HashMap<Integer, TileFrame>();
        var images = root.getChildByName("images");
        // A pack with no <images> gets an empty table.
        if (images == null) return frames;

        // Resolve o arquivo de cada <texture> e enfileira no AssetManager
        var texPaths = new ArrayList<String>();
        for (var t : images.getChildrenByName("texture")) {
            String file = t.getAttribute("file");
            var fh = findFile(basePath, file, packId);
            // One missing texture aborts the whole pack. loadPacks logs it and moves to the next
            // pack, and no sprite of this pack is registered yet.
            if (fh == null) throw new GdxRuntimeException(
                "Texture não encontrada: file=\"" + file + "\" pack=" + packId + " base=" + basePath);
            // AssetManager precisa do mesmo path pra load e get; internos usam o path relativo do asset root
            String path = (fh.type() == Files.FileType.Internal) ? fh.path() : fh.file().getAbsolutePath();
            // A texture shared by several packs is queued only once; load and get must use the
            // same path string.
            if (!assets.isLoaded(path, Texture.class)) assets.load(path, Texture.class);
            texPaths.add(path);
        }
        // Blocks until every queued texture is loaded, because assets.get below throws for assets
        // that are not loaded yet.
        assets.finishLoading();

        // The second pass walks the same <texture> elements in the same order, so i lines up with
        // texPaths.
        int i = 0;
        for (var t : images.getChildrenByName("texture")) {
            var tex = assets.get(texPaths.get(i++), Texture.class);
            for (var tile : t.getChildrenByName("t")) {
                // If a frame id repeats, the later <t> wins.
                int id = tile.getIntAttribute("id");
                // "s" is "w,h" and "p" is "x,y", both in pixels.
                var dim = tile.getAttribute("s").split(",");
                int w = Integer.parseInt(dim[0]), h = Integer.parseInt(dim[1]);
                var pos = tile.getAttribute("p").split(",");
                // UV encolhido 0.1 texel em cada borda
                var region = makeRegion(tex, Integer.parseInt(pos[0]), Integer.parseInt(pos[1]), w, h, 0.1f);
                // Offset do sprite relativo à célula (padrão 0,0)
                String[] off = tile.getAttribute("o", "0,0").split(",");
                int ox = Integer.parseInt(off[0]), oy = Integer.parseInt(off[1]);
                frames.put(id, new TileFrame(region, ox, oy));
            }
        }
        return frames;
    }

    /** Retorna o sprite associado ao tileUid (packid << 8 | spriteIndex), ou null se desconhecido. */
    public TileSprite getSprite(int tileUid) {
        return sprites.get(tileUid);
    }

    /** Carrega os packs de scenery. Sem {@code basePath}, usa a lista fixa de packs internos.
     *  Com {@code basePath}, carrega todos os pack*&#47;N.xml encontrados no diretório. */
    public void loadPacks() {
        var xml = new XmlReader();
        boolean hasBasePath = basePath != null && !basePath.isEmpty();

        // Coleta os arquivos XML de pack a processar
        var packFiles = new ArrayList<FileHandle>();
        if (hasBasePath) {
            var base = DorvabexFiles.fromAbsolutePath(basePath);
            // Only pack* directories directly under the base are scanned. The pack id comes from
            // the packid attribute, not from the directory name.
            for (var dir : base.list()) {
                if (!dir.isDirectory() || !dir.name().startsWith("pack")) continue;
                for (var f : dir.list("xml")) {
                    if (digitsPattern.matcher(f.nameWithoutExtension()).matches())
                        packFiles.add(f);
                }
            }
        } else {
            for (int pid : packIds) {
                String name = pid + ".xml";
                var f = Gdx.files.internal("pack" + pid + "/" + name);
                // XML de pack ausente ou vazio: loga e segue; os tiles desse pack ficam sem dados de blocking
                try {
                    String content = f.readString("UTF-8");
                    if (content == null || content.isEmpty()) {
                        Gdx.app.error("TileLoader", "[SKIP] pack" + pid + "/" + name + " is empty -- its tiles will have no blocking data");
                        continue;
                    }
                    packFiles.add(f);
                } catch (Exception e) {
                    Gdx.app.error("TileLoader", "[SKIP] cannot read pack" + pid + "/" + name + " -- its tiles will have no blocking data", e);
                }
            }
        }

        // An exception logs and skips the rest of that pack. Sprites already put from earlier <x>
        // elements stay.
        for (var configFile : packFiles) {
            try {
                String content = configFile.readString("UTF-8");
                // Remove UTF-8 BOM se presente (evita erro de parsing do XmlReader)
                if (!content.isEmpty() && content.charAt(0) == '\uFEFF')
                    content = content.substring(1);
                var root = xml.parse(content);
                var statics = root.getChildByName("statics");
                // A pack with no statics is skipped before its textures are loaded.
                if (statics == null || statics.getChildCount() == 0) continue;

                // packid is required; if it is missing this throws and the pack is skipped.
                int packId = statics.getIntAttribute("packid");
                var frameTable = loadFrames(root, packId);

                for (var x : statics.getChildrenByName("x")) {
                    int spriteIndex = x.getIntAttribute("si");
                    // A flag is true only for exactly 1; a missing attribute counts as 0.
                    boolean blocking = x.getIntAttribute("up", 0) == 1;
                    boolean shadow = x.getIntAttribute("sh", 0) == 1;
                    boolean foreground = x.getIntAttribute("fo", 0) == 1;
                    boolean dynamic = x.getIntAttribute("dl", 0) == 1;
                    int material = x.getIntAttribute("mc", -1);
                    int lightStrength = 0;
                    Color lightColor = null;
                    var lightEl = x.getChildByName("light");
                    if (lightEl != null) {
                        lightStrength = lightEl.getIntAttribute("s", 0);
                        // "c" is "r,g,b,a" in 0–255, e.g. "255,128,0,255" gives (1, 0.502, 0, 1).
                        // A missing "c" throws and the rest of the pack is skipped.
                        var cl = lightEl.getAttribute("c").split(",");
                        lightColor = new Color(
                            Integer.parseInt(cl[0]) / 255f, Integer.parseInt(cl[1]) / 255f,
                            Integer.parseInt(cl[2]) / 255f, Integer.parseInt(cl[3]) / 255f);
                    }
                    // <a> is required; without it this throws and the rest of the pack is skipped.
                    var frameList = x.getChildByName("a").getChildrenByName("f");
                    // A single frame counts as static.
                    boolean isAnimated = frameList.size > 1;
                    // Sem nenhum <f>, o sprite fica sem quadros

                    var regions = new Array<TextureRegion>();
                    var offsets = new Array<Vector2>();
                    float[] durations;
                    if (isAnimated) {
                        var durList = new Array<Float>();
                        for (var f : frameList) {
                            // Every frame id must exist in this pack's frame table.
                            var frame = frameTable.get(f.getIntAttribute("id"));
                            regions.add(frame.region);
                            offsets.add(new Vector2(frame.offsetX, frame.offsetY));
                            // "p" is a duration in ms, default 150. For "100,200" or "100-200"
                            // only the first number is used, so "100-200" gives 0.1 s.
                            String p = f.getAttribute("p", "150");
                            if (p.contains(",")) p = p.split(",")[0];
                            else if (p.contains("-")) p = p.split("-")[0];
                            durList.add(Integer.parseInt(p) / 1000f);
                        }
                        durations = new float[durList.size];
                        for (int j = 0; j < durList.size; j++) durations[j] = durList.get(j);
                    } else {
                        var f = frameList.size > 0 ? frameList.get(0) : null;
                        if (f != null) {
                            var frame = frameTable.get(f.getIntAttribute("id"));
                            regions.add(frame.region);
                            offsets.add(new Vector2(frame.offsetX, frame.offsetY));
                        }
                        // Static sprites get one zero duration, which frameIndexAt never reads.
                        durations = new float[]{0f};
                    }

                    var regionsArr = regions.toArray(TextureRegion.class);
                    int[] offXArr = new int[offsets.size];
                    int[] offYArr = new int[offsets.size];
                    for (int j = 0; j < offsets.size; j++) {
                        // The casts back to int are exact, because the offsets came from ints.
                        offXArr[j] = (int) offsets.get(j).x;
                        offYArr[j] = (int) offsets.get(j).y;
                    }

                    // spriteIndex fills the low 8 bits, e.g. packId 23 and si 5 give 23*256+5 =
                    // 5893. An si above 255 spills into the packId bits.
                    int uid = (packId << 8) | spriteIndex;
                    var sprite = new TileSprite(uid, regionsArr, durations, offXArr, offYArr,
                                                blocking, material, shadow, foreground, dynamic,
                                                lightStrength, lightColor);
                    sprites.put(uid, sprite);
                }
            } catch (Exception e) {
                Gdx.app.error("TileLoader", "Failed to parse " + configFile.path(), e);
            }
        }
        int blockingSprites = 0;
        for (var s : sprites.values()) if (s != null && s.isBlocking()) blockingSprites++;
        Gdx.app.log("TileLoader", "loaded " + packFiles.size()
            + " pack XMLs, " + sprites.size() + " tile sprites, " + blockingSprites + " of them blocking");
    }
}
