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

        // Clicks on the input bar, the chat input, the channel tabs or the whisper panel leave the
        // chat as it is.
        if (window.isAncestor(target, window.chatInputBar)) return;
        if (window.isAncestor(target, window.chatInput)) return;
        if (target.isDescendantOf(window.buttonScroll)) return;
        if (window.isAncestor(target, window.whisperPanel)) return;

        // The input bar's visibility, not the chat's, decides whether this click closes or opens
        // the chat.
        if (window.chatInputBar.isVisible()) {
            window.closeChat();
        } else {
            window.openChat();
        }
    }
    
}
