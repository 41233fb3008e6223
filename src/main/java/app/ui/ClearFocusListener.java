/*
 * Clears keyboard focus and hides the on-screen keyboard when a click on the password dialog
 * misses every text field and input wrapper. PasswordScreen attaches it through makeTouchable.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Clear keyboard focus when clicking outside text fields */
class ClearFocusListener extends ClickListener {
    final PasswordScreen screen;

    ClearFocusListener(PasswordScreen screen) {
        this.screen = screen;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        Actor target = event.getTarget();
        // Climbs from the clicked actor to the root. A TextField or an INPUT_WRAPPER ancestor ends
        // the walk early and leaves focus alone.
        while (target != null) {
            if (target instanceof TextField || "INPUT_WRAPPER".equals(target.getName())) {
                return;
            }
            target = target.getParent();
        }
        screen.stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
    }
}
