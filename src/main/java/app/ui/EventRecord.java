package app.ui;

import dorvabex.game.menu.ButtonIcon;

/**
 * cost and reward are nullable Integer, so an absent value differs from 0.
 */
final class EventRecord {

    ButtonIcon entity;
    Integer cost;
    String kind;
    Integer reward;
    String target;
    int x;
    int y;
    String text;
}
