/*
 * Click handler for the crash screen's Close button that asks the application to exit and ignores
 * any failure; the stored screen is never read.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class ExitListener extends ClickListener {
    final CrashScreen screen;

    ExitListener(CrashScreen screen) {
        this.screen = screen;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        try {
            Gdx.app.exit();
        } catch (Throwable throwable) {
        }
    }
}
