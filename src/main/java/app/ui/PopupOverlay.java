/*
 * Keeps this group in front: each act call, once it has children and a stage, it moves itself to
 * the front whenever its index differs from the root's last index.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Group;

class PopupOverlay extends Group {
    @Override public void act(float delta) {
        super.act(delta);
        if (!hasChildren() || getStage() == null) return;
        int top = getStage().getRoot().getChildren().size - 1;
        if (getZIndex() != top) toFront();
    }
}
