/*
 * In private chat mode, a click on the whisper panel clears and shows the chat input, sets
 * replyPending, refreshes the chat visuals and gives the input keyboard focus. In any other mode
 * the click does nothing.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Behandelt Klicks auf das Flüsterziel-Panel über dem Chat-Input
 */
class WhisperPanelClickListener extends ClickListener {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;

    /** Erstellt neuen Flüsterziel-Panel-Listener */
    WhisperPanelClickListener(GameHud gameUi) {
        this.gameUi = gameUi;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        // Nur im Privat-Modus aktiv
        if(gameUi.chatMode != ChatChannel.PRIVATE) return;
        
        gameUi.updateWhisperPanel();
        gameUi.replyPending = true;
        gameUi.chatInput.setText("");
        gameUi.chatInputBar.setVisible(true);
        gameUi.chatInput.setVisible(true);
        gameUi.chatInput.setDisabled(false);
        gameUi.refreshChatPlaceholder();
        gameUi.refreshSendBubble();
        gameUi.refreshChatStyle();
        gameUi.updateWhisperPanel();
        // Focus is given only after the input has been made visible and enabled, so typing goes
        // straight into the field.
        gameUi.stage.setKeyboardFocus(gameUi.chatInput);
    }
}
