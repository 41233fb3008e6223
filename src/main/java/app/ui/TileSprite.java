package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

/**
 * Representa um tile de scenery do mapa com os dados de renderização e de blocking.
 *
 * Identificados por tileUid: (packid << 8) | spriteIndex.
 */
public class TileSprite {

    private final int id;
    private final TextureRegion[] regions;   // um por frame da animação
    private final float[] frameWeights;      // duração de cada frame em segundos
    private final int[] offsetXs;            // offset X do frame em px
    private final int[] offsetYs;            // offset Y do frame em px
    private final boolean blocking;          // 'up' — ocupa a célula
    private final int material;              // 'mc' — código de material (-1 se ausente)
    private final boolean shadow;            // 'sh'
    private final boolean foreground;        // 'fo'
    private final boolean dynamic;           // 'dl'
    private final int lightStrength;         // 's'  — intensidade da luz
    private final Color lightColor;          // 'c'  — cor da luz (r,g,b,a em 0–1)

    public TileSprite(int id, TextureRegion[] regions, float[] frameWeights,
                      int[] offsetXs, int[] offsetYs,
                      boolean blocking, int material, boolean shadow, boolean foreground, boolean dynamic,
                      int lightStrength, Color lightColor) {
        this.id = id;
        this.regions = regions;
        this.frameWeights = frameWeights;
        this.offsetXs = offsetXs;
        this.offsetYs = offsetYs;
        this.blocking = blocking;
        this.material = material;
        this.shadow = shadow;
        this.foreground = foreground;
        this.dynamic = dynamic;
        this.lightStrength = lightStrength;
        this.lightColor = lightColor;
    }

    /** Índice do frame que está visível no instante {@code stateTime}, em segundos. */
    public int frameIndexAt(float stateTime) {
        // Static sprites always show frame 0.
        if (!isAnimated()) return 0;
        float totalWeight = 0;
        for (float w : frameWeights) totalWeight += w;
        // Example: durations 0.1 and 0.2 give a total of 0.3. stateTime 0.45 gives t=0.15, which
        // is frame 1. A negative stateTime keeps its sign and lands on frame 0.
        float t = stateTime % totalWeight;
        for (int i = 0; i < frameWeights.length; i++) {
            // If every duration is zero, t is NaN, no comparison holds, and the last frame is
            // returned.
            if (t < frameWeights[i]) return i;
            t -= frameWeights[i];
        }
        // Reached only when float rounding leaves t at or past the last boundary.
        return frameWeights.length - 1;
    }

    public boolean isBlocking() {
        return blocking;
    }

    /** Código de material ('mc'), -1 se ausente. */
    public int getMaterial() {
        return material;
    }

    public TextureRegion regionAt(float stateTime) {
        return regions[frameIndexAt(stateTime)];
    }

    public Vector2 offsetAt(float stateTime) {
        int fi = frameIndexAt(stateTime);
        // Returns a new Vector2 on every call.
        return new Vector2(offsetXs[fi], offsetYs[fi]);
    }

    public boolean hasShadow() { return shadow; }

    public boolean isForeground() { return foreground; }

    public boolean isDynamic() { return dynamic; }

    public int getLightStrength() { return lightStrength; }

    public Color getLightColor() { return lightColor; }

    public boolean isAnimated() {
        // Same rule as the loader: more than one region means animated.
        return regions.length > 1;
    }
}
