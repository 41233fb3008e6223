/*
 * Passes a change on the portrait layout's start button to NewGameScreen.submitAccount, which
 * validates the fields and starts the connection.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class ConfirmButtonListener extends ChangeListener {
    final NewGameScreen screen;

    ConfirmButtonListener(NewGameScreen screen) {
        this.screen = screen;
    }

    @Override public void changed(ChangeEvent event, Actor actor) {
        screen.submitAccount();
    }
}
