/*
 * A tap on a field's wrapper focuses that field, shows the on-screen keyboard and moves the caret
 * to the end of its existing text.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class InputClickListener extends ClickListener {
    final NewGameScreen screen;
    final TextField field;

    InputClickListener(NewGameScreen screen, TextField field) {
        this.screen = screen;
        this.field = field;
    }

    @Override public void clicked(InputEvent event, float x, float y) {
        screen.stage.setKeyboardFocus(field);
        Gdx.input.setOnscreenKeyboardVisible(true);
        // A cursor at index text length sits after the last character, so new typing appends.
        field.setCursorPosition(field.getText()
                .length());
    }
}
