/*
 * Click handler that replaces the board's queued movement with a fresh route to one cell, marks
 * the loot pickup as pending, and then closes the menu.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.List;

/**
 * Menu action: walks to the cell with loot pending. It drops the old route and effects, then
 * closes the menu.
 */
class TakeCellListener extends ClickListener {
    final GameScreen board;
    final CellPosition cell;
    TakeCellListener(GameScreen board, CellPosition cell) { this.board = board; this.cell = cell; }
    @Override
    public void clicked(InputEvent event, float x, float y) {
        board.pathQueue.clear();
        board.effectQueue.clear();
        board.targetTile  = cell;
        board.lootPending = true;
        // The route starts from the player's current cell. A null result leaves the path queue
        // empty, so the player stays put while lootPending stays set.
        List<Byte> steps = board.findRoute(board.settings.getPlayerCell(), cell, true, true);
        if (steps != null) board.pathQueue.addAll(steps);
        board.dismissActionMenu();
    }
}
