/*
 * Each change of the eye button flips whether the create-character screen's password field masks
 * its text and swaps the button's up and down images to the matching open or closed eye.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

class PasswordToggleListener extends ChangeListener {

    final CreateCharacterScreen screen;
    final ImageButton button;
    final TextureRegionDrawable eyeOpenUp;
    final TextureRegionDrawable eyeClosedUp;
    final TextureRegionDrawable eyeOpenDown;
    final TextureRegionDrawable eyeClosedDown;
    /**
     * Starts true, so the first change unmasks the field and shows the closed-eye images.
     */
    boolean passwordMode = true;

    PasswordToggleListener(CreateCharacterScreen screen, ImageButton button,
                           TextureRegionDrawable eyeOpenUp, TextureRegionDrawable eyeClosedUp,
                           TextureRegionDrawable eyeOpenDown, TextureRegionDrawable eyeClosedDown) {
        this.screen = screen;
        this.button = button;
        this.eyeOpenUp = eyeOpenUp;
        this.eyeClosedUp = eyeClosedUp;
        this.eyeOpenDown = eyeOpenDown;
        this.eyeClosedDown = eyeClosedDown;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        passwordMode = !passwordMode;
        screen.passwordField.setPasswordMode(passwordMode);
        // The button's style object is changed in place, so any other button sharing that style
        // instance shows the same images.
        button.getStyle().imageUp = passwordMode ? eyeOpenUp : eyeClosedUp;
        button.getStyle().imageDown = passwordMode ? eyeOpenDown : eyeClosedDown;
    }
}
