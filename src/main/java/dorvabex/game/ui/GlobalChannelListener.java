package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Schaltet den Chat auf den globalen Kanal um
 */
class GlobalChannelListener extends ClickListener {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;

    /** Erstellt neuen Global-Channel-Listener */
    GlobalChannelListener(GameHud gameUi) {
        this.gameUi = gameUi;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        // Selecting the global channel closes the chat input, unlike the private channel, which
        // opens it.
        gameUi.chatMode = ChatChannel.GLOBAL;
        gameUi.refreshChat();
        gameUi.closeChat();
        gameUi.refreshChatPlaceholder();
        gameUi.refreshSendBubble();
        gameUi.updateWhisperPanel();
    }
}
