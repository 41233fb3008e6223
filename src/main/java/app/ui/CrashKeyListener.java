/*
 * Keyboard handler for the crash screen. Ctrl+C (either Control key) copies the report to the
 * clipboard, and Escape asks the application to exit. Both keys are reported as handled, and
 * failures in either action are swallowed.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class CrashKeyListener extends ClickListener {
    final CrashScreen screen;

    CrashKeyListener(CrashScreen screen) {
        this.screen = screen;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        // Control state is polled from Gdx.input because keyDown receives only the C keycode.
        if ((Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT)) && keycode == Input.Keys.C) {
            try {
                Gdx.app.getClipboard().setContents(screen.details);
            } catch (Throwable throwable) {
            }
            return true;
        }
        if (keycode == Input.Keys.ESCAPE) {
            try {
                Gdx.app.exit();
            } catch (Throwable throwable1) {
            }
            return true;
        } else {
            // Returning false leaves every other key for other listeners.
            return false;
        }
    }
}
