package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Schaltet den Chat auf den privaten Kanal um
 */
class PrivateChannelListener extends ClickListener {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;

    /** Erstellt neuen Private-Channel-Listener */
    PrivateChannelListener(GameHud gameUi) {
        this.gameUi = gameUi;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        gameUi.chatMode = ChatChannel.PRIVATE;
        gameUi.refreshChat();
        // replyPending is set only while no whisperTarget exists. Unlike the other channels, this
        // opens the chat input.
        gameUi.replyPending = (gameUi.whisperTarget == null);
        gameUi.openChat();
        gameUi.refreshChatPlaceholder();
        gameUi.refreshSendBubble();
        gameUi.updateWhisperPanel();
    }
}
