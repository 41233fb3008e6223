package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class ExitListener extends ClickListener {
    final CrashScreen screen;

    ExitListener(CrashScreen crashscreen) {
        super();
        screen = crashscreen;
    }

    @Override
    public void clicked(InputEvent inputevent, float f, float f1) {
        try {
            // Only the libGDX exit is requested here; CrashReporter's System.exit(1) is not
            // involved.
            Gdx.app.exit();
        } catch (Throwable throwable) {
        }
    }
}
