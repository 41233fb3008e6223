/*
 * Tapping the dimmed backdrop behind the panel clears the stage's keyboard focus and hides the
 * on-screen keyboard, so no field keeps receiving typed text.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class BackgroundClickListener extends ClickListener {
    final NewGameScreen screen;

    BackgroundClickListener(NewGameScreen screen) {
        this.screen = screen;
    }

    @Override public void clicked(InputEvent event, float x, float y) {
        screen.stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
    }
}
