package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

class FocusClearListener extends InputListener {
    final Stage stage;

    FocusClearListener(Stage stage) {
        this.stage = stage;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // Only touchable actors are hit. The parent walk below also counts a touch on a
        // TextField's child as a touch on the field.
        Actor hit = stage.hit(x, y, true);

        // Não limpa o foco se o usuário estiver clicando em algum TextField
        for (Actor current = hit; current != null; current = current.getParent()) {
            if (current instanceof TextField) {
                // Returning false never consumes the touch, so other listeners still receive it.
                return false;
            }
        }

        // Remove o foco e fecha o teclado em qualquer outro local
        if (stage.getKeyboardFocus() != null) {
            stage.setKeyboardFocus(null);
        }
        // Hides the on-screen keyboard even when nothing had focus.
        Gdx.input.setOnscreenKeyboardVisible(false);
        return false;
    }
}
