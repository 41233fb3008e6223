package app.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;

/** Utilitário para limpar o foco na {@link Stage} principal ao interagir fora de campos de texto. */
public final class FocusClearer {

    /**
     * Registra um listener global que limpa o foco se o clique não ocorrer em um TextField.
     *
     * @param stage Stage principal do jogo contendo a interface.
     */
    public static void attach(Stage stage) {
        // A null stage is ignored without error.
        if (stage == null) {
            return;
        }

        // Registered on the stage itself so it sees every touch.
        stage.addListener(new FocusClearListener(stage));
    }
}
