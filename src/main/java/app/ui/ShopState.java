/*
 * Holds the outfit being edited in the shop and builds a ButtonIcon snapshot of it on demand.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import dorvabex.game.menu.ButtonIcon;

import java.util.List;

/**
 * The outfit shop's working state: the current parts and colors (changed by the grid cells), the
 * server ids bound to them (0 until bound or picked), the open tab and the widgets the tabs
 * refill.
 */
final class ShopState {
    final Settings config;
    /**
     * Both part lists are kept as passed, not copied, so the shop shares them with its caller.
     */
    final List<int[]> outfitParts;
    final List<int[]> colorParts;

    int subOutfit;
    int lookType;
    int hair;
    int skin;
    int body;
    int misc;
    int hairColor;
    int skinColor;
    int bodyColor1;
    int bodyColor2;
    int miscColor;

    int hairId;
    int skinId;
    int bodyId;
    int miscId;
    int hairColorId;
    int skinColorId;
    int bodyColor1Id;
    int bodyColor2Id;
    int miscColorId;

    /** Parts tab shown: 0 = hair, 1 = skin, 2 = body, 3 = misc. */
    int selectedTab = 0;
    /**
     * Neither widget is set by the constructor; both are null until assigned.
     */
    Image previewImage;
    Table itemGrid;

    /**
     * Parts and colors arrive in the same order that currentOutfit passes them on; the server ids
     * are not parameters.
     */
    ShopState(Settings config, int subOutfit, int lookType, int hair, int skin, int body, int misc,
              int hairColor, int skinColor, int bodyColor1, int bodyColor2, int miscColor,
              List<int[]> outfitParts, List<int[]> colorParts) {
        this.config = config;
        this.subOutfit = subOutfit;
        this.lookType = lookType;
        this.hair = hair;
        this.skin = skin;
        this.body = body;
        this.misc = misc;
        this.hairColor = hairColor;
        this.skinColor = skinColor;
        this.bodyColor1 = bodyColor1;
        this.bodyColor2 = bodyColor2;
        this.miscColor = miscColor;
        this.outfitParts = outfitParts;
        this.colorParts = colorParts;
    }

    /**
     * A new ButtonIcon holding the current values; changing it leaves this state alone.
     */
    ButtonIcon currentOutfit() {
        // The order must match ButtonIcon's constructor. All the arguments are ints, so a swap
        // would still compile.
        return new ButtonIcon(subOutfit, lookType, hair, skin, body, misc,
                hairColor, skinColor, bodyColor1, bodyColor2, miscColor);
    }
}
