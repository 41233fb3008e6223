package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Schaltet den Chat auf den Gilden-Kanal um
 */
class GuildChannelListener extends ClickListener {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;

    /** Erstellt neuen Guild-Channel-Listener */
    GuildChannelListener(GameHud gameUi) {
        this.gameUi = gameUi;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        // Selecting the guild channel closes the chat input, unlike the private channel, which
        // opens it.
        gameUi.chatMode = ChatChannel.GUILD;
        gameUi.refreshChat();
        gameUi.closeChat();
        gameUi.refreshChatPlaceholder();
        gameUi.refreshSendBubble();
        gameUi.updateWhisperPanel();
    }
}
