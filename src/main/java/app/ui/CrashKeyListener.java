package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class CrashKeyListener extends ClickListener {
    final CrashScreen screen;

    CrashKeyListener(CrashScreen crashscreen) {
        super();
        screen = crashscreen;
    }

    // 129/130 = left/right Ctrl, 31 = C, 111 = Escape
    @Override
    public boolean keyDown(InputEvent inputevent, int i) {
        // Ctrl is polled because keyDown reports only C. Handled keys return true, and all others
        // return false so they propagate.
        if ((Gdx.input.isKeyPressed(129) || Gdx.input.isKeyPressed(130)) && i == 31) {
            try {
                Gdx.app.getClipboard().setContents(screen.details);
            } catch (Throwable throwable) {
            }
            return true;
        }
        if (i == 111) {
            try {
                Gdx.app.exit();
            } catch (Throwable throwable1) {
            }
            return true;
        } else {
            return false;
        }
    }
}
