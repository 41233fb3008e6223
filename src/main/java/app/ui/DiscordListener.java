/*
 * Plays the click sound, then queues a runnable for the next frame that asks the platform to open
 * the community invite link, logging any throwable instead of letting it escape.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class DiscordListener extends ChangeListener {
    final MainMenu menu;

    DiscordListener(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        Gdx.app.postRunnable(() -> {
            try {
                Gdx.net.openURI("https://discord.gg/example");
            } catch (Throwable t) {
                Gdx.app.error("MainMenu", "Failed to open Discord", t);
            }
        });
    }
}
