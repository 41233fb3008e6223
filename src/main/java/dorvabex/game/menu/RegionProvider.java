/*
 * Supplies the texture region for an elapsed time; AnimatedImage polls it on every act, and a null
 * result keeps the current frame.
 */
package dorvabex.game.menu;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

interface RegionProvider {
	TextureRegion get(float time);
}
