/*
 * Flips PasswordScreen's save-password setting when the landscape layout's setting button changes,
 * passing the stored language so the label is translated again.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/** Toggle save setting between never/always */
class SettingChangeListener extends ChangeListener {
    final PasswordScreen screen;
    final String lang;

    SettingChangeListener(PasswordScreen screen, String lang) {
        this.screen = screen;
        this.lang = lang;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        screen.toggleAlwaysSetting(lang);
    }
}
