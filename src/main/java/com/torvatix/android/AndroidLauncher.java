package com.torvatix.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

/**
 * Needs a host from the intent or from saved prefs. Without one it opens ServerActivity and closes
 * itself.
 */
public class AndroidLauncher extends AndroidApplication {

    static final String PREFS = "dorvabex-ps";
    static final String KEY_HOST = "host";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String host = getIntent().getStringExtra(KEY_HOST);
        // The intent extra wins over the saved value. A blank string counts as missing.
        if (host == null || host.trim().isEmpty()) host = prefs.getString(KEY_HOST, null);
        if (host == null || host.trim().isEmpty()) {
            startActivity(new Intent(this, ServerActivity.class));
            finish();
            return;
        }
        host = host.trim();

        // Persist the host and hand it to the game, then seed the pack files
        // before the game starts.
        prefs.edit().putString(KEY_HOST, host).apply();
        // This is set before newGame() and initialize(). Pack seeding also runs synchronously on
        // this thread before the game is constructed.
        System.setProperty("dorvabex.host", host);
        PackSeeder.seedIfNeeded(this);

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useImmersiveMode = true;
        config.useAccelerometer = false;
        config.useCompass = false;
        config.useGyroscope = false;
        initialize(newGame(), config);
    }

    @Override
    protected void onDestroy() {
        boolean finishing = isFinishing(); // before super tears things down
        super.onDestroy();
        if (finishing && getApplicationListener() != null) {
            // Kill the whole process once the game activity is finishing; not when it only handed
            // over to ServerActivity, which runs in this same process.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * The class is loaded by name. Any reflective failure becomes an IllegalStateException, which
     * aborts onCreate.
     */
    private static ApplicationListener newGame() {
        try {
            Class<?> game = Class.forName("app.ui.GameApp"); // game's ApplicationListener, looked up by name
            return (ApplicationListener) game.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("DorvaBex game class app.ui.GameApp missing from the class path", e);
        }
    }
}
