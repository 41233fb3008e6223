/*
 * Selects all of the owner's password field text on Ctrl+A with either Control key and consumes
 * that event; other keys return false and are left to other listeners.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class SelectAllKeyListener extends InputListener {
    final PasswordScreen owner;

    SelectAllKeyListener(PasswordScreen owner) {
        this.owner = owner;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        if ((Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT)) && keycode == Keys.A) {
            this.owner.passwordField.selectAll();
            return true;
        }
        return false;
    }
}
