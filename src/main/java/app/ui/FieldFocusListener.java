/*
 * Restyles one input field and its wrapper table whenever keyboard focus enters or leaves that
 * field.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;

class FieldFocusListener extends FocusListener {
    final NewGameScreen owner;
    final TextField field;
    /**
     * Applied while the field holds focus; NewGameScreen builds it from the same font, colours,
     * caret and selection as the unfocused style.
     */
    final TextField.TextFieldStyle errorStyle;
    final TextField.TextFieldStyle style;
    final Table wrapper;

    FieldFocusListener(NewGameScreen owner, TextField field, TextField.TextFieldStyle errorStyle, TextField.TextFieldStyle style, Table wrapper) {
        this.owner = owner;
        this.field = field;
        this.errorStyle = errorStyle;
        this.style = style;
        this.wrapper = wrapper;
    }

    @Override
    public void keyboardFocusChanged(FocusListener.FocusEvent event, Actor actor, boolean focused) {
        if (focused) {
            field.setStyle(errorStyle);
        } else {
            field.setStyle(style);
        }

        // wrapper background follows focus only
        wrapper.setBackground(focused ? UiSkin.goldButtonUp : UiSkin.creamButtonUp);
    }
}
