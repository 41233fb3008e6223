package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;

/**
 * Password-field twin of NameFieldFocusListener. It swaps the field's style on focus gain and loss,
 * and recolours the surrounding table to goldButtonUp or creamButtonUp.
 */
class PasswordFieldFocusListener extends FocusListener {

    final CreateCharacterScreen screen;
    final TextField.TextFieldStyle focusedStyle;
    final TextField.TextFieldStyle unfocusedStyle;
    final Table container;

    PasswordFieldFocusListener(CreateCharacterScreen screen, TextField.TextFieldStyle focusedStyle, TextField.TextFieldStyle unfocusedStyle, Table container) {
        this.screen = screen;
        this.focusedStyle = focusedStyle;
        this.unfocusedStyle = unfocusedStyle;
        this.container = container;
    }

    @Override
    public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
        screen.passwordField.setStyle(focused ? focusedStyle : unfocusedStyle);
        container.setBackground(focused ? UiSkin.goldButtonUp : UiSkin.creamButtonUp);
    }
}
