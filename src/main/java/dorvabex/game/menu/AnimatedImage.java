/*
 * Shows a texture region on a scene2d Image and, on each act call, swaps in whatever region the
 * provider returns for the total time accumulated so far. Without a provider it behaves as a still
 * image.
 */
package dorvabex.game.menu;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;

class AnimatedImage extends Image {
	private final RegionProvider source;
	private float time = 0f;
	private final TextureRegionDrawable drawable;
	private TextureRegion region;

	AnimatedImage(RegionProvider source, TextureRegion initial) {
		this.source = source;
		// Without an initial region, a new region built from GameMenuOverlay.toRegion(null) is
		// used, so the drawable always has something to draw.
		TextureRegion start = initial != null ? initial : new TextureRegion(GameMenuOverlay.toRegion(null));
		drawable = new TextureRegionDrawable(start);
		setDrawable(drawable);
		setScaling(Scaling.none);
		setTouchable(Touchable.disabled);
		region = start;
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		// With no provider the image keeps its start region and time does not advance.
		if (source == null) return;
		time += delta;
		TextureRegion next = source.get(time);
		// A null result keeps the current frame; the reference check skips setRegion when the
		// provider returns the same frame again.
		if (next != null && next != region) {
			drawable.setRegion(next);
			region = next;
		}
	}
}
