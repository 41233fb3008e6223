/*
 * Clears keyboard focus on the owning screen's stage and hides the on-screen keyboard whenever a
 * click reaches this listener.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class KeyboardDismissListener extends ClickListener {

    final CreateCharacterScreen owner;

    KeyboardDismissListener(CreateCharacterScreen owner) {
        this.owner = owner;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        owner.stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
    }
}
