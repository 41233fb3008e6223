package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class OutsideClickListener extends ClickListener {

    final GameHud window;

    OutsideClickListener(final GameHud window)
    {
        this.window = window;
    }
    
    @Override
    public void clicked(InputEvent event, float x, float y) {
        Actor target = event.getTarget();

        // Clicks on the menu panel, the chat input, the chat container or the whisper panel leave
        // the chat as it is.
        if (window.isAncestor(target, window.menuPanel)) return;
        if (window.isAncestor(target, window.chatInput)) return;
        if (target.isDescendantOf(window.chatContainer)) return;
        if (window.isAncestor(target, window.whisperPanel)) return;

        // The menu panel's visibility, not the chat's, decides whether this click closes or opens
        // the chat.
        if (window.menuPanel.isVisible()) {
            window.closeChat();
        } else {
            window.openChat();
        }
    }
    
}
