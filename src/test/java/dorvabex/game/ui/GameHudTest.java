/*
 * Drives GameHud end to end on a headless libGDX app that is started once for the class, with a
 * fresh TestPeer per test that the shared GameClient connects to. enterGame builds a GameScreen on
 * the libGDX thread and keeps its HUD. Tests then feed server packets through the peer and wait on
 * HUD fields, or press buttons and keys through the HUD's stage and read back the frames the
 * client sends, by opcode. All HUD access goes through onGdx, which runs the work on the libGDX
 * thread and returns its result.
 */
package dorvabex.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static app.ui.GameStartTest.await;
import static app.ui.GameStartTest.onGdx;

import app.ui.CellPosition;
import app.ui.GameApp;
import app.ui.GameClient;
import app.ui.GameScreen;
import app.ui.MainMenu;
import app.ui.GameStartTest;
import app.ui.TestPeer;
import app.ui.TestPeer.Packet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The HUD on the headless backend: a GameScreen joined to a GameClient that talks to a small
 * peer on 127.0.0.1, which sends the HUD packets and reads the HUD's requests.
 */
public class GameHudTest {
    /**
     * Shared by every test; each test only replaces the screen and the peer.
     */
    private static HeadlessApplication app;
    private static GameApp game;
    private TestPeer peer;
    private GameClient client;
    private GameHud hud;

    @BeforeClass
    public static void startApp() throws Exception {
        game = new GameApp();
        app = GameStartTest.start(game);
    }

    @AfterClass
    public static void stopApp() throws Exception {
        GameStartTest.stop(app);
    }

    @Before
    public void enterGame() throws Exception {
        peer = new TestPeer();
        // The same GameClient is connected again in each test, to that test's new peer port.
        client = game.getContext().getGameClient();
        client.connect("127.0.0.1", peer.port());
        hud = onGdx(() -> {
            game.settings.setName("Hero");
            // The zone sets the minimap's centre: the minimap test expects a tap one tile right of
            // and above it to name 1017, 1011, 7.
            game.settings.setZone(1016, 1012, 7);
            GameScreen screen = new GameScreen(game, client, game.settings);
            game.setScreen(screen);
            // The stage gets a 1600 x 1000 screen, and click() maps actor centres to touch points
            // through it.
            screen.resize(1600, 1000);
            return screen.getHud();
        });
    }

    @After
    public void leave() throws Exception {
        client.close();
        peer.close();
    }

    /** The next frame the client sends with this opcode; frames before it are skipped. */
    private byte[] expect(int op) throws Exception {
        // Waits ten seconds; on timeout the result is null, so a read such as expect(111)[1] fails
        // with a NullPointerException rather than an assertion.
        return peer.next(op, 10);
    }

    /** A press and release of the mouse button on the middle of the actor, through the stage. */
    private void click(Actor actor, int button) throws Exception {
        onGdx(() -> {
            // Stage coordinates of the centre are turned into screen coordinates, because
            // touchDown and touchUp take screen positions.
            Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2f, actor.getHeight() / 2f));
            hud.stage.stageToScreenCoordinates(p);
            hud.stage.touchDown((int) p.x, (int) p.y, 0, button);
            hud.stage.touchUp((int) p.x, (int) p.y, 0, button);
            return null;
        });
    }

    private void type(String text) throws Exception {
        onGdx(() -> {
            // Enter goes to the stage, so it reaches the chat input only while that input holds
            // the keyboard focus, which is why the tests open the chat first.
            hud.chatInput.setText(text);
            hud.stage.keyDown(Input.Keys.ENTER);
            return null;
        });
    }

    /**
     * Reads a u8 length at index at and that many bytes after it: for a frame 150, 5, h, e, l, l,
     * o with at = 1 it gives hello.
     */
    private static String str(byte[] f, int at) {
        return new String(f, at + 1, f[at] & 0xFF, StandardCharsets.ISO_8859_1);
    }

    private static String last(java.util.List<String> lines) {
        // An empty list gives an empty string, so endsWith checks fail instead of throwing.
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }

    @Test
    public void chatSendsOnItsChannelAndReceivedLinesLandInTheirs() throws Exception {
        onGdx(() -> { hud.openChat(); return null; });
        type("hello");
        byte[] local = expect(150);
        assertEquals("hello", str(local, 1));
        onGdx(() -> { hud.openWhisper(null); return null; });
        // After openWhisper(null), the first line typed is taken as the target name and cut to 15
        // characters: 20 typed, the first 15 kept.
        type("Bobbybobbybobby12345");
        type("psst");
        byte[] whisper = expect(151);
        assertEquals("Bobbybobbybobby", str(whisper, 1));
        // The message follows the name, so its length byte sits at 2 + 15 = 17.
        assertEquals("psst", str(whisper, 2 + whisper[1]));
        peer.send(new Packet(170).u8(1).str("Ann: hi all"));
        peer.send(new Packet(169).str("Bob").str("back"));
        peer.send(new Packet(171).str("Cid").str("guild news"));
        // Lines from 170, 169 and 171 go to separate lists, so each list is checked by its last
        // line once the client has handled the packets.
        await(() -> last(hud.globalMessages).endsWith("Ann: hi all")
                && last(hud.whisperMessages).endsWith("Bob: back")
                && last(hud.guildMessages).endsWith("Cid: guild news"));
        // A line shows as it came.
        assertEquals("Hero: hello", onGdx(() -> last(hud.localMessages)));
        // An empty Enter closes the input.
        type("");
        assertFalse(onGdx(() -> hud.chatInputBar.isVisible()));
    }

    @Test
    public void slotsFillFromTheServerAndTapUsesOrTakesAndTheMenuDrops() throws Exception {
        // Opcode 178 fills a slot: slot 1 is the first hotbar button and slot 101 the first
        // backpack slot.
        peer.send(new Packet(178).u8(1).u16(544).u8(0));
        peer.send(new Packet(178).u8(101).u16(545).u8(0));
        await(() -> hud.hotbarSlotState[0] == 544 && hud.backpackSlotState[0] == 545);
        click(hud.hotbarButtons[0], Input.Buttons.LEFT);
        // Tapping a filled hotbar slot sends opcode 111 with its slot number.
        assertEquals(1, expect(111)[1]);
        peer.send(new Packet(179).u8(1));
        await(() -> hud.hotbarSlotState[0] == 0);
        // Hotbar slot 2 was never filled, and tapping it sends opcode 152 instead.
        click(hud.hotbarButtons[1], Input.Buttons.LEFT);
        assertEquals(2, expect(152)[1]);
        // The first button after the hotbar is backpack slot 101, which the drop request then
        // names.
        click(hud.slotButtons[GameHud.HOTBAR_SLOTS], Input.Buttons.RIGHT);
        assertNotNull(onGdx(() -> hud.popupGroup));
        // The menu's second button drops the item.
        click(hud.popupGroup.getChildren().get(1), Input.Buttons.LEFT);
        assertEquals(101, expect(140)[1]);
    }

    @Test
    public void depotOpensWithItsPageAndTakesStoresTurnsPagesAndCloses() throws Exception {
        peer.send(new Packet(178).u8(1).u16(544).u8(0));
        // Title, page 0, a byte, 2 pages, 6 slots: ids, then values (1 locked, 2 market).
        peer.send(new Packet(177).str("Depot").u8(0).u8(0).u8(2).u8(6)
                .u16(546).u16(0).u16(0).u16(0).u16(0).u16(0).u8(0).u8(0).u8(0).u8(0).u8(1).u8(2));
        await(() -> hud.isDepotVisible() && hud.hotbarSlotState[0] == 544);
        click(hud.depotSlots[0], Input.Buttons.LEFT);
        // Taking depot slot 1 sends 164 with the slot and 2, which is the first empty hotbar slot
        // while slot 1 holds 544.
        byte[] take = expect(164);
        assertEquals(1, take[1]);
        assertEquals(2, take[2]);
        click(hud.hotbarButtons[0], Input.Buttons.LEFT);
        // Storing from hotbar slot 1 sends 165 with 1 and depot slot 2, the first slot that is
        // empty, unlocked and not on the market.
        byte[] store = expect(165);
        assertEquals(1, store[1]);
        assertEquals(2, store[2]);
        click(hud.depotSlots[5], Input.Buttons.LEFT);
        byte[] market = expect(164);
        // Depot slot 6 has value 2, the market; taking it sends 0 as its second byte.
        assertEquals(6, market[1]);
        assertEquals(0, market[2]);
        click(onGdx(() -> GameStartTest.withListener(hud.depotPanel, NextPageListener.class)), Input.Buttons.LEFT);
        // Next page sends 120 with the page asked for; the HUD changes page only when the peer
        // answers with page 1 below.
        assertEquals(1, expect(120)[1]);
        peer.send(new Packet(177).str("Depot").u8(1).u8(0).u8(2).u8(1).u16(547).u8(0));
        await(() -> hud.depotPage == 1 && hud.depotItems.length == 1 && hud.depotItems[0] == 547);
        onGdx(() -> { hud.stage.keyDown(Input.Keys.ESCAPE); return null; });
        assertFalse(onGdx(() -> hud.isDepotVisible()));
    }

    @Test
    public void statusLabelsAndIconsShowTheServerValues() throws Exception {
        // hp 85 of 100 and mp 40 of 60 come first; the u8 5 is what frameSideText shows.
        peer.send(new Packet(150).u16(85).u16(100).u16(40).u16(60).i32(1200).i32(2000).u8(5).i32(0).u16(0).u16(0));
        peer.send(new Packet(153).i32(1234).i32(56));
        // Bit mask 0b101: icons 0 and 2 on, icon 1 off.
        peer.send(new Packet(26).i32(0b101));
        await(() -> hud.moneyLabel.getText().toString().equals("1,234 | 56"));
        assertEquals("85/100", onGdx(() -> hud.hpLabel.getText().toString()));
        assertEquals("40/60", onGdx(() -> hud.mpLabel.getText().toString()));
        assertEquals("5", onGdx(() -> hud.frameSideText.getText().toString()));
        assertTrue(onGdx(() -> hud.statusIcons[0].isVisible() && !hud.statusIcons[1].isVisible() && hud.statusIcons[2].isVisible()));
    }

    @Test
    public void theFrameRateShowsOnlyWhileShowFpsIsOn() throws Exception {
        try {
            // game.settings is shared by the whole class, so finally turns the setting off
            // whatever the outcome.
            game.settings.setShowFps(true);
            await(() -> hud.fpsLabel.isVisible() && hud.fpsLabel.getText().toString().equals(Gdx.graphics.getFramesPerSecond() + ""));
            game.settings.setShowFps(false);
            await(() -> !hud.fpsLabel.isVisible());
        } finally {
            game.settings.setShowFps(false);
        }
    }

    @Test
    public void minimapZoomsAndATapNamesTheTile() throws Exception {
        AtomicReference<CellPosition> tapped = new AtomicReference<>();
        onGdx(() -> {
            hud.onTileChanged = tapped::set;
            hud.toggleMinimapPanel();
            return null;
        });
        // A freshly opened minimap starts at radius 25, which is 51 tiles across.
        assertEquals(25, (int) onGdx(() -> hud.minimapRadius));
        // The tile up and right of the centre: north is up.
        onGdx(() -> {
            // The map spans 2r + 1 tiles, so at radius 25 one tile is a 51st of its width.
            float tile = hud.minimapContent.getWidth() / (hud.minimapRadius * 2 + 1);
            Vector2 p = hud.minimapContent.localToStageCoordinates(
                    new Vector2(hud.minimapContent.getWidth() / 2f + tile, hud.minimapContent.getHeight() / 2f + tile));
            hud.stage.stageToScreenCoordinates(p);
            hud.stage.touchDown((int) p.x, (int) p.y, 0, Input.Buttons.LEFT);
            hud.stage.touchUp((int) p.x, (int) p.y, 0, Input.Buttons.LEFT);
            return null;
        });
        // One tile right of and one up from the centre 1016, 1012: x grows to 1017 and y drops to
        // 1011, since north is up.
        assertEquals(new CellPosition(1017, 1011, 7), tapped.get());
        assertNull(onGdx(() -> hud.tileAt(-1f, 0f)));
        // The panel holds its background, the map, then the zoom button.
        Actor zoom = onGdx(() -> hud.minimapGroup.getChildren().get(2));
        click(zoom, Input.Buttons.LEFT);
        // The zoom button steps the radius from 25 to 60, then from 60 to 40.
        assertEquals(60, (int) onGdx(() -> hud.minimapRadius));
        click(zoom, Input.Buttons.LEFT);
        assertEquals(40, (int) onGdx(() -> hud.minimapRadius));
    }

    @Test
    public void escapeClosesTheMinimapThenTheDepotThenAsksToLogOutOnce() throws Exception {
        peer.send(new Packet(177).str("Depot").u8(0).u8(0).u8(1).u8(1).u16(0).u8(0));
        await(() -> hud.isDepotVisible());
        // The chat is opened so that the chat input holds the keys when the logout question
        // appears.
        onGdx(() -> { hud.toggleMinimapPanel(); hud.openChat(); return null; });
        Callable<Void> escape = () -> { hud.stage.keyDown(Input.Keys.ESCAPE); return null; };
        onGdx(escape);
        // Each Escape closes only the topmost open part: first the minimap, then the depot, and
        // the third opens the modal question.
        assertTrue(onGdx(() -> !hud.isMinimapOpen() && hud.isDepotVisible()));
        onGdx(escape);
        assertTrue(onGdx(() -> !hud.isDepotVisible() && !hud.modal));
        onGdx(escape);
        assertTrue(onGdx(() -> hud.modal));
        // The open question swallows Escape and stays, and takes the keys the chat input had.
        onGdx(escape);
        assertTrue(onGdx(() -> hud.modal));
        type("xy");
        assertTrue(onGdx(() -> hud.localMessages.isEmpty()));
        // Cancel (its second button) gives the keys back to the chat input; Escape asks again.
        click(onGdx(() -> ((Group) hud.stage.getRoot().getChildren().peek()).getChildren().get(2)), Input.Buttons.LEFT);
        assertSame(hud.chatInput, onGdx(() -> hud.stage.getKeyboardFocus()));
        onGdx(escape);
        // OK (the question's first button) logs out: the server's close leads to the main menu, no error.
        click(onGdx(() -> ((Group) hud.stage.getRoot().getChildren().peek()).getChildren().get(1)), Input.Buttons.LEFT);
        // OK sends opcode 20; closing the peer then ends the connection from the server's side.
        assertNotNull(expect(20));
        peer.close();
        await(() -> game.getScreen() instanceof MainMenu);
    }

    @Test
    public void tradeSetupAndOfferOpenAWindowThatEscapeCloses() throws Exception {
        // Opcode 202 with a first byte of 0 opens a setup window and with 1 an offer; either one
        // sets busy.
        peer.send(new Packet(202).u8(0).str("Trade").u8(1).u16(7).str("Ann").u8(1).u8(3).u8(0));
        await(() -> hud.busy);
        onGdx(() -> { hud.stage.keyDown(Input.Keys.ESCAPE); return null; });
        assertFalse(onGdx(() -> hud.busy || hud.modal));
        peer.send(new Packet(202).u8(1).str("Market").u16(544).str("Coin").u8(0).str("On sale").u8(1)
                .u8(1).u16(545).str("Sword").u16(10).u16(5));
        await(() -> hud.busy);
    }

    // ---------------------------------------------------------------- rules under the flows above

    @Test
    public void eachChannelKeepsItsLast25Lines() throws Exception {
        onGdx(() -> {
            for (int i = 1; i <= 30; i++) hud.addGuildMessage("line " + i);
            return null;
        });
        assertEquals(25, (int) onGdx(() -> hud.guildMessages.size()));
        assertTrue(onGdx(() -> hud.guildMessages.get(0).endsWith("line 6")));
        assertTrue(onGdx(() -> hud.localMessages.isEmpty()));
    }

    @Test
    public void theOpenChatFollowsNewLinesOnceTheyOverflowIt() throws Exception {
        onGdx(() -> {
            hud.openChat();
            for (int i = 1; i <= 25; i++) hud.addLocalMessage("line " + i);
            return null;
        });
        // Twenty-five lines overflow the chat, and the scroll pane stays at its bottom edge.
        assertTrue(onGdx(() -> hud.chatScroll.getMaxY() > 0 && hud.chatScroll.isBottomEdge()));
    }

    @Test
    public void freeSlotSearchSkipsTakenLockedAndMarketSlotsAndGivesZeroWhenFull() throws Exception {
        onGdx(() -> {
            // Depot slots 1 to 4: 1 holds an item, 2 is locked (value 1), 3 is on the market
            // (value 2), so 4 is the first free one.
            hud.showDepot("Depot", 0, 1, 4, new int[]{544, 0, 0, 0}, new int[]{0, 1, 2, 0});
            return null;
        });
        assertEquals(4, (int) onGdx(() -> hud.findFreeSlot()));
        onGdx(() -> {
            hud.showDepot("Depot", 0, 1, 3, new int[]{544, 0, 0}, new int[]{0, 1, 2});
            // Every hotbar slot but 4 is filled, so 4 is the only empty hotkey; 0 means there is
            // none.
            for (int slot = 1; slot <= GameHud.HOTBAR_SLOTS; slot++) hud.setSlotItem(slot, slot == 4 ? 0 : 544, 0);
            return null;
        });
        assertEquals(0, (int) onGdx(() -> hud.findFreeSlot()));
        assertEquals(4, (int) onGdx(() -> hud.findEmptyHotkey()));
        onGdx(() -> { hud.setSlotItem(4, 545, 0); return null; });
        assertEquals(0, (int) onGdx(() -> hud.findEmptyHotkey()));
    }

    @Test
    public void aWhisperWithoutTargetAsksForOneAndABlankNameIsNoTarget() throws Exception {
        // A name of only spaces counts as no target, so the HUD takes the next typed line as the
        // name.
        onGdx(() -> { hud.openWhisper("   "); return null; });
        assertTrue(onGdx(() -> hud.replyPending));
        // The colour markup is dropped and the name is cut to 15 characters.
        type("[RED]Annabelle-Longname");
        assertEquals("Annabelle-Longn", onGdx(() -> hud.whisperTarget));
        assertFalse(onGdx(() -> hud.replyPending));
    }
}
