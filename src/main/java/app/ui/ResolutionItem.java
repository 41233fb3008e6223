/*
 * Builds a settings entry whose action, each time it runs, creates a resolution menu from the
 * captured options and switches the app to it.
 */
package app.ui;

import java.util.List;

/**
 * Settings entry that opens the resolution menu with the given options.
 */
public class ResolutionItem extends MenuAction {

    public ResolutionItem(GameApp app, List<ResolutionOption> options) {
        super("Resolution", () -> app.setScreen(SettingsScreens.createResolutionMenu(app, options)));
    }
}
