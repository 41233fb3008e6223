/*
 * Reads creature animation sets from numbered XML files in "pack*" subfolders of basePath and
 * stores them in creatureSets, keyed by a pack-and-set id. loadAll walks the folders and, for each
 * file, first calls parseFrames, which queues that file's textures in the AssetManager, waits for
 * them and cuts them into regions indexed by frame id. loadAll then builds one FrameAnimation per
 * animation element from those regions plus per-frame offsets, delays and transform strings, and
 * groups the animations into an AnimationSet. Callers must run loadAll before getSet or findSet
 * can return anything.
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
import java.util.regex.Pattern;

/**
 * Carregador simples de criaturas a partir dos arquivos XML do pacote do projeto.
 */
public class CreatureLoader {

   /**
    * Only file names made entirely of digits pass, so "12.xml" is read and "12a.xml" or "mobs.xml"
    * is skipped.
    */
   private static final Pattern numericFilePattern = Pattern.compile("\\d+");

   /**
    * Keyed by the combined id built in loadAll, not by the bare set id from the XML.
    */
   public final Map<Integer, AnimationSet> creatureSets = new HashMap<>();

   private final AssetManager assets;
   private final String basePath;
   /**
    * Used only to mirror the x offset of horizontally flipped frames.
    */
   private final int mapWidth;

   /**
    * Cria um carregador de criaturas.
    */
   public CreatureLoader(AssetManager assets, String basePath, int mapWidth) {
      this.assets = assets;
      this.basePath = basePath;
      this.mapWidth = mapWidth;
   }

   /**
    * Cria uma região de textura com inset.
    */
   private static TextureRegion createRegion(Texture tex, int x, int y, int w, int h, float inset) {
      // The region starts with whole-pixel bounds; setRegion then replaces its UVs with bounds
      // pulled in by the inset.
      TextureRegion tr = new TextureRegion(tex, x, y, w, h);
      float tw = 1f / tex.getWidth();
      float th = 1f / tex.getHeight();
      // Example: x=0, w=32, inset=0.1 on a 256-wide texture gives u=0.1/256 and u2=31.9/256, so
      // filtering at the edges samples less of the neighbouring atlas pixels.
      tr.setRegion((x + inset)*tw, (y + inset)*th, (x + w - inset)*tw, (y + h - inset)*th);
      return tr;
   }

   /**
    * Localiza o set de animação usado por uma criatura.
    */
   public AnimationSet findSet(int setId) {
      // Same lookup as getSet, so it returns null for an unknown id.
      return getSet(setId);
   }

   /**
    * Lê os frames do XML informado.
    */
   private Map<Integer, RegionFrame> parseFrames(XmlReader.Element root, int packId) {
      // Frame ids from every texture of the file share this map; a repeated id keeps the last one
      // read.
      Map<Integer, RegionFrame> frames = new HashMap<>();
      XmlReader.Element images = root.getChildByName("images");
      if (images != null) {
         List<String> keys = new ArrayList<>();
         for (XmlReader.Element tex : images.getChildrenByName("texture")) {
            String fileName = tex.getAttribute("file");
            // A texture that cannot be resolved throws, and loadAll's catch then drops the whole
            // XML file.
            FileHandle p = IconLoader.resolveFile(basePath, fileName, packId);
            if (p == null) {
               throw new GdxRuntimeException("Texture não encontrada: file=\"" + fileName + "\" pack=" + packId + " base=" + basePath);
            }
            // The absolute path is the AssetManager key, so a texture shared by several files is
            // queued only once.
            String key = p.file().getAbsolutePath();
            if (!assets.isLoaded(key, Texture.class)) assets.load(key, Texture.class);
            keys.add(key);
         }
         // All textures are queued in the first pass and loaded in one blocking call here; the
         // second pass relies on that before calling get.
         assets.finishLoading();
         int i = 0;
         // Walks the same texture elements in the same order, so keys.get(i) lines up with the
         // element whose file was queued at that position.
         for (XmlReader.Element tex : images.getChildrenByName("texture")) {
            Texture texture = assets.get(keys.get(i++), Texture.class);
            for (XmlReader.Element t : tex.getChildrenByName("t")) {
               int id = t.getIntAttribute("id");
               // "s" is "width,height" and "p" is "x,y" in texture pixels; a missing attribute or
               // part throws and the file is skipped.
               String[] s = t.getAttribute("s").split(",");
               int sw = Integer.parseInt(s[0]);
               int sh = Integer.parseInt(s[1]);
               String[] p = t.getAttribute("p").split(",");
               int px = Integer.parseInt(p[0]);
               int py = Integer.parseInt(p[1]);
               TextureRegion tr = createRegion(texture, px, py, sw, sh, 0.1f);
               // The "o" pair becomes the frame's offset and defaults to 0,0.
               String[] o = t.getAttribute("o", "0,0").split(",");
               int originX = Integer.parseInt(o[0]);
               int originY = Integer.parseInt(o[1]);
               frames.put(id, new RegionFrame(tr, originX, originY));
            }
         }
      }
      return frames;
   }

   /**
    * Retorna a animação correspondente ao ID informado.
    */
   public AnimationSet getSet(int setId) {
      return creatureSets.get(setId);
   }

   /**
    * Carrega todas as criaturas do diretório base informado.
    */
   public void loadAll() {
      // Only direct subfolders whose names start with "pack" are scanned; nested folders and other
      // files are ignored.
      FileHandle moblistFolder = DorvabexFiles.fromAbsolutePath(basePath);
      XmlReader xml = new XmlReader();
      for (FileHandle packDir : moblistFolder.list()) {
         if (packDir.isDirectory() && packDir.name().startsWith("pack")) {
            for (FileHandle x : packDir.list("xml")) {
               String xmlName = x.nameWithoutExtension();
               if(!numericFilePattern.matcher(xmlName).matches()) {
                  continue;
               }
               try {
                  String xmlText = x.readString("UTF-8");
                  // Drops a leading UTF-8 byte order mark, which would otherwise reach the parser
                  // ahead of the root element.
                  if (!xmlText.isEmpty() && xmlText.charAt(0) == '\uFEFF') xmlText = xmlText.substring(1);
                  XmlReader.Element root = xml.parse(xmlText);
                  XmlReader.Element r = root.getChildByName("creatures");
                  // A file without a creatures element is skipped without a log entry.
                  if (r == null) continue;
                  int packId = r.getIntAttribute("packid");
                  Map<Integer, RegionFrame> frames = parseFrames(root, packId);
                  for (XmlReader.Element cx : r.getChildrenByName("x")) {
                     int setId = cx.getIntAttribute("si");
                     Map<Integer, FrameAnimation> animations = new HashMap<>();
                     for (XmlReader.Element a : cx.getChildrenByName("a")) {
                        int animId = a.getIntAttribute("id");
                        // "l" defaults to 1 (playing) and "s" defaults to 0 (not flipped); any
                        // other value counts as false.
                        boolean animPlaying = a.getIntAttribute("l", 1) == 1;
                        boolean animFlip = a.getIntAttribute("s", 0) == 1;
                        // The light element is read from the creature, so every animation of that
                        // creature gets the same light value and color.
                        XmlReader.Element lightEl = cx.getChildByName("light");
                        Color colorSet = null;
                        int light = 0;
                        if (lightEl != null) {
                           light = lightEl.getIntAttribute("s", 0);
                           // "c" holds four 0 to 255 numbers in r,g,b,a order; for example
                           // 255,128,0,255 becomes (1, about 0.5, 0, 1).
                           String[] light_c = lightEl.getAttribute("c").split(",");
                           int light_r = Integer.parseInt(light_c[0]);
                           int light_g = Integer.parseInt(light_c[1]);
                           int light_b = Integer.parseInt(light_c[2]);
                           int light_a = Integer.parseInt(light_c[3]);
                           colorSet = new Color(light_r/255f, light_g/255f, light_b/255f, light_a/255f);
                        }
                        Array<TextureRegion> regions = new Array<>();
                        Array<Vector2> offsets = new Array<>();
                        Array<Float> delays = new Array<>();
                        Array<String> tf = new Array<>();
                        for (XmlReader.Element f : a.getChildrenByName("f")) {
                           // Frames whose id has no region are skipped entirely, so regions,
                           // offsets, delays and tf always grow together and stay index-aligned.
                           RegionFrame rf = frames.get(f.getIntAttribute("id"));
                           if (rf != null) {
                              // Flipping mutates the region, so it works on a copy and leaves the
                              // shared entry in frames untouched for other animations that use the
                              // same frame.
                              TextureRegion tr = new TextureRegion(rf.region);
                              int offsetX = rf.offsetX;
                              int offsetY = rf.offsetY;

                              String transform = f.getAttribute("tf", "0,0,0,0,0");
                              String[] tp = transform.split(",");
                              
                              // The second field of "tf" set to "1" means a horizontal flip; the
                              // other fields are only stored as text in tf.
                              boolean xFlip = tp.length > 1 && "1".equals(tp[1]);
                              if (xFlip) {
                                 tr.flip(true, false);
                                 // Mirrors the offset across mapWidth; for example mapWidth=64, a
                                 // region 20 wide and offsetX=10 give 64-20-10=34.
                                 offsetX = mapWidth - tr.getRegionWidth() - offsetX;
                              }
                              
                              regions.add(tr);
                              offsets.add(new Vector2(offsetX, offsetY));

                              String d = f.getAttribute("p", "150");
                              if (d.contains(",")) {
                                 d = d.split(",")[0];
                              } else if (d.contains("-")) {
                                 d = d.split("-")[0];
                              }
                              // "p" is the frame's duration in ms, 150 by default; for "a,b" or
                              // "a-b" the first number is used.
                              delays.add(Integer.parseInt(d) / 1000f);

                              tf.addAll(transform);
                           }
                        }
                        // Unboxes the Float list into the primitive array the animation takes.
                        float[] delayValues = new float[delays.size];
                        for (int i = 0; i < delays.size; i++) {
                           delayValues[i] = delays.get(i);
                        }
                        FrameAnimation fa = new FrameAnimation(
                                                               regions.toArray(TextureRegion.class),
                                                               delayValues,
                                                               offsets.toArray(Vector2.class),
                                                               tf.toArray(String.class),                                                              
                                                               animPlaying, animFlip, light, colorSet
                                                               );
                        animations.put(animId, fa);
                     }
                     // Packs the pack id above the low 8 bits; for example packid=3 and si=5 give
                     // (3<<8)|5 = 773.
                     int unique = (packId << 8) | setId;
                     creatureSets.put(unique, new AnimationSet(unique, animations));
                  }
               } catch (Exception e) {
                  // Any parse or texture failure skips the rest of that file only; sets already
                  // put from it stay, and the other files still load.
                  Gdx.app.error("MobLoader", "Falha ao parsear XML: " + e.getMessage());
               }
            }
         }
      }
   }
}
