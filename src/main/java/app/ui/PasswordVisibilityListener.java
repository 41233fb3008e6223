/*
 * Toggles the password field between masked and plain text each time the eye button changes, and
 * swaps the button's up and down images to match. Holding all four drawables lets the style switch
 * back and forth without building new ones.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/** Toggle password visibility */
class PasswordVisibilityListener extends ChangeListener {
    final PasswordScreen screen;
    final ImageButton button;
    final TextureRegionDrawable maskedIcon, unmaskedIcon, maskedDownIcon, unmaskedDownIcon;
    /**
     * Starts true because PasswordScreen creates the field in password mode with the masked icons.
     */
    boolean masked = true;

    PasswordVisibilityListener(PasswordScreen screen, ImageButton button,
                               TextureRegionDrawable maskedIcon, TextureRegionDrawable unmaskedIcon,
                               TextureRegionDrawable maskedDownIcon, TextureRegionDrawable unmaskedDownIcon) {
        this.screen = screen;
        this.button = button;
        this.maskedIcon = maskedIcon;
        this.unmaskedIcon = unmaskedIcon;
        this.maskedDownIcon = maskedDownIcon;
        this.unmaskedDownIcon = unmaskedDownIcon;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        masked = !masked;
        screen.passwordField.setPasswordMode(masked);
        // Edits the button's existing style in place instead of assigning a new style.
        button.getStyle().imageUp = masked ? maskedIcon : unmaskedIcon;
        button.getStyle().imageDown = masked ? maskedDownIcon : unmaskedDownIcon;
    }
}
