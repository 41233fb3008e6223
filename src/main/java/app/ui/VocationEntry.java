/*
 * Holds the fixed data of one vocation choice. All four fields are final and are set only in the
 * constructor, so an entry never changes after it is built.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * One vocation button: the class and gender ids it stores in the settings, its icon and the
 * translation key of its description (SelectionStyleListener passes descriptionKey to
 * Assets.translate).
 */
class VocationEntry {
    final int classId;
    final int gender;
    final TextureRegion icon;
    final String descriptionKey;

    VocationEntry(int classId, int gender, TextureRegion icon, String descriptionKey) {
        this.classId = classId;
        this.gender = gender;
        this.icon = icon;
        this.descriptionKey = descriptionKey;
    }
}
