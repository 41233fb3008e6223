/*
 * Keeps the character name field and the table around it visually in step with keyboard focus, and
 * flips both on each focus event.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;

/**
 * Runs on both focus gain and loss. It swaps the name field between the focused and unfocused
 * styles. The surrounding table gets goldButtonUp while focused and creamButtonUp otherwise.
 */
class NameFieldFocusListener extends FocusListener {

    /**
     * nameField is read from the screen at each event rather than captured here, so the screen
     * must have assigned it before focus first changes.
     */
    final CreateCharacterScreen screen;
    final TextField.TextFieldStyle focusedStyle;
    final TextField.TextFieldStyle unfocusedStyle;
    final Table container;

    NameFieldFocusListener(CreateCharacterScreen screen, TextField.TextFieldStyle focusedStyle, TextField.TextFieldStyle unfocusedStyle, Table container) {
        this.screen = screen;
        this.focusedStyle = focusedStyle;
        this.unfocusedStyle = unfocusedStyle;
        this.container = container;
    }

    @Override
    public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
        screen.nameField.setStyle(focused ? focusedStyle : unfocusedStyle);
        // Both updates use the same flag, so the field style and the table background never
        // disagree after an event.
        container.setBackground(focused ? UiSkin.goldButtonUp : UiSkin.creamButtonUp);
    }
}
