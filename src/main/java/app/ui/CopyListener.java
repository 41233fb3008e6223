/*
 * Click handler that copies the owning crash screen's report text to the system clipboard.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class CopyListener extends ClickListener {
    final CrashScreen screen;

    CopyListener(CrashScreen screen) {
        this.screen = screen;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        // Any clipboard failure is swallowed so a click on the crash screen can never throw.
        try {
            Gdx.app.getClipboard().setContents(screen.details);
        } catch (Throwable throwable) {
        }
    }
}
