/*
 * Swaps the chat input between its normal and focused styles whenever keyboard focus on that field
 * changes, then asks the GameHud to refresh the send bubble and the chat style to match.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;

/**
 * Behandelt Chat-Input-Feld-Focus-Wechsel für Style-Wechsel
 */
class ChatFocusListener extends FocusListener {
    
    /** Referenz auf das GameHud */
    final GameHud gameUi;

    /** Erstellt neuen Chat-Focus-Listener */
    ChatFocusListener(GameHud gameUi) {
        this.gameUi = gameUi;
    }

    @Override
    public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
        if(actor == gameUi.chatInput) {
            gameUi.chatInput.setStyle(focused ? gameUi.chatInputFocusedStyle : gameUi.chatInputStyle);
            // The style swap is followed by invalidate so the field is laid out again with the new
            // style.
            gameUi.chatInput.invalidate();
            gameUi.refreshSendBubble();
            gameUi.refreshChatStyle();
        }
    }
}
