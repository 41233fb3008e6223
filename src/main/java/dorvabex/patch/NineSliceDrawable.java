package dorvabex.patch;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * A Drawable that renders a nine-patch image from a single texture.
 * The corners are drawn at their slice size, the edges are stretched
 * to fill the rendered region and the center region is tiled.
 */
public class NineSliceDrawable implements Drawable {

    public final Texture texture;
    private final int leftEdge, rightEdge, bottomEdge, topEdge;

    // Texture regions for each of the 9 slices, defined by edge sizes
    private final TextureRegion bottomLeft;
    private final TextureRegion bottomRight;
    private final TextureRegion topLeft;
    private final TextureRegion topRight;
    private final TextureRegion bottomCenter;
    private final TextureRegion topCenter;
    private final TextureRegion middleLeft;
    private final TextureRegion middleRight;
    private final TextureRegion center;

    // Padding and minimum size properties
    private float leftWidth, rightWidth, topHeight, bottomHeight;
    private float minWidth, minHeight;

    /**
     * Creates a 9-slice drawable from a single texture.
     *
     * @param texture The texture containing the nine-patch data.
     * @param left    The width of the left slices.
     * @param right   The width of the right slices.
     * @param top     The height of the top slices.
     * @param bottom  The height of the bottom slices.
     */
    public NineSliceDrawable(Texture texture, int left, int right, int top, int bottom) {

        // Needs left + right < texture width and top + bottom < texture height. Otherwise the edge
        // and center regions get zero or negative size.
        this.texture = texture;
        this.leftEdge = left;
        this.rightEdge = right;
        this.topEdge = top;
        this.bottomEdge = bottom;

        // Clamp sampling at the texture borders
        texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

        // Region rows count down from the texture's top, so the top slices start at row 0 and the
        // bottom slices start at texHeight - bottom.
        int texWidth = texture.getWidth();
        int texHeight = texture.getHeight();

        // Calculate starting points based on texture size
        int bottomY = texHeight - bottom;
        // For example, a 32x32 texture with 8 px on every side gives bottomY = rightX = 24 and a
        // 16x16 center at (8, 8).
        int rightX = texWidth - right;

        // The four corner slices
        bottomLeft = new TextureRegion(texture, 0, bottomY, left, bottom);
        bottomRight = new TextureRegion(texture, rightX, bottomY, right, bottom);
        topLeft = new TextureRegion(texture, 0, 0, left, top);
        topRight = new TextureRegion(texture, rightX, 0, right, top);

        // Regions for the bottom/top edges
        bottomCenter = new TextureRegion(texture, left, bottomY, texWidth - left - right, bottom);
        topCenter = new TextureRegion(texture, left, 0, texWidth - left - right, top);

        // Regions for the left/right edges
        middleLeft = new TextureRegion(texture, 0, top, left, texHeight - top - bottom);
        middleRight = new TextureRegion(texture, rightX, top, right, texHeight - top - bottom);

        // Center region used as the fill tile
        center = new TextureRegion(texture, left, top, texWidth - left - right, texHeight - top - bottom);

        // Set default padding and min size based on the slice sizes
        leftWidth = left;
        // These are only the values reported for layout. draw always uses the constructor edge
        // sizes, so the setters never change how the slices are placed.
        rightWidth = right;
        topHeight = top;
        bottomHeight = bottom;
        // Below this size the corners overlap and the middle parts get a negative extent.
        minWidth = left + right;
        minHeight = top + bottom;
    }

    /**
     * Corners and edges are drawn at their texture pixel size in batch units. Only the middle span
     * changes with width and height.
     */
    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {

        // Draw the four corners
        batch.draw(bottomLeft, x, y, leftEdge, bottomEdge);
        batch.draw(bottomRight, x + width - rightEdge, y, rightEdge, bottomEdge);
        batch.draw(topLeft, x, y + height - topEdge, leftEdge, topEdge);
        batch.draw(topRight, x + width - rightEdge, y + height - topEdge, rightEdge, topEdge);

        // --- Stretch the Edges ---
        float centerWidth = width - leftEdge - rightEdge;
        // When width < left + right these go negative, and the tile loops below draw nothing
        // because the counts are zero and the remainders are not positive.
        float centerHeight = height - topEdge - bottomEdge;

        // Stretch bottom and top edges
        batch.draw(bottomCenter, x + leftEdge, y, centerWidth, bottomEdge);
        batch.draw(topCenter, x + leftEdge, y + height - topEdge, centerWidth, topEdge);

        // Stretch left and right edges
        batch.draw(middleLeft, x, y + bottomEdge, leftEdge, centerHeight);
        batch.draw(middleRight, x + width - rightEdge, y + bottomEdge, rightEdge, centerHeight);


        // --- Tile the Center ---
        // Full tiles first, then the clipped last column and row.
        int centerPixelW = center.getRegionWidth();
        int centerPixelH = center.getRegionHeight();

        // For example, a center width of 40 with a 16 px tile gives 2 full tiles and remainderX =
        // 8. The int casts drop any fractional pixel.
        int fullTilesX = (int) (centerWidth / centerPixelW);
        int remainderX = (int) (centerWidth % centerPixelW);
        int fullTilesY = (int) (centerHeight / centerPixelH);
        int remainderY = (int) (centerHeight % centerPixelH);

        float startCenterX = x + leftEdge;
        float startCenterY = y + bottomEdge;

        // Render full tiles
        for (int ty = 0; ty < fullTilesY; ty++) {
            float destY = startCenterY + ty * centerPixelH;
            for (int tx = 0; tx < fullTilesX; tx++) {
                float destX = startCenterX + tx * centerPixelW;
                batch.draw(center, destX, destY, centerPixelW, centerPixelH);
            }
            // The last column gets the left part of the tile that fits the leftover width.
            if (remainderX > 0) {
                float destX = startCenterX + fullTilesX * centerPixelW;
                batch.draw(texture, destX, destY, remainderX, centerPixelH, center.getRegionX(), center.getRegionY(), remainderX, centerPixelH, false, false);
            }
        }

        // The top row is done after the loop so the corner cell, where both remainders apply, is
        // drawn exactly once.
        if (remainderY > 0) {
            float destY = startCenterY + fullTilesY * centerPixelH;
            for (int tx = 0; tx < fullTilesX; tx++) {
                float destX = startCenterX + tx * centerPixelW;
                // The bottom part of the tile, whose rows end at the region's last row.
                batch.draw(texture, destX, destY, centerPixelW, remainderY, center.getRegionX(), center.getRegionY() + centerPixelH - remainderY, centerPixelW, remainderY, false, false);
            }
            if (remainderX > 0) {
                float destX = startCenterX + fullTilesX * centerPixelW;
                batch.draw(texture, destX, destY, remainderX, remainderY, center.getRegionX(), center.getRegionY() + centerPixelH - remainderY, remainderX, remainderY, false, false);
            }
        }
    }

    @Override
    public float getBottomHeight() { return bottomHeight; }
    @Override
    public float getLeftWidth() { return leftWidth; }
    @Override
    public float getMinHeight() { return minHeight; }
    @Override
    public float getMinWidth() { return minWidth; }
    @Override
    public float getRightWidth() { return rightWidth; }
    @Override
    public float getTopHeight() { return topHeight; }
    @Override
    public void setBottomHeight(float bottomHeight) { this.bottomHeight = bottomHeight; }
    @Override
    public void setLeftWidth(float leftWidth) { this.leftWidth = leftWidth; }
    @Override
    public void setMinHeight(float minHeight) { this.minHeight = minHeight; }
    @Override
    public void setMinWidth(float minWidth) { this.minWidth = minWidth; }
    @Override
    public void setRightWidth(float rightWidth) { this.rightWidth = rightWidth; }
    @Override
    public void setTopHeight(float topHeight) { this.topHeight = topHeight; }
}
