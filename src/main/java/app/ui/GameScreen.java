/*
 * Runs the in-game world: it stores the map, items and units the connection reports, walks the
 * player one confirmed step at a time, and draws everything each frame under the HUD stage.
 * Connection callbacks mostly hand their work to the render thread through postRunnable. Walking
 * flows from taps, drags, keys or the minimap into pathQueue or pendingDirection, which
 * advanceWalk turns into single sendStep calls gated by stepPending until the server's tile reply
 * or position packet clears it. When no step is left, arrive sends any waiting loot, look or
 * select, or plans on toward pendingWalk.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.utils.viewport.Viewport;

import dorvabex.game.ui.GameHud;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The world screen: map, items, units, the player, walking and the HUD. GameClient creates it on
 * packet 13. Listener calls arrive on the connection's reader thread and are posted to the render
 * thread; cells are computed from view indices at receipt.
 */
public class GameScreen extends ScreenAdapter implements GameListener, UiListener, StageProvider, SlotUpdateListener {
    final GameApp game;
    final GameClient client;
    final Settings settings;
    final Stage stage;
    final Viewport viewport;
    /** y-down world camera in map pixels (cell * tile size), centred on the player. */
    final OrthographicCamera worldCamera = new OrthographicCamera();
    /**
     * Shared scratch vectors, overwritten by each use in render and onSpriteTapped.
     */
    final Vector2 scratchVec2 = new Vector2();
    final Vector3 scratchVec3 = new Vector3();
    GameHud gameUi;
    /** The open cell or unit menu, null when closed. */
    Actor actionMenu;

    /**
     * Tile slots per cell, trimmed in onTilesLoaded to the current floor and view; the route
     * search treats any absent cell as not loaded.
     */
    final Map<CellPosition, TileSlots> tiles = new HashMap<>();
    /**
     * Item ids per cell, replaced whole by onTileItems and removed when a cell's list is empty.
     */
    final Map<CellPosition, int[]> itemsOnTile = new HashMap<>();
    /**
     * The same instance is handed to the HUD, so onMap refills it in place instead of replacing
     * it.
     */
    final Map<CellPosition, Integer> monsterSpawnPoints = new HashMap<>();
    /**
     * Units in view keyed by owner id: spawns put, removal and death take out, and render draws
     * those on the player's floor sorted by row.
     */
    final Map<Integer, UnitSprite> renderedMonsters = new HashMap<>();
    /** Step codes still to walk: 100 N, 101 E, 102 S, 103 W. */
    final Deque<Byte> pathQueue = new ArrayDeque<>();
    /** Tapped cells, each shown with the go-to marker for a moment. */
    final List<TimedCell> effectQueue = new ArrayList<>();
    /**
     * Cell drawn with the walk marker while a route runs; loot is sent for it on arrival if the
     * player is within one cell.
     */
    CellPosition targetTile;
    /**
     * Final goal of a minimap walk; arrive plans again from each stop until the player stands on
     * it or no route is found.
     */
    CellPosition pendingWalk;
    /**
     * Cell to look at once the walk ends; sent and cleared together with lookPending.
     */
    CellPosition pendingLookTile;
    boolean lootPending;
    boolean lookPending;
    /**
     * Unit to walk next to and then select; cleared when reached, when no route is left, or when
     * the unit is removed.
     */
    UnitSprite followTarget;
    /** A left press is being tracked, and has become a drag. */
    boolean pressTracked;
    boolean dragging;
    int pressStartX, pressStartY, pressPointer;
    /** Held direction from a drag, the joystick or the keys; 0 when none. */
    byte pendingDirection;
    /**
     * Seconds since the screen started rendering; the clock for tile, item and light animations
     * and for the one-second tap markers.
     */
    float elapsedTime;

    private final SpriteBatch batch = new SpriteBatch();
    private final ShapeRenderer shapes = new ShapeRenderer();
    private final OverlayRenderer overlay;
    private final WalkabilityChecker walkability;
    private final ColoredTextRenderer coloredText;
    private OutfitShop outfitShop;
    /**
     * Set through setMoveLocked; while true, advanceWalk sends nothing and stops any walk.
     */
    private boolean moveLocked;
    private boolean bloodMoon;
    private int weather;
    private int smogDensity, smogStyle;
    /**
     * True while an arrow key is held, so the press resets targets once and the release ends the
     * held direction once.
     */
    private boolean keyWalking;

    /** The step sent and not yet answered, and the walk from stepFrom that shows it. */
    private boolean stepPending;
    /**
     * Cell the current step left; non-null while the step's walk is being shown and the camera
     * interpolates.
     */
    private CellPosition stepFrom;
    /**
     * Last step code sent; stopWalking also reads it to keep the player facing that way.
     */
    private byte stepCode;
    /**
     * Seconds since the step went out, compared with stepSeconds.
     */
    private float stepTime;
    /**
     * True from a sent step until the walk stops, so stopWalking runs only once per walk.
     */
    private boolean walking;

    /**
     * Cell marked for the NPC; its route is recomputed on each tile load.
     */
    private CellPosition markerCell;
    /**
     * Text last put over the marker's unit, so endNpcChat clears a unit's text only when one was
     * set here.
     */
    private String npcChatText;
    private final List<CellPosition> markerPath = new ArrayList<>();

    /**
     * Latest status values for the circular bars; maxHp 0 keeps them hidden.
     */
    private int hp, maxHp, mp, maxMp;
    /** The unit last selected, shown on the HUD's target plate. */
    private UnitSprite selectedUnit;

    public GameScreen(GameApp game, GameClient client, Settings settings) {
        this.game = game;
        this.client = client;
        this.settings = settings;
        // The stage gets its own viewport; resize sizes the world camera from that viewport's
        // screen size.
        this.stage = new Stage(UiHelper.createViewport());
        this.viewport = stage.getViewport();
        UiSkin.init();
        overlay = new OverlayRenderer(settings);
        // The player's tile is centred on the camera: half a tile left and up.
        overlay.setScale(0.5f);
        overlay.setOffsetY(0.5f);
        // The checker holds the same tiles map, so later tile loads are seen without re-creating
        // it.
        walkability = new WalkabilityChecker(tiles);
        coloredText = new ColoredTextRenderer(Assets.activeFont);
        // The HUD is given the same spawn and unit maps and the player overlay.
        gameUi = new ChatWindow(stage, game, client, settings, monsterSpawnPoints, renderedMonsters, overlay);
        // The HUD's joystick and minimap drive the same entry points as a drag or a key: press
        // starts a direction, release ends it, a minimap tap routes to a cell.
        gameUi.onDirectionChanged = dir -> setPendingMove(0, dir);
        gameUi.releaseCallback = () -> finishDrag(0);
        gameUi.onTileChanged = this::walkToCell;
        // Registers this screen for all of the client's event kinds; the disconnect handler is
        // posted to the render thread before it swaps screens.
        client.setGameListener(this);
        client.setUiListener(this);
        client.setItemListener(this);
        client.setDisconnectListener(() -> Gdx.app.postRunnable(this::onConnectionLost));
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    public GameHud getHud() {
        return gameUi;
    }

    @Override
    public void show() {
        // The board handler comes first in the multiplexer, so it sees input before the HUD stage
        // does.
        Gdx.input.setInputProcessor(new InputMultiplexer(new BoardTouchHandler(this, settings), stage));
    }

    @Override
    public void resize(int width, int height) {
        // true centres the HUD viewport's camera.
        viewport.update(width, height, true);
        // The world camera is y-down and matches the viewport's pixel size, so one map pixel is
        // one screen pixel.
        worldCamera.setToOrtho(true, viewport.getScreenWidth(), viewport.getScreenHeight());
        gameUi.onResize(width, height);
    }

    @Override
    public void hide() {
        // Hiding disposes the batch, shapes and stage, so this screen can't be shown again once
        // another replaces it.
        dispose();
    }

    @Override
    public void dispose() {
        gameUi.dispose();
        batch.dispose();
        shapes.dispose();
        stage.dispose();
    }

    /**
     * A dropped connection shows the error, then returns to the main menu; after a logout the
     * player asked for it returns at once.
     */
    private void onConnectionLost() {
        // Ignores the loss once another screen has already replaced this one.
        if (game.getScreen() != this) return;
        if (gameUi.loggingOut) {
            game.setScreen(new MainMenu(game));
            return;
        }
        game.setScreen(new MessageDialogScreen(game, "Error",
                Assets.translate(settings.getLanguage(), "id_connection_to_game_server_lost"),
                () -> game.setScreen(new MainMenu(game)), null, false));
    }

    // ------------------------------------------------------------------ frame

    @Override
    public void render(float delta) {
        // Keys and the walk advance before drawing, so the camera uses this frame's step progress.
        elapsedTime += delta;
        readKeys();
        advanceWalk(delta);

        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        viewport.apply();
        int ts = settings.getTileSize();
        // Without a step being shown, the camera sits on this cell directly.
        CellPosition me = settings.getPlayerCell();
        float px = me.x, py = me.y;
        if (stepFrom != null) {
            // The walk runs from the cell the step left, whatever the server's reply has done to
            // the zone meanwhile.
            float k = Math.min(1f, stepTime / stepSeconds());
            CellPosition to = stepTile(stepFrom, stepCode);
            // With a 0.4 s step, 0.1 s in gives k = 0.25, so a step from x 10 to 11 puts the
            // camera at 10.25.
            px = MathUtils.lerp(stepFrom.x, to.x, k);
            py = MathUtils.lerp(stepFrom.y, to.y, k);
        }
        // Adding 0.5 centres the camera on the middle of the tile rather than its corner.
        worldCamera.position.set((px + 0.5f) * ts, (py + 0.5f) * ts, 0f);
        worldCamera.update();

        batch.setProjectionMatrix(worldCamera.combined);
        batch.begin();
        // Drawing order: ground tiles, items, markers, units, the player, foreground tiles, then
        // lights, so foreground covers units and lights add over both.
        drawTiles(me, ts, false);
        drawItems(ts);
        drawMarkers(ts);
        List<UnitSprite> units = new ArrayList<>(renderedMonsters.values());
        // Sorting a copy by row draws units further down later, so they appear in front.
        units.sort((a, b) -> Integer.compare(a.getPosition().y, b.getPosition().y));
        for (UnitSprite u : units) {
            if (u.getPosition().z == me.z) u.render(batch, worldCamera, settings, delta);
        }
        overlay.draw(batch, worldCamera, delta);
        drawTiles(me, ts, true);
        drawLights();
        // Names and unit overlays go in a second pass after the lights, so no light is drawn over
        // them.
        for (UnitSprite u : units) {
            if (u.getPosition().z != me.z) continue;
            u.drawText(batch, settings);
            u.drawOverlay(batch, worldCamera, settings);
        }
        overlay.drawMessage(batch, settings);
        coloredText.render(batch, worldCamera, settings, elapsedTime);
        batch.end();

        // Bars are drawn after batch.end, centred on the camera (the player), and only once a
        // status with a positive maxHp has arrived.
        if (settings.isCircularBars() && maxHp > 0) {
            scratchVec2.set(worldCamera.position.x, worldCamera.position.y);
            CircleBarRenderer.getInstance().render(worldCamera, scratchVec2, ts,
                    hp / (float) maxHp, maxMp > 0 ? mp / (float) maxMp : 0f);
        }
        // Screen effects come after the world and before the stage, so the HUD stays above smog
        // and weather.
        drawScreenEffects();

        stage.act(delta);
        stage.draw();
    }

    /**
     * Draws the visible cells row by row: ground and objects in the first pass, foreground tiles
     * (drawn over units) in the second. The lights of first-pass tiles are queued as they are drawn.
     */
    private void drawTiles(CellPosition me, int ts, boolean foreground) {
        TileLoader loader = Assets.tileLoaderRef;
        if (loader == null) return;
        // The view's top-left cell; the loops run one cell past each edge so tiles scrolling in
        // during a step are drawn.
        int x0 = me.x - settings.getViewX() / 2, y0 = me.y - settings.getViewY() / 2;
        for (int y = y0 - 1; y <= y0 + settings.getViewY(); y++) {
            for (int x = x0 - 1; x <= x0 + settings.getViewX(); x++) {
                TileSlots slots = tiles.get(new CellPosition(x, y, me.z));
                if (slots == null) continue;
                for (int id : slots.getAllTileIds()) {
                    TileSprite def = loader.getSprite(id);
                    if (def == null || def.isForeground() != foreground) continue;
                    TextureRegion r = def.regionAt(elapsedTime);
                    Vector2 off = def.offsetAt(elapsedTime);
                    // A negative height drawn from y plus the height flips the region upright on
                    // the y-down camera.
                    batch.draw(r, x * ts + off.x, y * ts + off.y + r.getRegionHeight(), r.getRegionWidth(), -r.getRegionHeight());
                    // Foreground tiles never queue a light; a ground tile queues one only with
                    // strength above 0, and that strength is passed to queueLight as the light id.
                    if (foreground || def.getLightStrength() <= 0) continue;
                    queueLight(def.getLightStrength(), def.getLightColor(), x * ts, y * ts);
                }
            }
        }
    }

    private void drawItems(int ts) {
        ItemLoader loader = Assets.itemLoaderRef;
        if (loader == null) return;
        // Items use the zone floor from settings, where tiles use the player cell's floor.
        int z = settings.getZoneZ();
        for (Map.Entry<CellPosition, int[]> e : itemsOnTile.entrySet()) {
            CellPosition c = e.getKey();
            if (c.z != z) continue;
            for (int id : e.getValue()) {
                SpriteAnimation anim = loader.getItem(id);
                if (anim == null) continue;
                TextureRegion r = anim.getFrameAt(elapsedTime);
                Vector2 off = anim.getOffsetAt(elapsedTime);
                batch.draw(r, c.x * ts + off.x, c.y * ts + off.y + r.getRegionHeight(), r.getRegionWidth(), -r.getRegionHeight());
            }
        }
    }

    /**
     * The walk target, tapped cells (for one second), and the NPC marker with its path.
     */
    private void drawMarkers(int ts) {
        TextureRegion target = Assets.gotoIndicatorRegion;
        TextureRegion walk = Assets.gotoWalkIndicatorRegion;
        if (walk != null) {
            // The route to the NPC marker and the walk target share the walk marker.
            for (CellPosition c : markerPath) batch.draw(walk, c.x * ts, c.y * ts, ts, ts);
            if (targetTile != null) batch.draw(walk, targetTile.x * ts, targetTile.y * ts, ts, ts);
        }
        if (target == null) return;
        Iterator<TimedCell> it = effectQueue.iterator();
        while (it.hasNext()) {
            TimedCell t = it.next();
            // Tap markers older than one second are removed while drawing, so the list stays short
            // without a separate sweep.
            if (elapsedTime - t.time > 1f) {
                it.remove();
                continue;
            }
            batch.draw(target, t.cell.x * ts, t.cell.y * ts, ts, ts);
        }
        if (markerCell != null) batch.draw(target, markerCell.x * ts, markerCell.y * ts, ts, ts);
    }

    /**
     * Lights queued this frame by tiles, units and the player are drawn additively, then their
     * Placements go back to the pool. A Placement holds the light's top-left in map pixels.
     */
    private void drawLights() {
        List<Placement> lights = UnitSprite.pendingEffects;
        if (!lights.isEmpty()) {
            // Additive blending (GL_ONE) brightens what lies under the light; the normal blend is
            // restored afterwards for later batch draws.
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            for (Placement p : lights) {
                TextureRegion r = p.anchor.frameAt(elapsedTime);
                if (r == null) continue;
                batch.setColor(p.tint != null ? p.tint : Color.WHITE);
                batch.draw(r, p.offsetX, p.offsetY + r.getRegionHeight(), r.getRegionWidth(), -r.getRegionHeight());
            }
            batch.setColor(Color.WHITE);
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        }
        // Every Placement returns to the pool whether drawn or not, so the next frame's queueLight
        // reuses it.
        UnitSprite.effectPool.addAll(lights);
        lights.clear();
    }

    private void queueLight(int id, Color tint, float x, float y) {
        LightSourceLoader loader = Assets.lightLoaderRef;
        AnimatedRegion a = loader != null ? loader.getLightSource(id) : null;
        if (a == null) return;
        List<Placement> pool = UnitSprite.effectPool;
        // Takes from the pool's end when it can, so the list removal doesn't shift elements.
        Placement p = pool.isEmpty() ? new Placement() : pool.remove(pool.size() - 1);
        Vector2 off = a.offsetAt(elapsedTime);
        p.anchor = a;
        p.tint = tint;
        p.offsetX = x + off.x;
        p.offsetY = y + off.y;
        UnitSprite.pendingEffects.add(p);
    }

    /**
     * Smog (theme), blood moon and weather over the whole view, under the HUD.
     */
    private void drawScreenEffects() {
        if (smogDensity <= 0 && !bloodMoon && weather <= 0) return;
        float w = viewport.getScreenWidth(), h = viewport.getScreenHeight();
        // Shapes use a bottom-up pixel projection of the screen, independent of the world camera.
        shapes.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
        shapes.updateMatrices();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        if (smogDensity > 0) {
            // Style 1 is a dark smog, any other a grey one; density runs 0..255.
            float a = Math.min(1f, smogDensity / 255f);
            // Density 128 gives an alpha of about 0.5; anything from 255 up is fully opaque.
            if (smogStyle == 1) shapes.setColor(0.1f, 0.1f, 0.12f, a);
            else shapes.setColor(0.6f, 0.6f, 0.6f, a);
            shapes.rect(0, 0, w, h);
        }
        if (bloodMoon) {
            shapes.setColor(0.55f, 0f, 0f, 0.25f);
            shapes.rect(0, 0, w, h);
        }
        if (weather > 0) {
            // Weather 1 is rain (fast streaks), any other value snow (slow flakes). Each drop has
            // a fixed column and phase, so no state is kept between frames.
            boolean rain = weather == 1;
            shapes.setColor(rain ? 0.6f : 1f, rain ? 0.7f : 1f, 1f, rain ? 0.5f : 0.8f);
            float speed = rain ? 900f : 90f;
            for (int i = 0; i < 160; i++) {
                // Drops are spread by a fixed stride modulo the width, snow adding a sine sway of
                // up to 8 pixels; drop 2 sits at x 194.62 on a 1000 px screen.
                float x = (i * 97.31f) % w + (rain ? 0f : MathUtils.sin(elapsedTime + i) * 8f);
                // Drops fall from the top and wrap at the bottom; rain at 900 px per second
                // crosses a 900 px screen in one second.
                float y = h - ((elapsedTime * speed + i * 173.7f) % h);
                if (rain) shapes.rect(x, y, 1.5f, 14f);
                else shapes.rect(x, y, 3f, 3f);
            }
        }
        shapes.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    // ------------------------------------------------------------------ walking

    private float stepSeconds() {
        // Step time follows the player overlay's walk duration, with a 0.05 s floor so render
        // never divides by zero.
        return Math.max(0.05f, overlay.getDurationMs() / 1000f);
    }

    /**
     * One step at a time: the next one goes out when the last walk has been shown and the server
     * has answered it (101..104, then onTilesLoaded). At the path's end the pending action runs.
     */
    private void advanceWalk(float delta) {
        // While a step is shown, nothing new is sent until its walk time has passed and the
        // server's reply has cleared stepPending.
        if (stepFrom != null) {
            stepTime += delta;
            if (stepTime < stepSeconds() || stepPending) return;
            stepFrom = null;
        }
        // A busy HUD stops the walk but keeps pathQueue, so the route resumes later; setMoveLocked
        // has already cleared it when locking.
        if (moveLocked || isBusy()) {
            if (walking) stopWalking();
            return;
        }
        // A held direction wins over the route; the route's head is only peeked here and taken
        // once the step is known to be walkable.
        byte code = pendingDirection != 0 ? pendingDirection : pathQueue.isEmpty() ? 0 : pathQueue.peekFirst();
        if (code == 0) {
            if (walking) stopWalking();
            // No code left means the route is done, so arrive runs the waiting action or plans on
            // toward pendingWalk.
            arrive();
            return;
        }
        CellPosition here = settings.getPlayerCell();
        if (!walkability.isWalkable(here, code)) {
            // A held direction only turns the player; a blocked path ends where it is.
            overlay.reset();
            // code - 100 turns a step code into the facing 0..3.
            overlay.setMode(code - 100);
            walking = false;
            if (pendingDirection == 0) {
                pathQueue.clear();
                arrive();
            }
            return;
        }
        // Only a route step is consumed; a held direction repeats on each call.
        if (pendingDirection == 0) pathQueue.pollFirst();
        try {
            client.sendStep(code);
        } catch (IOException e) {
            Gdx.app.error("GameScreen", "step not sent", e);
            // A failed send drops the route and the held direction, so no further step is tried
            // until new input.
            clearPathState();
            return;
        }
        // From here the step is pending: stepPending blocks the next step until onTilesLoaded or
        // onPlayerPosition clears it, and stepFrom starts the camera's interpolation.
        overlay.lockState(code - 100);
        stepPending = true;
        stepFrom = here;
        stepCode = code;
        stepTime = 0f;
        walking = true;
    }

    private void stopWalking() {
        walking = false;
        overlay.reset();
        // Faces the last step's direction, or 2 (south) before any step was sent.
        overlay.setMode(stepCode >= 100 ? stepCode - 100 : 2);
    }

    /**
     * Runs the action that waited for the walk: loot (160) or look (130) at a cell given as view
     * column and row, or select a followed unit (110) once next to it. A walk that stopped short
     * of its cell, or of the followed unit, goes on while a route exists.
     */
    private void arrive() {
        CellPosition me = settings.getPlayerCell();
        try {
            // Loot is taken only from the cell the player stands on or next to.
            if (lootPending && targetTile != null && Math.abs(targetTile.x - me.x) + Math.abs(targetTile.y - me.y) <= 1) {
                // The server takes the cell as a column and row of the view, hence the view's
                // top-left is subtracted.
                client.sendLoot(targetTile.x - viewLeft(), targetTile.y - viewTop());
            }
            // Loot is cleared even when the player stopped too far away, so a failed approach
            // doesn't loot later.
            lootPending = false;
            if (lookPending && pendingLookTile != null) {
                lookPending = false;
                client.sendLook(pendingLookTile.x - viewLeft(), pendingLookTile.y - viewTop());
                pendingLookTile = null;
            }
            if (followTarget != null) {
                CellPosition at = followTarget.getPosition();
                if (Math.abs(at.x - me.x) + Math.abs(at.y - me.y) <= 1) {
                    client.sendSelect(followTarget.getOwnerId());
                    selectedUnit = followTarget;
                    gameUi.showTarget(selectedUnit.getName(), 100);
                    followTarget = null;
                } else {
                    // The route ends next to the unit, not on it.
                    List<Byte> steps = findRoute(me, at, true, true);
                    // Drops the last step when the route ends on the unit, leaving the player on a
                    // neighbouring cell; the search can land on it because the goal counts as
                    // enterable.
                    if (steps != null && at.equals(walkPath(me, steps))) steps.remove(steps.size() - 1);
                    if (steps != null && !steps.isEmpty()) pathQueue.addAll(steps);
                    else followTarget = null;
                }
            }
        } catch (IOException e) {
            Gdx.app.error("GameScreen", "action not sent", e);
        }
        // A stop short of pendingWalk plans again with unloaded cells walkable; the early return
        // keeps targetTile and pendingWalk for the next arrival.
        if (pendingWalk != null && !pendingWalk.equals(me)) {
            List<Byte> steps = findRouteWith(me, pendingWalk, true, false, true);
            if (steps != null && !steps.isEmpty()) {
                pathQueue.addAll(steps);
                return;
            }
        }
        pendingWalk = null;
        // targetTile survives only while steps remain queued, such as those toward a followed
        // unit.
        if (pathQueue.isEmpty()) targetTile = null;
    }

    private int viewLeft() {
        // The view's left column from the zone centre: zone x 50 with a view width of 15 gives 43.
        return settings.getZoneX() - settings.getViewX() / 2;
    }

    private int viewTop() {
        return settings.getZoneY() - settings.getViewY() / 2;
    }

    /**
     * Arrow keys walk while held (not while a text field or dialog has the keyboard; the stage root,
     * where a closed server menu leaves it, counts as none). The bound keys open the chat, toggle the
     * minimap, use the two skills (footer keys 12 and 18, as the HUD's skill buttons) and use the
     * item in hotbar slot 1..9.
     */
    private void readKeys() {
        Actor focus = stage.getKeyboardFocus();
        if (focus != null && focus != stage.getRoot()) return;
        byte dir = 0;
        if (Gdx.input.isKeyPressed(Input.Keys.UP)) dir = 100;
        else if (Gdx.input.isKeyPressed(Input.Keys.RIGHT)) dir = 101;
        else if (Gdx.input.isKeyPressed(Input.Keys.DOWN)) dir = 102;
        else if (Gdx.input.isKeyPressed(Input.Keys.LEFT)) dir = 103;
        if (dir != 0) {
            // Only the first frame of a key walk clears targets and route; later frames just
            // update the direction.
            if (!keyWalking) setPendingMove(0, dir);
            pendingDirection = dir;
            keyWalking = true;
        } else if (keyWalking) {
            keyWalking = false;
            // Releasing every arrow key ends the held direction once.
            finishDrag(0);
        }
        if (KeyBindings.isJustPressed(GameKey.CHAT)) gameUi.openChat();
        if (KeyBindings.isJustPressed(GameKey.OPEN_MINIMAP)) gameUi.toggleMinimapPanel();
        if (KeyBindings.isJustPressed(GameKey.USE_SKILL_1)) client.sendMenuFooterChoice(0, 12);
        if (KeyBindings.isJustPressed(GameKey.USE_SKILL_2)) client.sendMenuFooterChoice(0, 18);
        for (int i = 0; i < 9; i++) {
            // Slot i + 1 is looked up by name as GameKey USE_INV_1..USE_INV_9.
            if (!KeyBindings.isJustPressed(GameKey.valueOf("USE_INV_" + (i + 1)))) continue;
            try {
                client.sendUseItem(i + 1);
            } catch (IOException e) {
                Gdx.app.error("GameScreen", "use not sent", e);
            }
        }
    }

    /** A drag, the joystick or a key starts walking in one direction; the route is dropped. */
    void setPendingMove(int pointer, byte dir) {
        // Clearing targets first means a drag cancels any waiting loot, look or follow.
        clearTargetState();
        clearPathState();
        pendingDirection = dir;
    }

    void finishDrag(int pointer) {
        pendingDirection = 0;
    }

    byte directionFromDrag(int dx, int dy) {
        // Screen y grows downwards; ties go to the horizontal codes.
        if (Math.abs(dx) >= Math.abs(dy)) return (byte) (dx >= 0 ? 101 : 103);
        // dx 5, dy -20 gives 100 (up); dx 10, dy 10 is a tie and gives 101.
        return (byte) (dy >= 0 ? 102 : 100);
    }

    /** Minimap tap: walk to the cell, through cells not loaded yet. */
    private void walkToCell(CellPosition cell) {
        clearTargetState();
        clearPathState();
        targetTile = cell;
        pendingWalk = cell;
        // Partial, with the goal enterable and unknown cells walkable, so a far minimap tap still
        // yields a route toward it; pendingWalk makes arrive plan again as more cells load.
        List<Byte> steps = findRouteWith(settings.getPlayerCell(), cell, true, true, true);
        if (steps != null) pathQueue.addAll(steps);
    }

    boolean isWalkableTile(CellPosition cell) {
        // Any code other than 100..103 makes the checker test the cell itself.
        return walkability.isWalkable(cell, (byte) 0);
    }

    CellPosition stepTile(CellPosition from, byte code) {
        switch (code) {
            case 100: return new CellPosition(from.x, from.y - 1, from.z);
            case 101: return new CellPosition(from.x + 1, from.y, from.z);
            case 102: return new CellPosition(from.x, from.y + 1, from.z);
            case 103: return new CellPosition(from.x - 1, from.y, from.z);
            // Any other code leaves the cell unchanged.
            default: return from;
        }
    }

    /** The cell reached by replaying the steps from start. */
    CellPosition walkPath(CellPosition start, List<Byte> steps) {
        CellPosition c = start;
        for (Byte s : steps) c = stepTile(c, s);
        return c;
    }

    List<Byte> findPathSimple(CellPosition from, CellPosition to, boolean partial) {
        return findRouteWith(from, to, partial, false, false);
    }

    List<Byte> findRoute(CellPosition from, CellPosition to, boolean partial, boolean goalMayBlock) {
        return findRouteWith(from, to, partial, goalMayBlock, false);
    }

    /**
     * Breadth-first search over the loaded cells with the walkability rules. partial: when the
     * goal can't be reached, the route to the reached cell nearest to it (Manhattan) is returned.
     * goalMayBlock: the goal counts as enterable. unknownWalkable: cells not loaded count as
     * walkable. Returns the step codes, or null when there is no route (or nothing nearer).
     */
    List<Byte> findRouteWith(CellPosition from, CellPosition to, boolean partial, boolean goalMayBlock, boolean unknownWalkable) {
        // Routes never change floor.
        if (from == null || to == null || from.z != to.z) return null;
        // An empty list, not null, when already at the goal.
        if (from.equals(to)) return new ArrayList<>();
        // Search radius: the direct distance plus twice the view's width and height; from (0,0) to
        // (3,4) with a 15 by 11 view it is 7 + 52 = 59.
        int limit = Math.abs(to.x - from.x) + Math.abs(to.y - from.y) + 2 * (settings.getViewX() + settings.getViewY());
        Map<CellPosition, CellPosition> cameFrom = new HashMap<>();
        Map<CellPosition, Byte> stepInto = new HashMap<>();
        Deque<CellPosition> open = new ArrayDeque<>();
        // cameFrom doubles as the visited set; the start maps to itself so the walk back stops
        // there.
        cameFrom.put(from, from);
        open.add(from);
        CellPosition best = from;
        int bestDist = Math.abs(to.x - from.x) + Math.abs(to.y - from.y);
        boolean found = false;
        while (!open.isEmpty() && !found) {
            CellPosition c = open.poll();
            for (byte code = 100; code <= 103; code++) {
                CellPosition n = stepTile(c, code);
                if (cameFrom.containsKey(n)) continue;
                if (Math.abs(n.x - from.x) + Math.abs(n.y - from.y) > limit) continue;
                // The goal is entered through goalMayBlock or the step rule, loaded cells through
                // the step rule, and unloaded cells only when unknownWalkable is set.
                boolean enter = n.equals(to) ? goalMayBlock || walkability.isWalkable(c, code)
                        : tiles.containsKey(n) ? walkability.isWalkable(c, code) : unknownWalkable;
                if (!enter) continue;
                cameFrom.put(n, c);
                stepInto.put(n, code);
                if (n.equals(to)) {
                    found = true;
                    // The search stops at the first arrival, which in breadth-first order is a
                    // shortest route.
                    break;
                }
                int d = Math.abs(to.x - n.x) + Math.abs(to.y - n.y);
                // Only strictly nearer cells replace best, so among ties the first one reached,
                // closest to the start, is kept.
                if (d < bestDist) {
                    bestDist = d;
                    best = n;
                }
                open.add(n);
            }
        }
        CellPosition end = found ? to : partial ? best : null;
        // A best that never improved equals the start, so no nearer cell gives null rather than an
        // empty route.
        if (end == null || end.equals(from)) return null;
        List<Byte> steps = new ArrayList<>();
        // Walks back through cameFrom, prepending each step code, so the list runs from start to
        // end.
        for (CellPosition c = end; !c.equals(from); c = cameFrom.get(c)) steps.add(0, stepInto.get(c));
        return steps;
    }

    /** The walkable cell nearest to cell (itself if walkable) that can be reached, or null. */
    CellPosition findNearestWalkable(CellPosition start, CellPosition cell) {
        // The start counts as reachable even when not walkable, since the player stands on it.
        if (isWalkableTile(cell) || cell.equals(start)) return cell;
        CellPosition best = null;
        int bestDist = Integer.MAX_VALUE;
        for (byte code = 100; code <= 103; code++) {
            CellPosition n = stepTile(cell, code);
            // Only the cell's four neighbours are tried, so the result is null when all of them
            // are blocked or unreachable.
            if (!n.equals(start) && !isWalkableTile(n)) continue;
            int d = Math.abs(n.x - start.x) + Math.abs(n.y - start.y);
            // The neighbour nearest the start wins; the full route check runs only for a nearer
            // candidate.
            if (d < bestDist && (n.equals(start) || findRoute(start, n, false, false) != null)) {
                bestDist = d;
                best = n;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ board state

    boolean isBusy() {
        return gameUi.isLocked();
    }

    /**
     * Drops every waiting goal and action but not the queued steps; callers pair it with
     * clearPathState.
     */
    void clearTargetState() {
        targetTile = null;
        pendingWalk = null;
        pendingLookTile = null;
        lootPending = false;
        lookPending = false;
        followTarget = null;
    }

    /**
     * Leaves stepPending and stepFrom alone, so a step already sent still finishes.
     */
    void clearPathState() {
        pathQueue.clear();
        pendingDirection = 0;
    }

    void dismissActionMenu() {
        if (actionMenu != null) actionMenu.remove();
        actionMenu = null;
    }

    UnitSprite spriteAt(CellPosition cell) {
        for (UnitSprite u : renderedMonsters.values()) {
            // Hidden units are skipped; the first match wins if two share a cell.
            if (u.isVisible() && u.getPosition().equals(cell)) return u;
        }
        return null;
    }

    /**
     * The cell menu: go (walk there), take (walk and loot) and look, each offered when it applies.
     */
    void handleCellTap(CellPosition cell, float stageX, float stageY, boolean canReach, boolean itemHere, boolean tileHere) {
        dismissActionMenu();
        Table menu = newMenu();
        if (canReach) addMenuItem(menu, Assets.contextGo, new GoCellListener(this, cell));
        if (itemHere) addMenuItem(menu, Assets.contextTake, new TakeCellListener(this, cell));
        if (tileHere) addMenuItem(menu, Assets.contextLookMagnifier, new LookCellListener(this, cell));
        showMenu(menu, stageX, stageY);
    }

    /**
     * The unit menu: follow (walk next to it, then select it: 110 and the target plate), shown as
     * talk for an NPC (kind 3) and as attack for any other unit, and info.
     */
    void onSpriteTapped(UnitSprite unit) {
        dismissActionMenu();
        Table menu = newMenu();
        addMenuItem(menu, unit.getKind() == 3 ? Assets.contextTalk : Assets.contextAttack, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The walk itself starts from arrive(), which routes next to the unit.
                clearTargetState();
                clearPathState();
                followTarget = unit;
                dismissActionMenu();
            }
        });
        addMenuItem(menu, Assets.contextLookMagnifier, new LaunchPieceListener(this, unit));
        int ts = settings.getTileSize();
        CellPosition c = unit.getPosition();
        // Projects the unit's tile centre to screen pixels, then flips y from the projection's
        // bottom-up result to the top-down input coordinates screenToStageCoordinates takes.
        scratchVec3.set(c.x * ts + ts / 2f, c.y * ts + ts / 2f, 0f);
        worldCamera.project(scratchVec3, viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(), viewport.getScreenHeight());
        Vector2 at = stage.screenToStageCoordinates(scratchVec2.set(scratchVec3.x, Gdx.graphics.getHeight() - scratchVec3.y));
        showMenu(menu, at.x, at.y);
    }

    private Table newMenu() {
        Table menu = new Table();
        if (Assets.contextMenuBackdrop != null) menu.setBackground(new NinePatchDrawable(Assets.contextMenuBackdrop));
        menu.pad(6f);
        return menu;
    }

    private void addMenuItem(Table menu, Texture icon, ClickListener action) {
        ImageButton button = GameHud.iconButton(icon, null);
        button.addListener(action);
        // The button is the slot size times scale, never smaller than the unscaled slot size.
        menu.add(button).size(settings.getSlotSize() * Math.max(1f, settings.scale)).pad(2f);
    }

    private void showMenu(Table menu, float x, float y) {
        if (!menu.hasChildren()) return;
        menu.pack();
        // Puts the menu's top at the tap, clamped so the whole menu stays inside the stage.
        menu.setPosition(MathUtils.clamp(x, 0f, stage.getWidth() - menu.getWidth()),
                MathUtils.clamp(y - menu.getHeight(), 0f, stage.getHeight() - menu.getHeight()));
        stage.addActor(menu);
        actionMenu = menu;
    }

    // ------------------------------------------------------------------ calls from GameClient

    public void setMoveLocked(boolean locked) {
        moveLocked = locked;
        // Locking also drops the route, so walking won't resume by itself on unlock.
        if (locked) clearPathState();
    }

    public void setTheme(int density, int style) {
        smogDensity = density;
        smogStyle = style;
    }

    public void setWeather(int weather) {
        this.weather = weather;
    }

    public void setBloodMoon(boolean on) {
        bloodMoon = on;
    }

    /** The player is moving (a step unanswered, a route or a held direction). */
    public boolean isTileOccupied() {
        return stepPending || !pathQueue.isEmpty() || pendingDirection != 0;
    }

    public void closeDialog() {
        dismissActionMenu();
    }

    public void showDebugPosition(int x, int y, int z) {
        // Posted to the render thread, where the overlay is drawn.
        Gdx.app.postRunnable(() -> overlay.setMessage(null, x + "," + y + "," + z, 1));
    }

    /** Items on a cell (115/116); an empty list clears it. */
    public void onTileItems(int x, int y, int z, int[] items) {
        CellPosition cell = new CellPosition(x, y, z);
        // The cell is built on the calling thread; only the map change is posted.
        Gdx.app.postRunnable(() -> {
            if (items.length == 0) itemsOnTile.remove(cell);
            else itemsOnTile.put(cell, items);
        });
    }

    /** The server confirmed the player on this cell (176): the walk ends there. */
    public void confirmPosition(CellPosition cell) {
        // Clearing stepPending lets advanceWalk move on once the shown walk ends; all targets and
        // the route are dropped.
        stepPending = false;
        clearTargetState();
        clearPathState();
    }

    public boolean canConfirm(CellPosition cell) {
        return !stepPending && cell.equals(settings.getPlayerCell());
    }

    public void stopShopAndPath() {
        if (outfitShop != null) outfitShop.close();
        outfitShop = null;
        clearTargetState();
        clearPathState();
    }

    public void closeOutfitShop() {
        if (outfitShop != null) outfitShop.close();
        outfitShop = null;
    }

    public void setOutfitShop(OutfitShop shop) {
        outfitShop = shop;
    }

    public void clearMarker() {
        endNpcChat();
        markerCell = null;
        markerPath.clear();
    }

    /** 190: the NPC marker's cell; its text is spoken by the unit standing there. */
    public void setNpcChatText(CellPosition cell, String text) {
        // The old text is cleared before the new cell is stored, since endNpcChat finds its unit
        // through markerCell.
        endNpcChat();
        markerCell = cell;
        UnitSprite npc = spriteAt(cell);
        // npcChatText stays null when no unit stands there or the text is empty, so endNpcChat
        // won't clear another text later.
        if (npc != null && text != null && !text.isEmpty()) {
            npc.setOverlayText(text);
            npcChatText = text;
        }
    }

    /** The cells of the route to the NPC marker, drawn with the walk marker. */
    public void updateMarkerPath() {
        markerPath.clear();
        if (markerCell == null) return;
        CellPosition c = settings.getPlayerCell();
        List<Byte> steps = findRouteWith(c, markerCell, true, true, true);
        if (steps == null) return;
        // Each step's destination is stored, so the start cell isn't marked and the marker cell is
        // the last entry when reached.
        for (Byte s : steps) markerPath.add(c = stepTile(c, s));
    }

    /** Clears the marker NPC's text. */
    public void endNpcChat() {
        UnitSprite npc = markerCell != null && npcChatText != null ? spriteAt(markerCell) : null;
        if (npc != null) npc.setOverlayText(null);
        npcChatText = null;
    }

    /** The NPC dialog popup replaces the NPC's text. */
    public void closeNpcChatWindow() {
        endNpcChat();
    }

    // ------------------------------------------------------------------ GameListener

    @Override
    public void onStat(int recencyHint, int eventMask) {
    }

    @Override
    public void onTilesLoaded(Map<CellPosition, TileSlots> loaded) {
        Gdx.app.postRunnable(() -> {
            // Any tile reply ends the pending step, so advanceWalk may send the next.
            stepPending = false;
            // An empty map, sent when the connection closes, wipes tiles, items and units.
            if (loaded.isEmpty()) {
                tiles.clear();
                itemsOnTile.clear();
                renderedMonsters.clear();
                return;
            }
            tiles.putAll(loaded);
            // Keeps the current floor within the view around the zone, as GameClient does.
            int z = settings.getZoneZ();
            // With the zone at 50,40 and a 15 by 11 view, cells x 43..57 and y 35..45 are kept.
            int minX = viewLeft(), minY = viewTop();
            int maxX = minX + settings.getViewX() - 1, maxY = minY + settings.getViewY() - 1;
            CollectionUtil.removeIf(tiles.keySet(), p -> p.z != z || p.x < minX || p.x > maxX || p.y < minY || p.y > maxY);
            CollectionUtil.removeIf(itemsOnTile.keySet(), p -> p.z != z || p.x < minX || p.x > maxX || p.y < minY || p.y > maxY);
            // The route to the NPC marker is recomputed against the new cells.
            if (markerCell != null) updateMarkerPath();
        });
    }

    /**
     * 105: the player's position from the server, a move elsewhere (teleport) or the same cell (a
     * refused step). Either way the walk stops there.
     */
    @Override
    public void onPlayerPosition(boolean moved) {
        // Runs on the render thread, per GameListener, so it resets the walk directly without
        // posting.
        stepPending = false;
        stepFrom = null;
        clearTargetState();
        clearPathState();
        if (walking) stopWalking();
    }

    @Override
    public void onDamage(int cellIdx, int amount, int colorCode) {
        CellPosition c = client.cellAt(cellIdx);
        Gdx.app.postRunnable(() -> {
            int ts = settings.getTileSize();
            // The number starts at the top centre of the cell, in map pixels.
            coloredText.addFloatingText(c.x * ts + ts / 2f, c.y * ts, colorCode, String.valueOf(amount), elapsedTime);
        });
    }

    /** The unit standing on the cell dies and leaves the view. */
    @Override
    public void onDeath(int cellIdx) {
        CellPosition c = client.cellAt(cellIdx);
        Gdx.app.postRunnable(() -> {
            UnitSprite u = spriteAt(c);
            if (u != null) removeUnit(u.getOwnerId());
        });
    }

    @Override
    public void onUnitAppearance(int unitId, int aura, int unitKind, int baseSet, int overlaySet, int pMain, int pSub,
                         int colorDefault, int colorPrimary, int colorTertiary, int colorQuaternary, int layer1) {
        Gdx.app.postRunnable(() -> {
            UnitSprite u = renderedMonsters.get(unitId);
            if (u == null) return;
            u.setSpriteSets(unitKind, baseSet, overlaySet, pMain, pSub, colorDefault, colorPrimary, colorTertiary, colorQuaternary, layer1);
            u.setAuraEffect(aura);
        });
    }

    @Override
    public void onUnitStep(int unitId, int direction) {
        Gdx.app.postRunnable(() -> {
            UnitSprite u = renderedMonsters.get(unitId);
            // Units use the same step time as the player.
            if (u != null) u.moveTo(direction, settings.getTileSize(), stepSeconds());
        });
    }

    @Override
    public void onHotbarChanged(int slotId) {
    }

    @Override
    public void onCreatureSpawn(int ownerId, int cellIdx, int restCode, String name, int kind, int unitKind, int layer,
                                int baseSet, int overlaySet, int pMain, int pSub,
                                int colorDefault, int colorPrimary, int colorTertiary, int colorQuaternary, int layer1,
                                int count, int spriteCode) {
        CellPosition cell = client.cellAt(cellIdx);
        Gdx.app.postRunnable(() -> {
            // spriteCode is passed only with the quest indicator setting on, otherwise 0.
            UnitSprite u = new UnitSprite(ownerId, unitKind, name, kind, restCode, cell, settings.getTileSize(), layer,
                    baseSet, overlaySet, pMain, pSub, colorDefault, colorPrimary, colorTertiary, colorQuaternary,
                    layer1, count, settings.isQuestIndicator() ? spriteCode : 0);
            // A spawn with an id already present replaces the old sprite.
            renderedMonsters.put(ownerId, u);
        });
    }

    /** A unit is placed on a cell (no walk), facing direction. */
    @Override
    public void onUnitPlaced(int unitId, int cellIdx, byte direction) {
        CellPosition cell = client.cellAt(cellIdx);
        Gdx.app.postRunnable(() -> {
            UnitSprite u = renderedMonsters.get(unitId);
            if (u == null) return;
            u.setPosition(cell, settings.getTileSize());
            u.resetState(direction);
        });
    }

    /** A unit turns. */
    @Override
    public void onUnitTurn(int unitId, int direction) {
        Gdx.app.postRunnable(() -> {
            UnitSprite u = renderedMonsters.get(unitId);
            if (u != null) u.resetState(direction);
        });
    }

    @Override
    public void onTileChange(int cellIdx, int value) {
    }

    /**
     * A unit speaks: the text above the unit on that cell and a line in the local chat. On the
     * player's own cell it is the player's words, which the chat input already put in the chat.
     */
    @Override
    public void onChatLine(int cellIdx, int colorCode, String text) {
        CellPosition cell = client.cellAt(cellIdx);
        Gdx.app.postRunnable(() -> {
            if (cell.equals(settings.getPlayerCell())) {
                overlay.setMessage(settings.getName(), text, colorCode);
                return;
            }
            UnitSprite u = spriteAt(cell);
            if (u == null) return;
            u.setOverlayText(text);
            gameUi.addLocalMessage(u.getName() + ": " + text);
        });
    }

    /** A unit's health bar, in percent. */
    @Override
    public void onUnitHealth(int unitId, int percent) {
        Gdx.app.postRunnable(() -> {
            UnitSprite u = renderedMonsters.get(unitId);
            if (u != null) u.setBar(percent / 100f);
            // The HUD's target plate follows only the selected unit.
            if (u != null && u == selectedUnit) gameUi.setProgressBar(percent, 1f);
        });
    }

    /** A unit leaves the view. */
    @Override
    public void onUnitRemoved(int unitId) {
        Gdx.app.postRunnable(() -> removeUnit(unitId));
    }

    @Override
    public void onEffectRemove(int unitId) {
    }

    /** The player's own appearance. */
    @Override
    public void onPlayerAppearance(int backId, int bodyId, int thirdLayerId, int secondLayerId, int firstLayerId, int fallbackId,
                            int colorTwo, int colorOne, int colorThree, int colorFour, int colorFive) {
        Gdx.app.postRunnable(() -> overlay.setAppearance(backId, bodyId, thirdLayerId, secondLayerId, firstLayerId,
                fallbackId, colorTwo, colorOne, colorThree, colorFour, colorFive));
    }

    /** A chat line on a channel: 0 local, 1 global, 2 guild, 3 private. */
    @Override
    public void onChannelMessage(int channel, String text) {
        Gdx.app.postRunnable(() -> {
            switch (channel) {
                case 1: gameUi.addGlobalMessage(text); break;
                case 2: gameUi.addGuildMessage(text); break;
                case 3: gameUi.addWhisperMessage(text); break;
                // Channel 0 and any unknown value go to the local chat.
                default: gameUi.addLocalMessage(text); break;
            }
        });
    }

    /** A unit attacks: attack types 10..13 play the charge clip. */
    @Override
    public void onUnitAttack(int unitId, int attackType) {
        Gdx.app.postRunnable(() -> {
            UnitSprite u = renderedMonsters.get(unitId);
            if (u != null) u.startCharge(attackType);
        });
    }

    /** A unit's level, shown after its name when creature levels are on. */
    @Override
    public void onUnitLevel(int unitId, int level) {
        Gdx.app.postRunnable(() -> {
            UnitSprite u = renderedMonsters.get(unitId);
            if (u != null) u.setCount(level);
        });
    }

    private void removeUnit(int unitId) {
        UnitSprite u = renderedMonsters.remove(unitId);
        // Drops this screen's references to the removed unit, so neither a follow nor the target
        // plate outlives it.
        if (u != null && u == followTarget) followTarget = null;
        if (u != null && u == selectedUnit) {
            selectedUnit = null;
            gameUi.hideTarget();
        }
    }

    // ------------------------------------------------------------------ UiListener

    @Override
    public void onMode(int mode) {
    }

    @Override
    public void onModePair(int a, int b) {
    }

    @Override
    public void onIndex(int index) {
    }

    /**
     * 150, the full status: health and mana (current, max), level and experience (current, next
     * level). The rest of the packet has no part to show it.
     */
    @Override
    public void onPlayerStatus(int hp, int maxHp, int mp, int maxMp, int level, long experience, long nextLevelExperience, long value8, int value9, int value10) {
        Gdx.app.postRunnable(() -> {
            // Kept for the circular bars that render draws around the player.
            this.hp = hp;
            this.maxHp = maxHp;
            this.mp = mp;
            this.maxMp = maxMp;
            gameUi.setHealth(hp, maxHp);
            gameUi.setMana(mp, maxMp);
            gameUi.setLevel(level);
            gameUi.setExperience(experience, nextLevelExperience);
        });
    }

    @Override
    public void onConnectTimeout(int timeoutSeconds) {
    }

    /** 26: the status icons, one bit each. */
    @Override
    public void onStatusIcons(int mask) {
        Gdx.app.postRunnable(() -> gameUi.setStatusIcons(mask));
    }

    /** The player's own words (the NPC choice echoed): over the player and in the local chat. */
    @Override
    public void onText(String text) {
        Gdx.app.postRunnable(() -> {
            overlay.setMessage(settings.getName(), text, 0);
            gameUi.addLocalMessage(settings.getName() + ": " + text);
        });
    }

    /** 169: a private message, its sender and text, in the private channel. */
    @Override
    public void onPrivateMessage(String sender, String text) {
        Gdx.app.postRunnable(() -> gameUi.addWhisperMessage(sender + ": " + text));
    }

    /** 153: the money, gold and silver. */
    @Override
    public void onMoney(long gold, long silver) {
        Gdx.app.postRunnable(() -> {
            gameUi.setGoldText(gold);
            gameUi.setSilverText(silver);
        });
    }

    @Override
    public void onHit(int cx) {
    }

    @Override
    public void onTriple(int a, int b, int c) {
    }

    @Override
    public void onKey(int val) {
    }

    /** 154: the player's level. */
    @Override
    public void onLevel(int level) {
        Gdx.app.postRunnable(() -> gameUi.setLevel(level));
    }

    @Override
    public void onNumber(int val) {
    }

    /** 171: a guild line, its sender and text, in the guild channel. */
    @Override
    public void onGuildMessage(String sender, String text) {
        Gdx.app.postRunnable(() -> gameUi.addGuildMessage(sender + ": " + text));
    }

    @Override
    public void onTick(int tick) {
    }

    @Override
    public void onSecondaryTick(int tick) {
    }

    /** 203: the minimap's spawn points; the HUD's minimap reads the same map. */
    @Override
    public void onMap(Map<CellPosition, Integer> map) {
        // Cleared and refilled rather than replaced, so the HUD's reference to this map sees the
        // new points.
        monsterSpawnPoints.clear();
        monsterSpawnPoints.putAll(map);
    }

    // ------------------------------------------------------------------ SlotUpdateListener

    /** 161: a hotbar or backpack slot's item and tone, as 178 sets them. */
    @Override
    public void onSlotItem(int slot, int item, int tone, int extra) {
        Gdx.app.postRunnable(() -> gameUi.setSlotItem(slot, item, tone));
    }

    /** 162: a cooldown on a slot, growing when mode is not 0, lasting seconds. */
    @Override
    public void onSlotCooldown(int slot, int mode, int seconds) {
        Gdx.app.postRunnable(() -> gameUi.startCooldown(slot, seconds, mode != 0));
    }
}
