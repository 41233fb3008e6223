/*
 * Groups one menu row's icon, kind, target, ids and text as open fields with no behavior.
 */
package app.ui;

import dorvabex.game.menu.ButtonIcon;

/**
 * iconType and iconId are nullable Integer, so an absent value differs from 0.
 */
final class MenuRow {

    ButtonIcon entity;
    Integer iconType;
    String kind;
    Integer iconId;
    String target;
    int id;
    int type;
    String text;
}
