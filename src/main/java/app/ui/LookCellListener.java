/*
 * Click handler for a cell's look entry: it resets all targeting and movement and marks a look as
 * pending on the chosen cell. It then queues a checked route to the walkable cell that
 * findNearestWalkable picks, or no route if the player already stands there.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.List;

/**
 * Menu action: looks at the cell, walking first to its nearest walkable cell. If no walkable cell
 * is found, the look stays pending with an empty path.
 */
class LookCellListener extends ClickListener {
    final GameScreen board;
    final CellPosition cell;
    LookCellListener(GameScreen board, CellPosition cell) { this.board = board; this.cell = cell; }
    @Override
    public void clicked(InputEvent event, float x, float y) {
        board.clearTargetState();
        board.pathQueue.clear();
        board.effectQueue.clear();
        board.lootPending    = false;
        board.pendingWalk    = null;
        board.followTarget   = null;
        // Set before pathing so the look remains pending if findNearestWalkable returns null and
        // no branch below runs.
        board.lookPending    = true;
        board.pendingLookTile = cell;

        // Path to the nearest walkable cell for the selected one; if already there, look without moving
        CellPosition start  = board.settings.getPlayerCell();
        CellPosition nearest = board.findNearestWalkable(start, cell);
        if (nearest != null) {
            if (!nearest.equals(start)) {
                List<Byte> steps = board.findRoute(start, nearest, true, true);
                // The route is accepted only if replaying it from start ends on nearest; otherwise
                // the look is cancelled.
                if (steps != null && nearest.equals(board.walkPath(start, steps))) {
                    // targetTile is the walk destination, not the looked-at cell, which stays in
                    // pendingLookTile.
                    board.targetTile = nearest;
                    board.pathQueue.clear();
                    board.pathQueue.addAll(steps);
                    board.lookPending    = true;
                    board.pendingLookTile = cell;
                } else {
                    // A null route, or one whose replay stops one cell short of nearest, lands
                    // here and clears the look.
                    board.lookPending    = false;
                    board.pendingLookTile = null;
                }
            } else {
                // Already on nearest: no movement, and the look happens in place.
                board.targetTile = null;
                board.pathQueue.clear();
                board.lookPending    = true;
                board.pendingLookTile = cell;
            }
        }
        // The menu closes on every branch, including cancelled looks.
        board.dismissActionMenu();
    }
}
