/*
 * Draws a non-interactive timer bar, with an optional icon at its left, whose fill shrinks as time
 * runs out. start sets the duration and fill color, and each act subtracts the frame delta. When
 * time reaches zero the bar marks itself expired and asks its owning GameHud to remove the
 * notification keyed by its message. draw paints the background, the top and bottom border lines
 * and the fill using the owner's whitePixel texture.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;

final class CountdownBar extends Actor{
		private final String message;
		private float maxValue = 1f;
		private float remaining = 1f;
		private final Color fillColor = new Color(1f, 1f, 1f, 1f);
		private final Color backColor = new Color(0f, 0f, 0f, 0.55f);
		private final Color borderColor = new Color(1f, 1f, 1f, 0.25f);
		private boolean expired = false;
		private TextureRegion icon = null;
                private final GameHud owner;
		private boolean iconVisible = false;
		private float iconSize = 0f;
		private float iconOffset = 0f;
		CountdownBar(String message, GameHud owner) {
			this.message = message;
                        this.owner = owner;
			setTouchable(Touchable.disabled);
		}
		void start(float seconds, float maxSeconds, Color color, TextureRegion icon) {
			// The maximum is at least 0.001 so the fill fraction never divides by zero, and
			// remaining is kept within 0.001..max. So start(5, 3, ...) begins full at 3.
			this.maxValue = Math.max(0.001f, maxSeconds);
			this.remaining = Math.min(Math.max(0.001f, seconds), this.maxValue);
			// A null color keeps the previous fill color.
			if (color != null) {
				fillColor.set(color);
			}
			this.icon = icon;
			this.expired = false;
		}
		void setIcon(boolean enabled, float size, float offset) {
			this.iconVisible = enabled;
			this.iconSize = size;
			this.iconOffset = offset;
		}
		boolean hasIcon() {
			return icon != null;
		}
		@Override
		public void act(float delta) {
			super.act(delta);
			// The expired flag makes removeNotification run once per start.
			if (expired) return;
			remaining -= delta;
			if (remaining <= 0f) {
				expired = true;
                                owner.removeNotification(message);
			}
		}
		@Override
		public void draw(Batch batch, float parentAlpha) {
			// Nothing is drawn until the owner has its white pixel texture.
			if (owner.whitePixel == null) return;
			float x = getX();
			float y = getY();
			float w = getWidth();
			float h = getHeight();
			float fraction = Math.max(0f, Math.min(1f, remaining / maxValue));
			Color old = batch.getColor();
			// The bar shifts right by iconSize plus iconOffset only when setIcon enabled it; the
			// icon itself is drawn whenever one is set.
			float iconWidth = iconVisible ? (iconSize + iconOffset) : 0f;
			if (icon != null) {
				float iconY = y + (h - iconSize) / 2f;
				batch.setColor(1f, 1f, 1f, parentAlpha);
				batch.draw(icon, x, iconY, iconSize, iconSize);
			}
			float barX = x + iconWidth;
			float barW = Math.max(1f, w - iconWidth);
			float barH = 10f;
			float barY = y + (h - barH) / 2f;
			batch.setColor(backColor.r, backColor.g, backColor.b, backColor.a * parentAlpha);
			batch.draw(owner.whitePixel, barX, barY, barW, barH);
			batch.setColor(borderColor.r, borderColor.g, borderColor.b, borderColor.a * parentAlpha);
			batch.draw(owner.whitePixel, barX, barY, barW, 1f);
			batch.draw(owner.whitePixel, barX, barY + barH - 1f, barW, 1f);
			// The fill sits inside a 1-unit inset: barW 102 at half time gives fillW 50.
			float fillW = Math.max(0f, (barW - 2f) * fraction);
			float fillH = Math.max(1f, barH - 2f);
			batch.setColor(fillColor.r, fillColor.g, fillColor.b, fillColor.a * parentAlpha);
			batch.draw(owner.whitePixel, barX + 1f, barY + 1f, fillW, fillH);
			// Restores the batch color so actors drawn later are not tinted.
			batch.setColor(old);
		}
	}
