/*
 * Starts the desktop build: an LWJGL3 window configuration titled AXME that keeps the window
 * hidden at start, handed together with a new GameApp to the LWJGL3 application, which then runs
 * it.
 */
package app.ui;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Desktop start. The window starts hidden, GameApp shows it once loaded; the login host comes from
 * the system property dorvabex.host.
 */
public class DesktopLauncher {

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("AXME");
        config.setInitialVisible(false);
        new Lwjgl3Application(new GameApp(), config);
    }
}
