/*
 * Full-screen key-binding prompt: a dark translucent backdrop with a centred label naming the key
 * to rebind. Constructing it is enough to show it: it adds itself to the stage, takes keyboard and
 * scroll focus, saves the current input processor and installs a KeyPromptInputProcessor. That
 * processor rebinds on the next key, restores the saved processor and calls remove(), which frees
 * the backdrop texture.
 */
package dorvabex.game.menu;

import app.ui.Assets;
import app.ui.GameKey;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

public class KeyPromptTable extends Table {

	private final Texture backdrop;

	public KeyPromptTable(Stage stage, GameKey key, Runnable onClose) {
		setFillParent(true);
		setTouchable(Touchable.enabled);

		// One pixel of black at 80% opacity; the background drawable stretches it over the whole
		// table.
		Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		p.setColor(0, 0, 0, 0.8f);
		p.fill();
		backdrop = new Texture(p);
		setBackground(new TextureRegionDrawable(new TextureRegion(backdrop)));
		// The Pixmap can go once the Texture is made from it; the texture stays owned by the table
		// until remove().
		p.dispose();

		Label lbl = new Label("Press any key for:\n" + key.getLabel(), new Label.LabelStyle(Assets.currentFont, Color.WHITE));
		lbl.setAlignment(Align.center);

		add(lbl).center();

		stage.addActor(this);
		// Keyboard and scroll focus move to the prompt so stage widgets underneath stop receiving
		// them.
		stage.setKeyboardFocus(this);
		stage.setScrollFocus(this);

		// The old processor is captured before it is replaced so that KeyPromptInputProcessor can
		// restore it.
		InputProcessor oldIp = Gdx.input.getInputProcessor();
		Gdx.input.setInputProcessor(new KeyPromptInputProcessor(this, key, oldIp, onClose));
	}

	/** The backdrop texture goes with the prompt. */
	@Override
	public boolean remove() {
		backdrop.dispose();
		return super.remove();
	}
}
