/*
 * Plain data holder for eleven int fields, filled by position in the constructor. The arguments
 * follow the field order exactly, so callers must pass look values, part ids and colours in that
 * order. A wrong order still compiles, because every parameter is an int.
 */
package dorvabex.game.menu;

/**
 * Appearance of a creature drawn as a row icon or an outfit preview: sub-outfit, look type, the
 * four part ids and their five colors. The fields are public and mutable; the outfit shop edits
 * copies of it.
 */
public final class ButtonIcon {
	public int subOutfit;
	public int lookType;
	public int hair;
	public int skin;
	public int body;
	public int misc;
	public int hairColor;
	public int skinColor;
	public int bodyColor1;
	public int bodyColor2;
	public int miscColor;

	public ButtonIcon(int subOutfit, int lookType, int hair, int skin, int body, int misc, int hairColor, int skinColor,
			int bodyColor1, int bodyColor2, int miscColor) {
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
	}
}
