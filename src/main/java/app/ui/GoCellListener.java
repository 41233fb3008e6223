/*
 * Click handler that drops queued steps and effects, targets the cell, queues a fresh route from
 * the player's cell and closes the menu.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.List;

/**
 * Menu action: walks to the cell with loot off. pendingWalk is set only if the cell is walkable.
 * The route comes from findPathSimple.
 */
class GoCellListener extends ClickListener {
    final GameScreen board;
    final CellPosition cell;
    GoCellListener(GameScreen board, CellPosition cell) { this.board = board; this.cell = cell; }
    @Override
    public void clicked(InputEvent event, float x, float y) {
        board.pathQueue.clear();
        board.effectQueue.clear();
        board.lootPending = false;
        board.targetTile  = cell;
        board.pendingWalk = board.isWalkableTile(cell) ? cell : null;
        // Runs even for a non-walkable cell, so steps can be queued while pendingWalk is null; a
        // null route leaves the cleared queue empty.
        List<Byte> steps = board.findPathSimple(board.settings.getPlayerCell(), cell, true);
        if (steps != null) board.pathQueue.addAll(steps);
        board.dismissActionMenu();
    }
}
