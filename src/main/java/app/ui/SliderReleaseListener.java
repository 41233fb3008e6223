/*
 * Runs the slider item's callback when a touch on the slider ends, once per release rather than
 * per drag step. touchDown returns true, which scene2d needs before it sends touchUp here.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class SliderReleaseListener extends InputListener {
    final DialogScreen screen;
    final SliderItem item;
    SliderReleaseListener(DialogScreen screen, SliderItem item) {
        this.screen = screen; this.item = item;
    }
    @Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) { return true; }
    @Override public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        if (item.getCallback() != null) {
            item.getCallback().run();
        }
    }
}
