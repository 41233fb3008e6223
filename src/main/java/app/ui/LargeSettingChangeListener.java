/*
 * Flips PasswordScreen's save-password setting when the portrait layout's setting button changes.
 * The key field is passed to toggleAlwaysSetting as the language for the new label.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/** Toggle save setting for landscape */
class LargeSettingChangeListener extends ChangeListener {
    final PasswordScreen screen;
    final String key;

    LargeSettingChangeListener(PasswordScreen screen, String key) {
        this.screen = screen;
        this.key = key;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        screen.toggleAlwaysSetting(key);
    }
}
