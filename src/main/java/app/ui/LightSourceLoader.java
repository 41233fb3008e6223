/*
 * Scans basePath for pack* directories, parses each XML file named only by digits, and builds one
 * AnimatedRegion per x element under lightsources, stored by its si id. For each file, loadImages
 * queues the referenced textures, blocks until they load, then cuts trimmed regions keyed by image
 * id, and the light source frames look these ids up to get regions, offsets and durations. loadAll
 * must run before getLightSource or lookup, which only read the map; a later file with the same si
 * id replaces the earlier entry.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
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
import java.util.regex.Pattern;

/** Carrega as fontes de luz dos XMLs numerados de cada pack e mapeia índices para regiões animadas. */
public class LightSourceLoader {

    /**
     * Matches the whole name, so 12.xml is read but 12a.xml or lights.xml is skipped.
     */
    private static final Pattern digitsPattern = Pattern.compile("\\d+");

    private final AssetManager assets;
    private final String basePath;

	private final Map<Integer,AnimatedRegion> lightSources = new HashMap<>();

	public LightSourceLoader(AssetManager assets, String basePath) {
		this.assets = assets;
		this.basePath = basePath;
	}

    /**
     * Keeps the pixel rect but moves its UV edges inward by trimPx; with trimPx 0.1 on a
     * 256-pixel-wide texture, px 32 gives u = 32.1/256 instead of 32/256.
     */
    private static TextureRegion createRegion(Texture tex, int px, int py, int w, int h, float trimPx) {
        TextureRegion r = new TextureRegion(tex, px, py, w, h);

        float invW = 1f / tex.getWidth();
        float invH = 1f / tex.getHeight();

        // Recua trimPx pixels em cada borda para evitar sangramento entre regiões
        r.setRegion((px + trimPx) * invW, (py + trimPx) * invH, (px + w - trimPx) * invW, (py + h - trimPx) * invH);
        return r;
    }

    /**
     * Returns a map from image id to Frame for the images element, empty if there is none; a
     * texture file that AssetLocator cannot resolve for this pack throws.
     */
    private Map<Integer, Frame> loadImages(XmlReader.Element effect, int pack) {
        Map<Integer, Frame> imageMap = new HashMap<>();

        XmlReader.Element images = effect.getChildByName("images");
        if (images != null) {

            List<String> textureList = new ArrayList<>();

            // First pass: queue every texture of the file.
            for (XmlReader.Element texEl : images.getChildrenByName("texture")) {

                String file = texEl.getAttribute("file");

                FileHandle fh = AssetLocator.resolveAsset(basePath, file, pack);

                if (fh == null) {
                    throw new GdxRuntimeException(
                        "Texture não encontrada: file=\"" + file + "\" pack=" + pack +" base=" + basePath
                    );

                }
                String absPath = fh.file().getAbsolutePath();

                // Textures already managed are not queued again, but their path is still recorded
                // so the second pass indexes line up with the texture elements.
                if (!assets.isLoaded(absPath, Texture.class)) {
                    assets.load(absPath, Texture.class);
                }
                textureList.add(absPath);
            }

            // Espera todas terminarem de carregar
            assets.finishLoading();

            // Second pass: cut the regions now that the textures are loaded.
            int textureIndex = 0;

            // Walks the same texture elements in the same order as the first pass, so textureIndex
            // pairs each element with the path queued for it.
            for (XmlReader.Element texEl : images.getChildrenByName("texture")) {

                String path = textureList.get(textureIndex++);
                Texture tex = assets.get(path, Texture.class);

                for (XmlReader.Element tEl : texEl.getChildrenByName("t")) {

                    int id = tEl.getIntAttribute("id");

                    // s holds width,height and p holds x,y in pixels; a missing or malformed value
                    // throws, and loadAll then logs and abandons the file.
                    String[] sizeArr = tEl.getAttribute("s").split(",");
                    int pw = Integer.parseInt(sizeArr[0]);
                    int ph = Integer.parseInt(sizeArr[1]);

                    String[] posArr = tEl.getAttribute("p").split(",");
                    int px = Integer.parseInt(posArr[0]);
                    int py = Integer.parseInt(posArr[1]);

                    TextureRegion r = createRegion(tex, px, py, pw, ph, 0.1f);

                    String[] oArr = tEl.getAttribute("o", "0,0").split(",");
                    int ox = Integer.parseInt(oArr[0]);
                    int oy = Integer.parseInt(oArr[1]);

                    imageMap.put(id, new Frame(r, ox, oy));
                }
            }
        }

        return imageMap;
    }


	public AnimatedRegion getLightSource(int index) {
		return lightSources.get(index);
	}

	public void loadAll() {
        final FileHandle root = DorvabexFiles.fromAbsolutePath(basePath);
        final XmlReader xr = new XmlReader();

        for (FileHandle packDir : root.list()) {
            // Only subdirectories named pack* are scanned.
            if (!packDir.isDirectory() || !packDir.name().startsWith("pack")) continue;

            for (FileHandle f : packDir.list("xml")) {
                String base = f.nameWithoutExtension();
                if (!digitsPattern.matcher(base).matches()) continue;

                try {
                    String xmlText = f.readString("UTF-8");
                    // Drops a leading byte order mark so the parser sees the markup first.
                    if (!xmlText.isEmpty() && xmlText.charAt(0) == '\uFEFF') {
                        xmlText = xmlText.substring(1);
                    }

                    XmlReader.Element rootEl = xr.parse(xmlText);
                    XmlReader.Element lightsources = rootEl.getChildByName("lightsources");
                    if (lightsources == null) continue;

                    // packid, not the scanned folder, selects the pack used to resolve this file's
                    // textures.
                    int pack = lightsources.getIntAttribute("packid");
                    Map<Integer, Frame> images = loadImages(rootEl, pack);

                    for (XmlReader.Element e : lightsources.getChildrenByName("x")) {
                        int siId = e.getIntAttribute("si");

                        // Each x must have an a child and every f id must exist in images;
                        // otherwise an exception ends this file and is logged.
                        XmlReader.Element frames = e.getChildByName("a");
                        Array<XmlReader.Element> framesObj = frames.getChildrenByName("f");

                        Array<TextureRegion> texFrames = new Array<>();
                        Array<Vector2> ofsFrames = new Array<>();
                        Array<Float> durFrames = new Array<>();

                        for (XmlReader.Element frameEl : framesObj) {
                            int id = frameEl.getIntAttribute("id");
                            Frame img = images.get(id);


                            texFrames.add(img.region);
                            ofsFrames.add(new Vector2(img.offsetX, img.offsetY));

                            // Duration p is in milliseconds and defaults to 150; for a range such
                            // as 100-200 or a list such as 100,200 only the first number is used,
                            // so both give 0.1 seconds.
                            String pAttr = frameEl.getAttribute("p", "150");
                            if (pAttr.contains(",")) pAttr = pAttr.split(",")[0];
                            else if (pAttr.contains("-")) pAttr = pAttr.split("-")[0];

                            durFrames.add(Integer.parseInt(pAttr) / 1000f);
                        }

                        // Unpacks the per-frame lists into the parallel arrays AnimatedRegion
                        // takes, indexed by frame order.
                        TextureRegion[] regions = texFrames.toArray(TextureRegion.class);
                        float[] durations = new float[durFrames.size];
                        for (int i = 0; i < durFrames.size; i++) durations[i] = durFrames.get(i);
                        int[] px = new int[ofsFrames.size], py = new int[ofsFrames.size];
                        for (int i = 0; i < ofsFrames.size; i++) {
                            px[i] = (int) ofsFrames.get(i).x;
                            py[i] = (int) ofsFrames.get(i).y;
                        }

						AnimatedRegion anim = new AnimatedRegion(siId, regions, durations, px, py);
                        lightSources.put(siId, anim);
                    }

                } catch (Exception ex) {
                    // A failing file is logged and skipped; entries already stored from it remain.
                    Gdx.app.error("LightLoader", "Erro ao parsear " + f.path(), ex);
                }
            }
        }
    }

    /**
     * Alias of getLightSource; returns null for ids never loaded.
     */
    public AnimatedRegion lookup(int lightSourceID) {
        return getLightSource(lightSourceID);
    }
}
