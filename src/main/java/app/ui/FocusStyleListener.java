/*
 * Switches the owner's password field style and the frame's background between a focused and an
 * unfocused look whenever the keyboard focus of the actor it listens to changes.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;

class FocusStyleListener extends FocusListener {
    final PasswordScreen owner;
    final TextField.TextFieldStyle focusedStyle;
    final TextField.TextFieldStyle unfocusedStyle;
    final Table frame;

    FocusStyleListener(PasswordScreen owner, TextField.TextFieldStyle focusedStyle, TextField.TextFieldStyle unfocusedStyle, Table frame) {
        this.owner = owner;
        this.focusedStyle = focusedStyle;
        this.unfocusedStyle = unfocusedStyle;
        this.frame = frame;
    }

    @Override
    public void keyboardFocusChanged(FocusListener.FocusEvent event, Actor actor, boolean focused) {
        // Applies the same focused flag to both the field style and the frame, so the two always
        // change together.
        this.owner.passwordField.setStyle(focused ? this.focusedStyle : this.unfocusedStyle);
        this.frame.setBackground(focused ? UiSkin.goldButtonUp : UiSkin.creamButtonUp);
    }
}
