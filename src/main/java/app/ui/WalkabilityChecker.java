/*
 * Decides whether the cell one step away in a given direction can be entered. It also reports
 * whether that cell holds shadowed or foreground tiles. Each check looks up a cell's tile stack in
 * the shared map and reads each tile id's sprite flags through Assets.tileLoaderRef.
 */
package app.ui;

import com.badlogic.gdx.Gdx;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Examines the tile stack of the cell adjacent in a given direction to decide
 * whether it can be entered.
 */
public class WalkabilityChecker {
    /**
     * The caller's map is stored as given, so later changes to it are seen by every check.
     */
    private final Map<CellPosition, TileSlots> cells;

    private static final Set<Integer> solidSpriteIds = new HashSet<>(Arrays.asList(
            2586, 2588, 2590, 2592,
            5570, 6148,
            6965, 6966
    ));

    private static final Set<Integer> hazardSpriteIds = new HashSet<>(Arrays.asList(
            2587, 2589, 2591, 2593,
            6967
    ));

    /** Ground tile ids already reported as missing a sprite. */
    private static final Set<Integer> reportedMissingIds = new HashSet<>();

    public WalkabilityChecker(Map<CellPosition, TileSlots> cells) {
        this.cells = cells;
    }

    /**
     * Logs a ground tile that has no sprite. Reported once per tile id, and
     * no more ids are recorded once the set holds more than 200.
     */
    private static void reportMissingSprite(int id) {
        // Recording stops once the set grows past 200, so at most 201 ids are ever logged.
        if (reportedMissingIds.size() > 200) return;
        if (reportedMissingIds.add(id)) {
            // The pack number in the message is id >> 8; for example, 5570 gives 21.
            Gdx.app.error("WalkabilityChecker", "ground tile " + id + " (pack " + (id >> 8) + ") has no sprite -- pack data is stale or failed to load; treating it as blocking");
        }
    }

    /**
     * Bounds are inclusive and apply only on z == 7; a null cell gives false.
     */
    private static boolean isInZoneAlpha(CellPosition cell) {
        return cell != null && cell.z() == 7
                && cell.x() >= 30926 && cell.x() <= 30944
                && cell.y() >= 32384 && cell.y() <= 32401;
    }

    private static boolean isInZoneBeta(CellPosition cell) {
        return cell != null && cell.z() == 7
                && cell.x() >= 31406 && cell.x() <= 31431
                && cell.y() >= 32432 && cell.y() <= 32452;
    }

    private static boolean isInZoneGamma(CellPosition cell) {
        return cell != null && cell.z() == 7
                && cell.x() >= 30476 && cell.x() <= 30491
                && cell.y() >= 32428 && cell.y() <= 32441;
    }

    /** Returns the target tile one step in {@code direction} from {@code from}. */
    private CellPosition stepTile(CellPosition from, byte direction) {
        // Codes 100 to 103 move y-1, x+1, y+1 and x-1. Any other code returns the start cell, so
        // the checks then examine the cell itself.
        switch (direction) {
            case 100: return new CellPosition(from.x(), from.y() - 1, from.z());
            case 101: return new CellPosition(from.x() + 1, from.y(), from.z());
            case 102: return new CellPosition(from.x(), from.y() + 1, from.z());
            case 103: return new CellPosition(from.x() - 1, from.y(), from.z());
            default:  return from;
        }
    }

    private static boolean isInZoneDelta(CellPosition cell) {
        return cell != null && cell.z() == 7
                && cell.x() >= 29959 && cell.x() <= 29977
                && cell.y() >= 32297 && cell.y() <= 32313;
    }

    private static boolean isInZoneEpsilon(CellPosition cell) {
        return cell != null && cell.z() == 7
                && cell.x() >= 30293 && cell.x() <= 30311
                && cell.y() >= 32320 && cell.y() <= 32334;
    }

    /**
     * Decides in a fixed order. A cell missing from the map blocks. A shadowed tile or a
     * foreground tile makes the cell walkable, even if another tile in it blocks. Otherwise any
     * blocking tile that is not exempt blocks, and so does a ground tile without a sprite.
     */
    public boolean isWalkable(CellPosition cell, byte direction) {
        CellPosition target = stepTile(cell, direction);
        TileSlots stacks = cells.get(target);

        if (stacks == null) return false;

        // Ids without a sprite are skipped here and in the next loop; only the ground check below
        // treats a missing sprite as blocking.
        for (int id : stacks.getAllTileIds()) {
            TileSprite def = Assets.tileLoaderRef.getSprite(id);
            if (def != null && def.hasShadow()) return true;
        }

        for (int id : stacks.getAllTileIds()) {
            TileSprite def = Assets.tileLoaderRef.getSprite(id);
            if (def != null && def.isForeground()) return true;
        }

        // Within these floor-7 areas some blocking tiles are ignored.
        boolean inZoneAlpha = isInZoneAlpha(target);
        boolean inZoneEpsilon = isInZoneEpsilon(target);
        boolean inZoneDelta = isInZoneDelta(target);
        boolean inZoneGamma = isInZoneGamma(target);
        boolean inZoneBeta = isInZoneBeta(target);

        for (int id : stacks.getAllTileIds()) {
            // Each exemption applies only inside its own zone; for example, id 5435 still blocks
            // outside the Epsilon, Gamma and Beta zones.
            if (inZoneAlpha && id == 6059) continue;
            if (inZoneEpsilon && (id == 6059 || id == 5435)) continue;
            if (inZoneDelta && id == 5421) continue;
            if (inZoneGamma && id == 5435) continue;
            if (inZoneBeta && (id == 5435 || id == 5752)) continue;

            TileSprite def = Assets.tileLoaderRef.getSprite(id);
            if (def != null && def.isBlocking()) return false;
        }
        // Slot 0 holds the ground tile; a ground tile without a sprite blocks.
        int groundId = stacks.getTileIdAt(0);
        // A ground id of -1 skips this check, so a cell whose ground slot is -1 stays walkable if
        // no other tile blocks it.
        if (groundId != -1 && Assets.tileLoaderRef.getSprite(groundId) == null) {
            reportMissingSprite(groundId);
            return false;
        }
        return true;
    }

    /**
     * Gives true exactly when the first pass of isWalkable would accept the target cell; a missing
     * cell gives false.
     */
    public boolean hasSolidObject(CellPosition target, byte direction) {
        CellPosition targetTile = stepTile(target, direction);
        TileSlots targetStacks = cells.get(targetTile);
        if (targetStacks == null) return false;

        for (int id : targetStacks.getAllTileIds()) {
            TileSprite def = Assets.tileLoaderRef.getSprite(id);
            if (def != null && def.hasShadow()) return true;
        }
        return false;
    }

    /**
     * Gives true exactly when the second pass of isWalkable, the foreground check, would accept
     * the target cell.
     */
    public boolean hasLiquidObject(CellPosition cell, byte direction) {
        CellPosition target = stepTile(cell, direction);
        TileSlots stacks = cells.get(target);
        if (stacks == null) return false;
        for (int id : stacks.getAllTileIds()) {
            TileSprite def = Assets.tileLoaderRef.getSprite(id);
            if (def != null && def.isForeground()) return true;
        }
        return false;
    }
}
