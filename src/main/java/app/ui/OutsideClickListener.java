/*
 * Clears focus for taps on the panel or layout roots, except when the tap lands on a text field or
 * inside an actor named INPUT_WRAPPER.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class OutsideClickListener extends ClickListener {
    final NewGameScreen screen;

    OutsideClickListener(NewGameScreen screen) {
        this.screen = screen;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        Actor target = event.getTarget();
        // Walks from the hit actor up through its parents, so a tap on a child nested inside a
        // wrapper still counts as an input tap.
        for (Actor a = target; a != null; a = a.getParent()) {
            if (a instanceof TextField || "INPUT_WRAPPER".equals(a.getName())) {
                return; // clicked an input or its wrapper: keep focus
            }
        }
        screen.stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
    }
}
