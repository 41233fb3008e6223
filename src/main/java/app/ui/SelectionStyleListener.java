/*
 * Marks the clicked vocation button as selected, records its index on the screen, plays a sound
 * and shows the translated description of this listener's option.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

class SelectionStyleListener extends ChangeListener {

    final VocationScreen owner;
    final NinePatchDrawable unselectedDrawable;
    final NinePatchDrawable selectedDrawable;
    final int selectedIndex;
    final String lang;
    final VocationEntry option;

    SelectionStyleListener(VocationScreen owner, NinePatchDrawable unselectedDrawable, NinePatchDrawable selectedDrawable, int selectedIndex, String lang, VocationEntry option) {
        this.owner = owner;
        this.unselectedDrawable = unselectedDrawable;
        this.selectedDrawable = selectedDrawable;
        this.selectedIndex = selectedIndex;
        this.lang = lang;
        this.option = option;
    }

    @Override
    public void changed(ChangeEvent event, Actor a) {
        // Every button is reset to the unselected look first, so only the clicked one ends up
        // showing the selected drawable.
        for (ImageButton b : owner.vocationButtons) {
            b.getStyle().up = unselectedDrawable;
            b.getStyle().down = unselectedDrawable;
        }
        // The cast assumes this listener is only ever added to an ImageButton.
        ImageButton btn = (ImageButton) a;
        btn.getStyle().up = selectedDrawable;
        btn.getStyle().down = selectedDrawable;
        // The stored index is the one given at construction, not a position looked up from the
        // clicked button.
        owner.selectedIndex = selectedIndex;
        Assets.playSound(3);
        String desc = Assets.translate(lang, option.descriptionKey);
        Assets.setLabelText(owner.descriptionLabel, desc);
    }
}
