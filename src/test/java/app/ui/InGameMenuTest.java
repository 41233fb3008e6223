/*
 * Drives the in-game menus end to end. A headless game shows a GameScreen and is connected to a
 * TestPeer. The peer sends menu, dialog, shop and popup packets, and helpers find shown labels or
 * actors carrying a named listener on the stage, then fire synthetic taps and key presses at them.
 * Answers are read back through expect, which waits for a client frame of one opcode and returns
 * its little-endian body. All tests share the client, screen and peer made once in connect, so
 * each waits for the overlay to close before the next menu arrives.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.TestPeer.Packet;
import dorvabex.game.menu.GameMenuOverlay;

/**
 * The in-game menus as the program joins them: GameClient connected to a small peer on
 * 127.0.0.1 (no 209, so the frames stay plain), a GameScreen on the headless backend, the peer's
 * packets opening menus, the NPC dialog, the outfit shop and popups, and taps on the stage sending
 * the answers back.
 */
public class InGameMenuTest {

    /**
     * Shared by every test for the whole class, so each test starts from whatever stage state the
     * previous one left.
     */
    static HeadlessApplication app;
    static GameApp game;
    static GameScreen screen;
    static TestPeer peer;

    @BeforeClass
    public static void connect() throws Exception {
        game = new GameApp();
        app = GameStartTest.start(game);
        // The client comes from the game's context, so the screen and the connection below use the
        // same client object.
        GameClient client = game.getContext().getGameClient();
        // The screen is built and set before connecting, so it is already in place when the peer's
        // first packets arrive.
        screen = GameStartTest.onGdx(() -> {
            GameScreen gs = new GameScreen(game, client, game.getSettings());
            game.setScreen(gs);
            return gs;
        });
        peer = new TestPeer();
        client.connect("127.0.0.1", peer.port());
        // Setup finishes only once the client has sent a 13 frame, which shows the connection is
        // up before any test sends packets.
        expect(13);
    }

    @AfterClass
    public static void close() throws Exception {
        // The overlay is removed first, so no menu is left on the stage when the peer and the app
        // stop.
        GameStartTest.onGdx(() -> { GameMenuOverlay.closeImmediately(); return null; });
        peer.close();
        GameStartTest.stop(app);
    }

    /** The next frame the client sends whose first byte is op, past that byte; others are skipped. */
    static ByteBuffer expect(int op) throws Exception {
        // A null from peer.next, meaning no matching frame came in time, fails here with the
        // opcode in the message.
        byte[] f = peer.next(op, 10);
        assertNotNull("no frame " + op, f);
        // The byte order is set after slice because a slice starts big-endian again. For a frame
        // 71, 0x64, 0x00, the first getShort then reads 100.
        return ByteBuffer.wrap(f, 1, f.length - 1).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Depth-first walk that collects every Label whose text matches exactly, hidden ones included;
     * callers filter them with shown.
     */
    static void find(Actor actor, String text, List<Actor> found) {
        if (actor instanceof Label && text.equals(((Label) actor).getText().toString())) found.add(actor);
        if (actor instanceof Group) for (Actor c : ((Group) actor).getChildren()) find(c, text, found);
    }

    /**
     * An actor counts as shown only if it and every ancestor are visible and it is still on a
     * stage, so a visible actor that has been removed gives false.
     */
    static boolean shown(Actor a) {
        for (Actor p = a; p != null; p = p.getParent()) if (!p.isVisible()) return false;
        return a.getStage() != null;
    }

    /** Waits for a shown label with the text. */
    static Label label(String text) throws Exception {
        // Polls up to 100 times, 50 ms apart (about five seconds), because packets sent by the
        // peer reach the stage some time after send returns.
        for (int i = 0; i < 100; i++) {
            Label l = GameStartTest.onGdx(() -> {
                List<Actor> found = new ArrayList<>();
                find(screen.getStage().getRoot(), text, found);
                // The first shown match in tree order wins, so a hidden copy with the same text is
                // skipped.
                for (Actor a : found) if (shown(a)) return (Label) a;
                return null;
            });
            if (l != null) return l;
            Thread.sleep(50);
        }
        throw new AssertionError("no label " + text);
    }

    /** A tap fired at the actor's centre, after the panels holding it have laid out. */
    static void tap(Actor a) throws Exception {
        GameStartTest.onGdx(() -> {
            // Every Layout from the actor up to the root is validated, so a freshly built panel
            // has its real size; otherwise the centre could be computed from a zero width.
            for (Actor p = a; p != null; p = p.getParent()) if (p instanceof Layout) ((Layout) p).validate();
            // The local centre, for example (100, 20) for a 200 by 40 label, is mapped through the
            // parents' positions into stage coordinates.
            Vector2 c = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
            // touchDown is fired before touchUp at the same point, so listeners that act on a
            // completed press see both halves.
            for (InputEvent.Type type : new InputEvent.Type[]{InputEvent.Type.touchDown, InputEvent.Type.touchUp}) {
                InputEvent e = new InputEvent();
                e.setType(type);
                e.setStage(a.getStage());
                e.setStageX(c.x);
                e.setStageY(c.y);
                // Actor.fire runs the capture phase from the root down, then the target, then
                // bubbles back up, so listeners on enclosing panels see the event too.
                a.fire(e);
            }
            return null;
        });
    }

    /** A key pressed with the actor holding the keyboard. */
    static void press(Actor a, int keyCode) throws Exception {
        // Only a keyDown is fired, straight at the given actor, so its own and its ancestors' key
        // listeners see the key code.
        GameStartTest.onGdx(() -> {
            InputEvent e = new InputEvent();
            e.setType(InputEvent.Type.keyDown);
            e.setKeyCode(keyCode);
            e.setStage(a.getStage());
            a.fire(e);
            return null;
        });
    }

    /** The first shown actor with a listener of the given class name. */
    static Actor withListener(String name) throws Exception {
        // Breadth-first walk: children are appended to the list while it is read by index, so the
        // first shown match is the one nearest the root.
        return GameStartTest.onGdx(() -> {
            List<Actor> all = new ArrayList<>();
            all.add(screen.getStage().getRoot());
            for (int i = 0; i < all.size(); i++) {
                Actor a = all.get(i);
                // Listeners are compared by simple class name, and the actor must be shown, so
                // listeners left on hidden panels are ignored.
                for (EventListener l : a.getListeners()) if (l.getClass().getSimpleName().equals(name) && shown(a)) return a;
                if (a instanceof Group) for (Actor c : ((Group) a).getChildren()) all.add(c);
            }
            return null;
        });
    }

    /** A shown label with the text now, or null. */
    static Label shownLabel(String text) throws Exception {
        // Unlike label this checks once without waiting; it is used to assert that something is
        // gone.
        return GameStartTest.onGdx(() -> {
            List<Actor> found = new ArrayList<>();
            find(screen.getStage().getRoot(), text, found);
            for (Actor a : found) if (shown(a)) return (Label) a;
            return null;
        });
    }

    /** Reads 70/71/72's menu id and option byte past the zero fields. */
    static int[] menuAndOption(ByteBuffer b) {
        // Layout read: u16 menu, u16 skipped, u8 skipped, u8 option, then u16 and u8 skipped. This
        // leaves the buffer at the trailing value, such as the i32 row. b.get() is signed, which
        // is enough for the options sent here (1, 2, 21, 32).
        int menu = b.getShort();
        b.getShort();
        b.get();
        int option = b.get();
        b.getShort();
        b.get();
        return new int[]{menu, option};
    }

    /** 184: the current look, three parts a slot (none, 0x260, 0x261), one colour a slot. */
    static Packet shop() {
        // Current look: hair 0x261, skin 0, body 0x260, misc 0; colours as sent.
        Packet shop = new Packet(184).str("Outfits").u8(0).u16(0).u16(0x261).u16(0).u16(0x260).u16(0)
                .u24(0x4060C0).u24(0xC08040).u24(0x806040).u24(0x40A040).u24(0xFFFFFF);
        // Each of the four part slots lists the same three parts with ids 16*s+i+1. Slot 0 gets 1,
        // 2, 3, slot 1 gets 17, 18, 19, slot 2 gets 33, 34, 35 and slot 3 gets 49, 50, 51. Part 0
        // sits at i=0, 0x260 at i=1 and 0x261 at i=2, which yields the expected 3, 17, 34, 49.
        int[] parts = {0, 0x260, 0x261};
        for (int s = 0; s < 4; s++) {
            shop.u8(parts.length);
            // Each entry is u16 id, a zero byte, then the u16 part value.
            for (int i = 0; i < parts.length; i++) shop.u16(16 * s + i + 1).u8(0).u16(parts[i]);
        }
        int[] colours = {0x4060C0, 0xC08040, 0x806040, 0x40A040, 0xFFFFFF};
        // Five colour slots of one entry each, with ids 100 to 104; these become the last five ids
        // that Save sends.
        for (int s = 0; s < 5; s++) {
            shop.u8(1);
            int c = colours[s];
            // The colour's three bytes are reversed into the top three bytes with a zero low byte:
            // 0x4060C0 becomes 0xC0604000, and white gives 0xFFFFFF00, a negative int.
            shop.u16(100 + s).i32((c & 0xFF) << 24 | (c >> 8 & 0xFF) << 16 | (c >> 16 & 0xFF) << 8);
        }
        return shop;
    }

    static void waitClosed() throws Exception {
        // Waits at most 100 times 50 ms for the overlay to stop showing; it returns without
        // failing if the overlay is still up.
        for (int i = 0; i < 100 && GameStartTest.onGdx(GameMenuOverlay::isShowing); i++) Thread.sleep(50);
    }

    /** 70 title, 73 rows (i32 id, level 6, u16 amount, kind, text, target, shield), 74 options. */
    static Packet[] menu(int id, String title, String[] rows, int[][] options, String[] names) {
        // The 70 header is u16 id, u16 0, an empty string, the title and a zero byte.
        Packet m70 = new Packet(70).u16(id).u16(0).str("").str(title).u8(0);
        Packet m73 = new Packet(73).str("").str("").str("").str("").u16(0).u8(0).u16(rows.length);
        // Rows get ids from 1 upward, which is what the first values in options refer to when they
        // name a row.
        for (int i = 0; i < rows.length; i++) m73.i32(i + 1).u8(6).u16(1).str(rows[i]).str("").str("").u8(0);
        Packet m74 = new Packet(74).u16(options.length);
        // Each option is an i32 first value, its name, and two bytes taken from the option
        // triple's second and third entries.
        for (int i = 0; i < options.length; i++) m74.i32(options[i][0]).str(names[i]).u8(options[i][1]).u8(options[i][2]);
        return new Packet[]{m70, m73, m74};
    }

    @Test
    public void serverMenuRowsFootersAndCloseAnswerTheServer() throws Exception {
        // Row "Notes" has id 2 and matches option 2. "Rules" has id 21, matches no row and has 0
        // as its third byte.
        Packet[] m = menu(100, "Menu", new String[]{"Quest log", "Notes"},
                new int[][]{{1, '1', 8}, {2, '1', 8}, {21, '1', 0}}, new String[]{"Open", "Write", "Rules"});
        // The same three packets are sent again for each part, each time after the previous menu
        // has closed.
        peer.send(m);
        tap(label("Notes"));
        ByteBuffer b = expect(71);
        assertEquals(100, b.getShort());
        b.getShort();
        b.get();
        assertEquals(2, b.get());
        b.getShort();
        b.get();
        // The trailing i32 is the row id, 2 for "Notes".
        assertEquals(2, b.getInt());
        waitClosed();

        peer.send(m);
        tap(label("Rules"));
        // Tapping the option without a row answers with a 70 frame instead of 71, carrying option
        // 21.
        b = expect(70);
        assertEquals(100, b.getShort());
        b.getShort();
        b.get();
        assertEquals(21, b.get());
        waitClosed();

        peer.send(m);
        label("Quest log");
        tap(withListener("CloseButtonClickListener"));
        // Closing with the close button answers with a 73 frame whose first field is the menu id.
        assertEquals(100, expect(73).getShort());
        waitClosed();
    }

    @Test
    public void npcDialogSendsChoicesAndFarewellCloses() throws Exception {
        // The 172 packet lists two choices; tapping the second sends 154 with 2, so choices are
        // counted from 1.
        peer.send(new Packet(174).str("Guide").u8(1).str("Welcome."), new Packet(172).u8(2).str("Who are you?").str("A new look."));
        tap(label("A new look."));
        ByteBuffer b = expect(154);
        assertEquals(2, b.get());
        tap(label(Assets.translate("en", "id_npc_farewell")));
        // The farewell entry answers 154 with choice 0.
        assertEquals(0, expect(154).get());
        // Polls up to 50 times 50 ms for the dialog's MenuClickListener actor to leave the stage
        // before asserting it is gone.
        for (int i = 0; i < 50 && withListener("MenuClickListener") != null; i++) Thread.sleep(50);
        assertEquals(null, withListener("MenuClickListener"));

        // Escape closes the dialog with choice 0 and asks nothing else.
        peer.send(new Packet(174).str("Guide").u8(1).str("Welcome."), new Packet(172).u8(1).str("Who are you?"));
        label("Who are you?");
        press(withListener("MenuBackKeyListener"), com.badlogic.gdx.Input.Keys.ESCAPE);
        assertEquals(0, expect(154).get());
        assertEquals(null, shownLabel(Assets.translate("en", "id_really_logout")));
    }

    @Test
    public void outfitShopSavesTheServerIdsOfThePickedParts() throws Exception {
        peer.send(shop());
        tap(label("Save"));
        ByteBuffer b = expect(170);
        // Nine u16 ids follow the opcode: four parts in slot order, then the five colour ids.
        int[] ids = new int[9];
        for (int i = 0; i < 9; i++) ids[i] = b.getShort();
        // Hair 0x261 and body 0x260 bind to their server ids; skin and misc 0 bind to "none".
        assertEquals("[3, 17, 34, 49, 100, 101, 102, 103, 104]", java.util.Arrays.toString(ids));
        // A 161 frame follows the 170 save; closing the shop sends another 161.
        expect(161);
        tap(withListener("OutfitShopCloseListener"));
        expect(161);
    }

    /** A parts list with a missing slot group (which the tabs allow) still opens the shop. */
    @Test
    public void anOutfitShopWithAMissingPartsGroupOpensWithNoItemsThere() throws Exception {
        // OutfitShop.open is called directly with a parts list whose first group is null and whose
        // second holds one entry, so the empty group must show "No items." instead of failing.
        OutfitShop shop = GameStartTest.onGdx(() -> OutfitShop.open(screen.getStage(), game.getSettings(), "Outfits",
                0, 0, 0x261, 0, 0x260, 0, 0, 0, 0, 0, 0, Arrays.asList(null, new int[]{17, 0, 0x260}), null,
                game.getContext().getGameClient()));
        label("No items.");
        GameStartTest.onGdx(() -> { shop.close(); return null; });
        // Waits for the shop's Save label to leave, so the next test does not find it still shown.
        for (int i = 0; i < 50 && shownLabel("Save") != null; i++) Thread.sleep(50);
    }

    @Test
    public void serverToastAndTextPopupShowTheirText() throws Exception {
        // A 201 packet with type byte 3 carries the toast text as its first string.
        peer.send(new Packet(201).u8(3).u8(0).u8(0).u8(0).str("Outfit saved").str("").str(""));
        assertNotNull(label("Outfit saved"));
        peer.send(new Packet(181).str("Be kind."));
        // The popup lays its words out as labels of their own.
        String text = "";
        // Polls the current popup's word labels and joins them without separators until some text
        // appears, about five seconds at most.
        for (int i = 0; i < 100 && text.isEmpty(); i++) {
            Thread.sleep(50);
            text = GameStartTest.onGdx(() -> {
                List<String> words = new ArrayList<>();
                if (PopupMessage.currentPopup != null) GameStartTest.texts(PopupMessage.currentPopup, words);
                return String.join("", words);
            });
        }
        assertEquals("Be kind.", text);
    }

    @Test
    public void aRowListsTheSubOptionsWithItsIdOnly() throws Exception {
        // Options one and two both name row 1, with second bytes '1' and '2'. Tapping "Diary" must
        // list "Read" and "Copy" but not row 2's "Open".
        peer.send(menu(110, "Books", new String[]{"Diary", "Map"},
                new int[][]{{1, '1', 8}, {1, '2', 8}, {2, '1', 8}}, new String[]{"Read", "Copy", "Open"}));
        tap(label("Diary"));
        label("Read");
        assertEquals(null, shownLabel("Open"));
        tap(label("Copy"));
        ByteBuffer b = expect(71);
        // The answer carries the menu, option 1 and row 1, the id shared by "Diary" and "Copy".
        assertEquals("[110, 1]", java.util.Arrays.toString(menuAndOption(b)));
        assertEquals(1, b.getInt());
        waitClosed();
    }

    @Test
    public void rowsWithoutOwnOptionShareTheSubListAndBackGoesUpThenSendsTheRank() throws Exception {
        // Options 31 and 32 match no row: every row lists both, and the answer names the row.
        Packet[] log = menu(101, "Quest log", new String[]{"Find the well", "Hunt the rat"},
                new int[][]{{2, 45, 0}, {31, '1', 8}, {32, '2', 8}}, new String[]{"", "Track", "Abandon"});
        peer.send(log);
        tap(label("Hunt the rat"));
        label("Track");
        // Back inside a row's sub-list returns to the rows instead of answering the server.
        tap(withListener("BackButtonClickListener"));
        label("Find the well");
        tap(label("Hunt the rat"));
        tap(label("Abandon"));
        ByteBuffer b = expect(71);
        assertEquals("[101, 32]", java.util.Arrays.toString(menuAndOption(b)));
        // The trailing i32 is the rank of the picked row, 2 for "Hunt the rat".
        assertEquals(2, b.getInt());
        waitClosed();

        peer.send(log);
        label("Find the well");
        tap(withListener("BackButtonClickListener"));
        // Back at the top level answers with a 70 frame carrying the unnamed option's id 2.
        assertEquals("[101, 2]", java.util.Arrays.toString(menuAndOption(expect(70))));
        waitClosed();
    }

    @Test
    public void textInputSendsTheTypedTextOnEnter() throws Exception {
        // Header 70, a 72 prompt ("Your note", an empty string, u16 200, zero byte) and a single
        // 74 option with id 2 and second byte 45.
        peer.send(new Packet(70).u16(102).u16(0).str("").str("Notes").u8(0), new Packet(72).str("Your note").str("").u16(200).u8(0),
                new Packet(74).u16(1).i32(2).str("").u8(45).u8(0));
        label("Your note");
        Actor field = withListener("EnterKeyListener");
        GameStartTest.onGdx(() -> {
            ((com.badlogic.gdx.scenes.scene2d.ui.TextField) field).setText("Meet at noon");
            return null;
        });
        press(field, com.badlogic.gdx.Input.Keys.ENTER);
        ByteBuffer b = expect(72);
        // Header 72 carries no build, so the text goes out as answer 1.
        assertEquals("[102, 1]", java.util.Arrays.toString(menuAndOption(b)));
        // The text follows as one signed length byte and ISO-8859-1 bytes, which covers "Meet at
        // noon" at 12 bytes.
        byte[] text = new byte[b.get()];
        b.get(text);
        assertEquals("Meet at noon", new String(text, StandardCharsets.ISO_8859_1));
        waitClosed();
    }


    @Test
    public void aMenuClosesTheOutfitShopAndEscapeLeavesItWithoutTheLogoutQuestion() throws Exception {
        peer.send(shop());
        label("Save");
        // A menu arriving while the shop is shown must take the shop off the stage.
        peer.send(menu(103, "Menu", new String[]{"Notes"}, new int[][]{{1, '1', 8}}, new String[]{"Write"}));
        label("Notes");
        for (int i = 0; i < 50 && shownLabel("Save") != null; i++) Thread.sleep(50);
        assertEquals(null, shownLabel("Save"));
        // The menu is dropped without answering, so the next part starts with no overlay.
        GameStartTest.onGdx(() -> { GameMenuOverlay.closeImmediately(); return null; });

        peer.send(shop());
        label("Save");
        // Escape on the shop sends 161 and closes it.
        press(withListener("OutfitShopBackKeyListener"), com.badlogic.gdx.Input.Keys.ESCAPE);
        expect(161);
        // The 300 ms pause gives a logout question time to appear, if one were shown, before its
        // absence is asserted.
        Thread.sleep(300);
        assertEquals(null, shownLabel(Assets.translate("en", "id_really_logout")));
    }

}
