/*
 * Routes pointer input on the game board. Taps on stage widgets are left for the stage, a right
 * click opens a cell action for a reachable or occupied tile, and a left press is tracked until it
 * becomes a drag or a tap. touchDown records press state in shared GameScreen fields. touchDragged
 * turns movement past a threshold into a pending direction, and touchUp either finishes the drag
 * or handles the tap for the same pointer. Screen points are unprojected through the world camera
 * and floored into tile coordinates on the current zone level.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.List;

class BoardTouchHandler extends InputAdapter {
    final GameScreen board;
    final Settings settings;

    BoardTouchHandler(GameScreen board, Settings settings) {
        this.board = board;
        this.settings = settings;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // While the board is busy every press is consumed, so neither the stage nor the board
        // reacts to it.
        if (board.isBusy()) return true;
        board.gameUi.onBoardTouch();

        board.scratchVec2.set(screenX, screenY);
        // The conversion writes into and returns the shared scratch vector, so stageCoord aliases
        // board.scratchVec2.
        Vector2 stageCoord = board.stage.screenToStageCoordinates(board.scratchVec2);

        if (stageCoord.x < 0 || stageCoord.y < 0 || stageCoord.x >= board.stage.getWidth() || stageCoord.y >= board.stage.getHeight()) {
            if (board.actionMenu != null) board.dismissActionMenu();
            return true;
        }

        // Any stage actor other than the action menu owns the touch: returning false leaves the
        // event unhandled by this processor.
        Actor hit = board.stage.hit(stageCoord.x, stageCoord.y, true);
        if (hit != null && hit != board.actionMenu) {
            return false;
        }

        if (board.actionMenu != null) {
            // Menu hit testing needs menu-local coordinates, hence the subtraction of the menu's
            // position; a miss closes the menu, and a hit on a child is left unhandled for the
            // stage.
            float mx = stageCoord.x - board.actionMenu.getX();
            float my = stageCoord.y - board.actionMenu.getY();
            Actor menuHit = board.actionMenu.hit(mx, my, true);
            if (menuHit == null) {
                board.dismissActionMenu();
                return true;
            }
            return false;
        }

        if (button == Input.Buttons.RIGHT) {
            board.scratchVec3.set(screenX, screenY, 0);
            board.worldCamera.unproject(
                    board.scratchVec3,
                    board.viewport.getScreenX(),
                    board.viewport.getScreenY(),
                    board.viewport.getScreenWidth(),
                    board.viewport.getScreenHeight()
            );

            // Floor rather than a cast keeps negative world coordinates in the right tile: x = -5
            // with tile size 32 gives -1, where a cast would give 0.
            int tx = (int) Math.floor(board.scratchVec3.x / settings.getTileSize());
            int ty = (int) Math.floor(board.scratchVec3.y / settings.getTileSize());
            CellPosition target = new CellPosition(tx, ty, settings.getZoneZ());

            CellPosition start = settings.getPlayerCell();
            List<Byte> path = board.findPathSimple(start, target, true);
            boolean canReach = false;
            if (path != null) {
                // The path counts as reaching only if replaying its step codes from the player's
                // cell lands exactly on the target.
                CellPosition c = start;
                for (Byte op : path) c = board.stepTile(c, op);
                canReach = c.equals(target);
            }

            boolean itemHere = board.itemsOnTile.containsKey(target);
            boolean tileHere = board.tiles.containsKey(target);
            // A tile that is unreachable, has no items and has no tile entry offers no action, but
            // the click is still consumed.
            if (!canReach && !itemHere && !tileHere) {
                return true;
            }

            float tileSize = settings.getTileSize();
            float centerX = tx * tileSize + tileSize / 2f;
            float centerY = ty * tileSize + tileSize / 2f;
            Vector3 worldPos = new Vector3(centerX, centerY, 0);
            board.worldCamera.project(worldPos, board.viewport.getScreenX(), board.viewport.getScreenY(), board.viewport.getScreenWidth(), board.viewport.getScreenHeight());
            // project gives y measured up from the bottom, while screenToStageCoordinates expects
            // y measured down from the top, so y is flipped against the window height before
            // converting.
            float screenYFromTop = Gdx.graphics.getHeight() - worldPos.y;
            Vector2 stagePos = board.stage.screenToStageCoordinates(new Vector2(worldPos.x, screenYFromTop));

            board.handleCellTap(target, stagePos.x, stagePos.y, canReach, itemHere, tileHere);
            return true;
        }

        if (button == Input.Buttons.LEFT) {
            // A left press only starts tracking here; touchDragged and touchUp later decide
            // between drag and tap, matched by pointer.
            board.pressTracked = true;
            board.dragging = false;
            board.pressStartX = screenX;
            board.pressStartY = screenY;
            board.pressPointer = pointer;
            return true;
        }

        // Only buttons other than left and right reach this point.
        board.scratchVec3.set(screenX, screenY, 0);
        board.worldCamera.unproject(
                board.scratchVec3,
                board.viewport.getScreenX(),
                board.viewport.getScreenY(),
                board.viewport.getScreenWidth(),
                board.viewport.getScreenHeight()
        );

        int tx = (int) Math.floor(board.scratchVec3.x / settings.getTileSize());
        int ty = (int) Math.floor(board.scratchVec3.y / settings.getTileSize());
        CellPosition target = new CellPosition(tx, ty, settings.getZoneZ());

        UnitSprite hitSprite = board.spriteAt(target);
        if (button == Input.Buttons.LEFT && hitSprite != null) {
            board.onSpriteTapped(hitSprite);
            return true;
        }

        board.clearTargetState();
        board.clearPathState();
        board.targetTile  = target;
        // lootPending is true when the tile holds items, and pendingWalk is the target only if it
        // is walkable, otherwise null.
        board.lootPending = board.itemsOnTile.containsKey(target);
        board.pendingWalk = board.isWalkableTile(target) ? target : null;

        // The tap is queued with the current elapsed time, giving the effect its start timestamp.
        board.effectQueue.add(new TimedCell(target, board.elapsedTime));

        // A null route appends nothing to pathQueue.
        List<Byte> steps = board.findRouteWith(settings.getPlayerCell(), target, true, true, true);
        if (steps != null) board.pathQueue.addAll(steps);
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (!board.pressTracked) return false;
        if (board.isBusy()) return true;

        // The drag threshold in screen pixels scales with tile size but never drops below 12: tile
        // size 64 gives 22.4, while tile size 20 gives 7, so 12 is used.
        float threshold = Math.max(12f, settings.getTileSize() * 0.35f);
        int dx = screenX - board.pressStartX;
        int dy = screenY - board.pressStartY;

        if (!board.dragging) {
            // Both axes must stay under the threshold for the press to remain a possible tap.
            if (Math.abs(dx) < threshold && Math.abs(dy) < threshold) {
                return true;
            }
            // The first movement past the threshold commits to a drag and starts a move in that
            // direction; later events only update pendingDirection.
            board.dragging = true;
            byte dir = board.directionFromDrag(dx, dy);
            board.setPendingMove(pointer, dir);
            return true;
        }

        board.pendingDirection = board.directionFromDrag(dx, dy);
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (!board.pressTracked) return false;
        // Releases from other pointers are ignored, so a second finger cannot end the tracked
        // press.
        if (pointer != board.pressPointer) return false;
        board.pressTracked = false;

        // A drag finishes even while the board is busy; the busy check below blocks only taps.
        if (board.dragging) {
            board.dragging = false;
            board.finishDrag(pointer);
            return true;
        }

        if (board.isBusy()) return true;

        board.scratchVec3.set(screenX, screenY, 0);
        board.worldCamera.unproject(
                board.scratchVec3,
                board.viewport.getScreenX(),
                board.viewport.getScreenY(),
                board.viewport.getScreenWidth(),
                board.viewport.getScreenHeight()
        );

        int tx = (int) Math.floor(board.scratchVec3.x / settings.getTileSize());
        int ty = (int) Math.floor(board.scratchVec3.y / settings.getTileSize());
        CellPosition target = new CellPosition(tx, ty, settings.getZoneZ());

        UnitSprite tapped = board.spriteAt(target);
        if (tapped != null) {
            board.onSpriteTapped(tapped);
            return true;
        }

        board.clearTargetState();
        board.clearPathState();
        board.targetTile = target;
        board.lootPending = board.itemsOnTile.containsKey(target);
        board.pendingWalk = board.isWalkableTile(target) ? target : null;

        board.effectQueue.add(new TimedCell(target, board.elapsedTime));

        // tapped is null here because a sprite tap returns above, so this flag is true.
        boolean lastSquareOutsideView = tapped == null;

        List<Byte> steps = board.findRouteWith(settings.getPlayerCell(), target, true, lastSquareOutsideView, true);
        if (steps != null) board.pathQueue.addAll(steps);
        return true;
    }
}
