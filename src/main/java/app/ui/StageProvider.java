/*
 * Lets other code reach a screen's scene2d stage without knowing the concrete screen type.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;

/** A screen that owns a scene2d stage. */
public interface StageProvider {
    Stage getStage();
}
