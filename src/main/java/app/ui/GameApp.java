/*
 * Runs startup and the frame loop. create installs crash reporting, loads saved settings into the
 * shared Settings, sizes the window, loads textures and graphics, shows MainMenu, then posts a
 * task that, on the LWJGL3 backend, makes the window visible and sets a minimum size. render
 * advances music fades before the current screen renders and routes any Throwable to
 * CrashReporter. Services is built from this same Settings instance and this game.
 */
package app.ui;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Method;

public class GameApp extends Game {

    private Runnable pendingAction;
    private LoginScreen currentScreen;
    public final Settings settings = new Settings();
    private final Services context = new Services(settings, this);

    public Services getContext() {
        return context;
    }

    public void setCurrentScreen(LoginScreen screen) {
        this.currentScreen = screen;
    }

    public LoginScreen getCurrentScreen() {
        return currentScreen;
    }

    public Settings getSettings() {
        return settings;
    }

    @Override
    public void create() {
        // Installs crash reporting before anything else, so failures in the later startup steps
        // can reach it.
        CrashReporter.install(this);
        ConfigManager.load(settings);
        // A failure to resize is only logged, and startup continues with the current window size.
        try {
            Gdx.graphics.setWindowedMode(settings.getWindowWidth(), settings.getWindowHeight());
            UiHelper.updateWindowLimits(settings.getWindowWidth(), settings.getWindowHeight());
        } catch (Throwable t) {
            Gdx.app.error("Dorvabex", "Falha ao aplicar resolução", t);
        }
        
        Assets.logGlInfo();
        
        // Convenção de Alinhamento OpenGL (Row Alignment = 1 byte)
        Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);

        Assets.loadTextures(settings);

        Assets.loadGraphics(settings);

        setScreen(new MainMenu(this));
        runPending();
        
        // Após a inicialização, mostra a janela e define o tamanho mínimo (backend LWJGL3)
        Gdx.app.postRunnable(() -> {
            // Uses reflection so the code needs the LWJGL3 classes only at run time; on other
            // backends the instance check fails, and any error is swallowed.
            try {
                Class<?> lwjgl3Graphics = Class.forName("com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics");
                if (lwjgl3Graphics.isInstance(Gdx.graphics)) {
                    Object window = lwjgl3Graphics.getMethod("getWindow").invoke(Gdx.graphics);
                    window.getClass().getMethod("setVisible", boolean.class).invoke(window, true);
                    long handle = (Long) window.getClass().getMethod("getWindowHandle").invoke(window);

                    Class<?> glfwClass = Class.forName("org.lwjgl.glfw.GLFW");
                    Method setLimits = glfwClass.getMethod("glfwSetWindowSizeLimits", long.class, int.class, int.class, int.class, int.class);
                    // Sets the minimum window size to 640x360; -1 is GLFW's "don't care", leaving
                    // the maximum unlimited.
                    setLimits.invoke(null, handle, 640, 360, -1, -1);
                }
            } catch (Throwable t) { }
        });
    }

    /**
     * Does nothing when no action is set; the action is kept after it runs, so every call runs it
     * again.
     */
    public void runPending() {
        if (pendingAction != null) {
            pendingAction.run();
        }
    }

    @Override
    public void dispose() {
        // Lets Game dispose the screen before the shared fonts are freed.
        super.dispose();
        Assets.disposeFonts();
    }

    @Override
    public void render() {
        // Catches every Throwable, so an error skips the rest of that frame and goes to
        // CrashReporter instead of leaving the loop.
        try {
            // Music fades advance once per frame.
            AudioManager.fadeMusic(Gdx.graphics.getDeltaTime());
            super.render();
        } catch (Throwable t) {
            CrashReporter.handleUncaught(this, Thread.currentThread(), t);
        }
    }
}
