/*
 * Draws two elliptical arc gauges beside a screen position using libGDX's ShapeRenderer. render
 * turns two raw values into 0–1 fractions, picks colours and alpha, and calls drawRing once per
 * side. drawRing layers an outline band, a background band and a partial progress band, and
 * drawArc builds each band as a strip of triangle pairs. All drawing goes through one
 * ShapeRenderer owned by the single instance, and render turns on alpha blending only around its
 * own draws. Only fill ratio, point count, dimming, stroke width and cap size can be changed, and
 * each setter returns the instance for chaining.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

public final class CircleBarRenderer {
    /**
     * Created when the class loads, and ShapeRenderer builds GL resources in its constructor, so
     * the class must not be first touched before the GL context exists.
     */
    private static final CircleBarRenderer INSTANCE = new CircleBarRenderer();
    private final ShapeRenderer renderer = new ShapeRenderer();
    private float widthFactor = 0.62f;
    private float fillRatio = 0.22f;
    private float padding = 6.0f;
    /**
     * render uses this as the arc span in degrees, raised to at least 10, not as a count of
     * points.
     */
    private int pointCount = 150;
    /**
     * Segment count for a whole arc; the progress band gets a proportional share of it.
     */
    private int arcSegments = 64;
    private float strokeWidth = 1.35f;
    private boolean showLeft = true;
    private boolean showRight = true;
    private boolean dimmed = false;
    private float bgAlpha = 0.45f;
    private float fgAlpha = 1.0f;
    private float backAlpha = 1.0f;
    private float opacity = 0.85f;
    private float capSize = 2.0f;
    private final Color backColor = new Color(0.0f, 0.0f, 0.0f, 1.0f);
    private Color accentColor = new Color(0.10f, 0.45f, 1.00f, 1.0f);
    private final Color grayColor = new Color(0.60f, 0.60f, 0.60f, 1.0f);

    public static CircleBarRenderer getInstance() {
        return INSTANCE;
    }

    private static Color withAlpha(Color c, float a) {
        return new Color(c.r, c.g, c.b, clamp01(a));
    }

    /**
     * outerDiameter is used as the outer radius and innerDiameter as the body's thickness, so the
     * body runs from outerRadius minus that thickness out to outerRadius. With tileSize 32 and the
     * defaults: outer 19.84, thickness 7.04, body 12.8 to 19.84, stroke min(2.0,
     * 7.04×0.45=3.17)=2.0, outline 11.3 to 21.84. Each band is its own begin/end batch, drawn
     * outline, body, progress, so later bands paint over earlier ones and the outline shows only
     * at the edges.
     */
    private void drawRing(float centerX, float centerY, float outerDiameter, float innerDiameter, int arcDegrees, float progress, float orientationDegrees, float widthFactor, Color baseColor, Color iconColor, Color strokeColor, float strokeSize, int segments, boolean clockwise) {
        float safeProgress = MathUtils.clamp(progress, 0.0f, 1.0f);
        float safeInnerDiameter = Math.max(1.0f, innerDiameter);
        // Keeps the outer edge at least 1 beyond the thickness, so bodyThickness, used as the
        // inner radius, is never below 1.
        float outerRadius = Math.max(safeInnerDiameter + 1.0f, outerDiameter);
        int safeSegments = Math.max(2, segments);
        float bodyThickness = outerRadius - safeInnerDiameter;
        float strokeThickness = Math.min(strokeSize, Math.max(0.5f, safeInnerDiameter * 0.45f));
        // The outline starts 0.75 of a stroke inside the body's inner edge (12.8 − 1.5 = 11.3 in
        // the example above), never below 1.
        float strokeInnerRadius = Math.max(1.0f, bodyThickness - strokeThickness * 0.75f);
        float arcExtent = arcDegrees;
        // the arc is centred on the orientation angle
        float baseStartAngle = orientationDegrees - (arcExtent * 0.5f);
        this.renderer.begin(ShapeRenderer.ShapeType.Filled);
        this.renderer.setColor(strokeColor);
        drawArc(renderer, centerX, centerY, strokeInnerRadius, outerRadius + strokeThickness, baseStartAngle, arcExtent, safeSegments, widthFactor);
        this.renderer.end();
        this.renderer.begin(ShapeRenderer.ShapeType.Filled);
        this.renderer.setColor(baseColor);
        drawArc(renderer, centerX, centerY, bodyThickness, outerRadius, baseStartAngle, arcExtent, safeSegments, widthFactor);
        this.renderer.end();
        // A zero fraction draws only the outline and background.
        if (safeProgress > 0.0f) {
            float segmentArc = arcExtent * safeProgress;
            // Segments scale with the filled share but never drop below 2: 64 × 0.5 gives 32,
            // while 64 × 0.01 rounds to 1 and is raised to 2.
            int segmentCount = Math.max(2, Math.round(safeSegments * safeProgress));
            // When clockwise, the band is anchored at the arc's end rather than its start: on the
            // right ring with 0.5, −75 + (150 − 75) = 0, so it fills 0 to 75.
            float activeStartAngle = clockwise ? baseStartAngle + (arcExtent - segmentArc) : baseStartAngle;
            this.renderer.begin(ShapeRenderer.ShapeType.Filled);
            this.renderer.setColor(iconColor);
            drawArc(renderer, centerX, centerY, bodyThickness, outerRadius, activeStartAngle, segmentArc, segmentCount, widthFactor);
            this.renderer.end();
        }
    }

    /**
     * Splits the span into equal steps and fills each step's quad between the two radii with two
     * triangles. segments must be positive, which both callers ensure by passing at least 2; a
     * negative span walks the other way.
     */
    private static void drawArc(ShapeRenderer renderer, float centerX, float centerY, float innerRadius, float outerRadius, float startAngle, float angleSpan, int segments, float widthFactor) {
        float step = angleSpan / segments;
        int i = 0;
        while (i < segments) {
            // Each angle is computed from i × step rather than a running sum, so rounding does not
            // build up along the arc.
            float a0 = (startAngle + (i * step)) * MathUtils.degreesToRadians;
            i++;
            float a1 = (startAngle + (i * step)) * MathUtils.degreesToRadians;
            // y is scaled by widthFactor, turning the ring into an ellipse
            float x0 = centerX + (MathUtils.cos(a0) * outerRadius);
            float y0 = centerY + (MathUtils.sin(a0) * outerRadius * widthFactor);
            float x1 = centerX + (MathUtils.cos(a1) * outerRadius);
            float y1 = centerY + (MathUtils.sin(a1) * outerRadius * widthFactor);
            float xi0 = centerX + (MathUtils.cos(a0) * innerRadius);
            float yi0 = centerY + (MathUtils.sin(a0) * innerRadius * widthFactor);
            float xi1 = centerX + (MathUtils.cos(a1) * innerRadius);
            float yi1 = centerY + (MathUtils.sin(a1) * innerRadius * widthFactor);
            // The two triangles share the outer-end and inner-start corners, so together they
            // cover the quad with no gap.
            renderer.triangle(x0, y0, x1, y1, xi0, yi0);
            renderer.triangle(xi0, yi0, x1, y1, xi1, yi1);
        }
    }

    /**
     * Values above 1 are read as percentages: 45 becomes 0.45, and 150 becomes 1.5 and clamps to
     * 1. However 1.5 becomes 0.015, and exactly 1 stays full.
     */
    private static float normalizeFraction(float value) {
        if (value > 1.0f) {
            value *= 0.01f;
        }
        return MathUtils.clamp(value, 0.0f, 1.0f);
    }

    private static float clamp01(float v) {
        return MathUtils.clamp(v, 0.0f, 1.0f);
    }

    private static Color blackWithAlpha(float alpha) {
        return new Color(0.0f, 0.0f, 0.0f, clamp01(alpha));
    }

    /**
     * Chooses one of six fixed colours from the clamped fraction taken as a percent, with each
     * band excluding its lower bound. 0.93 lands above 92, 0.92 falls to the above-60 band, and
     * 0.03 or less gets the last colour.
     */
    private static Color colorForPercent(float raw) {
        float percent = MathUtils.clamp(raw, 0.0f, 1.0f) * 100.0f;
        if (percent > 92.0f) {
            return new Color(0.0f, 0.737f, 0.0f, 1.0f);
        }
        if (percent > 60.0f) {
            return new Color(0.314f, 0.631f, 0.314f, 1.0f);
        }
        if (percent > 30.0f) {
            return new Color(0.631f, 0.631f, 0.0f, 1.0f);
        }
        if (percent > 8.0f) {
            return new Color(0.749f, 0.039f, 0.039f, 1.0f);
        }
        if (percent > 3.0f) {
            return new Color(0.569f, 0.059f, 0.059f, 1.0f);
        }
        return new Color(0.522f, 0.047f, 0.047f, 1.0f);
    }

    public CircleBarRenderer setFillRatio(float fillRatio) {
        this.fillRatio = fillRatio;
        return this;
    }

    public CircleBarRenderer setPointCount(int pointCount) {
        this.pointCount = pointCount;
        return this;
    }

    public CircleBarRenderer setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        return this;
    }

    /**
     * The left ring sits tileSize/2 + padding left of the position, centred on 180 degrees, and
     * fills from its start in a colour picked by its own fraction. The right ring sits the same
     * distance to the right, centred on 0 degrees, and fills from its end in the accent colour, or
     * gray when dimmed. Every alpha is multiplied by opacity, e.g. the background gets 0.45 × 0.85
     * ≈ 0.38.
     */
    public void render(OrthographicCamera camera, Vector2 playerScreenPos, float tileSize, float leftRaw, float rightRaw) {
        float leftProgress = normalizeFraction(leftRaw);
        float rightProgress = normalizeFraction(rightRaw);
        // For tileSize 32 this gives outer radius 19.84 and thickness max(1, 7.04) = 7.04.
        float stageWidth = tileSize * widthFactor;
        float stageThickness = Math.max(1.0f, tileSize * fillRatio);
        float horizontalOffset = (tileSize * 0.5f) + padding;
        int arcDegrees = Math.max(10, pointCount);
        // Set before any begin in drawRing, so the camera must already be updated for this frame.
        this.renderer.setProjectionMatrix(camera.combined);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        float groupAlpha = opacity;
        if (showLeft) {
            // strokeWidth is passed in drawRing's widthFactor slot, so this value is what scales
            // the rings vertically in drawArc.
            drawRing(playerScreenPos.x - horizontalOffset, playerScreenPos.y, stageWidth, stageThickness, arcDegrees, leftProgress, 180.0f, strokeWidth, blackWithAlpha(bgAlpha * groupAlpha), withAlpha(colorForPercent(leftProgress), fgAlpha * groupAlpha), withAlpha(backColor, backAlpha * groupAlpha), capSize, arcSegments, false);
        }
        if (showRight) {
            Color remainingColor = withAlpha(dimmed ? grayColor : accentColor, fgAlpha * groupAlpha);
            drawRing(playerScreenPos.x + horizontalOffset, playerScreenPos.y, stageWidth, stageThickness, arcDegrees, rightProgress, 0.0f, strokeWidth, blackWithAlpha(bgAlpha * groupAlpha), remainingColor, withAlpha(backColor, backAlpha * groupAlpha), capSize, arcSegments, true);
        }
        // Blending is left off on return, whatever its state was before the call.
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    public CircleBarRenderer setStrokeWidth(float strokeWidth) {
        // Values below 0.5 are raised to 0.5, whereas setFillRatio and setPointCount store what
        // they get unchecked.
        this.strokeWidth = Math.max(0.5f, strokeWidth);
        return this;
    }

    public CircleBarRenderer setCapSize(float capSize) {
        this.capSize = Math.max(0.5f, capSize);
        return this;
    }
}
