/*
 * Drives the main menu and the screens next to it on a headless libGDX application. It fires
 * scene2d events at actors it reaches through reflection, then checks the label texts on the
 * stage. Each test starts the app with GameStartTest.start and does all screen work on the
 * application thread through GameStartTest.onGdx. It stops the app in a finally block, so
 * translation tables and screens do not leak into later tests. The helpers walk the actor tree:
 * touchDown taps one actor, withListener finds actors by listener type, and labels collects every
 * text the current screen shows.
 */
package app.ui;

import static app.ui.GameStartTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class MainMenuTest {

    /**
     * Builds a bare touchDown event with no coordinates and fires it straight at the actor. No hit
     * test takes place, so the actor need not be visible or under a pointer. The stage is copied
     * from the actor, so an actor that is not on a stage gets an event with a null stage.
     */
    static void touchDown(Actor a) {
        InputEvent e = new InputEvent();
        e.setType(InputEvent.Type.touchDown);
        e.setStage(a.getStage());
        a.fire(e);
    }

    /**
     * Depth-first walk where a parent is added before its children, so the result is in tree
     * order. An actor is added once for each matching listener, so an actor holding two listeners
     * of the type appears twice.
     */
    static List<Actor> withListener(Actor a, Class<?> type, List<Actor> out) {
        for (EventListener l : a.getListeners()) if (type.isInstance(l)) out.add(a);
        if (a instanceof Group) for (Actor c : ((Group) a).getChildren()) withListener(c, type, out);
        return out;
    }

    /**
     * Reads the private stage field of whichever screen is current, so it fails with a reflection
     * error if that screen has no field of that name.
     */
    static List<String> labels(GameApp game) throws Exception {
        List<String> out = new ArrayList<>();
        GameStartTest.texts(((Stage) field(game.getScreen(), "stage")).getRoot(), out);
        return out;
    }

    @Test
    public void languageFlagCyclesAndTheLabelsFollow() throws Exception {
        GameApp game = new GameApp();
        HeadlessApplication app = GameStartTest.start(game);
        try {
            // Registers a one-entry table for language "id" so the label under test has a known
            // translation; the finally block removes it again.
            Assets.translations.put("id", Map.of("id_create_character", "Buat karakter"));
            List<String> shown = GameStartTest.onGdx(() -> {
                game.setScreen(new MainMenu(game));
                // One tap on the flag must move the setting to "id" and rebuild the labels in that
                // language before they are read.
                touchDown((Actor) field(game.getScreen(), "languageButton"));
                return labels(game);
            });
            assertEquals("id", game.settings.getLanguage());
            assertTrue(shown.toString(), shown.contains("Buat karakter"));
            // The English text must be gone, which proves the labels were replaced rather than
            // added beside the old ones.
            assertFalse(shown.contains(Assets.translate("en", "id_create_character")));
        } finally {
            Assets.translations.remove("id");
            GameStartTest.stop(app);
        }
    }

    /**
     * Sets the screen (setScreen resizes it at once) and resizes it again: the card still slides
     * in to the centre, and a resize during the exit slide still leaves its callback to run.
     */
    static void slidesThroughResize(GameApp game, Screen screen, String card, Consumer<Runnable> exit) throws Exception {
        game.setScreen(screen);
        screen.resize(1600, 1000);
        Actor root = (Actor) field(screen, card);
        Stage stage = (Stage) field(screen, "stage");
        // After 0.1 s the card is still moving; its x is kept to show later that it really slid
        // rather than jumping into place.
        stage.act(.1f);
        float midway = root.getX();
        // After 0.4 s in total the intro is over, and the card sits centred: for a card 600 wide,
        // x = (1600 - 600) / 2 = 500.
        stage.act(.3f);
        assertEquals((1600 - root.getWidth()) / 2, root.getX(), .01f);
        assertTrue(midway + " " + root.getX(), midway != root.getX());

        // A one-element array lets the lambda set the flag, since a local boolean captured by a
        // lambda cannot be assigned.
        boolean[] done = {false};
        exit.accept(() -> done[0] = true);
        // The resize lands while the exit transition runs; acting another 0.5 s in total must
        // still reach the end and fire the callback.
        screen.resize(1600, 1000);
        stage.act(.4f);
        stage.act(.1f);
        assertTrue(card, done[0]);
    }

    @Test
    public void resizeKeepsTheIntroSlideAndTheExitCallback() throws Exception {
        GameApp game = new GameApp();
        HeadlessApplication app = GameStartTest.start(game);
        try {
            GameStartTest.onGdx(() -> {
                MainMenu menu = new MainMenu(game);
                // Each screen keeps its card under a different field name. PasswordScreen fades
                // instead of sliding, and fadeOutThen takes the callback in place of
                // transitionOut.
                slidesThroughResize(game, menu, "root", menu::transitionOut);
                // The later screens reuse the menu's clients, so only one pair is created for the
                // whole test.
                VocationScreen vocations = new VocationScreen(game, menu.gameClient, menu.loginClient);
                slidesThroughResize(game, vocations, "container", vocations::transitionOut);
                CreateCharacterScreen add = new CreateCharacterScreen(game, menu.gameClient, menu.loginClient);
                slidesThroughResize(game, add, "container", add::transitionOut);
                PasswordScreen password = new PasswordScreen(game, "Hero", 1, menu.gameClient, menu.loginClient);
                slidesThroughResize(game, password, "dialogContainer", password::fadeOutThen);
                return null;
            });
        } finally {
            GameStartTest.stop(app);
        }
    }

    @Test
    public void longMessageInLandscapeStaysOnScreen() throws Exception {
        GameApp game = new GameApp();
        HeadlessApplication app = GameStartTest.start(game);
        try {
            GameStartTest.onGdx(() -> {
                // Builds a body of 400 repeats of a 21-character line (8400 characters). In a 1600
                // x 1000 landscape window the card must still lie within y 0 to 1000.
                MessageDialogScreen dialog = new MessageDialogScreen(game, "News", "A long message line. ".repeat(400), () -> { }, null, false);
                game.setScreen(dialog);
                dialog.resize(1600, 1000);
                Actor card = (Actor) field(dialog, "container");
                assertTrue(card.getY() + " " + card.getTop(), card.getY() >= 0 && card.getTop() <= 1000);
                return null;
            });
        } finally {
            GameStartTest.stop(app);
        }
    }

    @Test
    public void backFromNameProposalsWithoutTargetShowsTheMainMenu() throws Exception {
        GameApp game = new GameApp();
        HeadlessApplication app = GameStartTest.start(game);
        try {
            GameStartTest.onGdx(() -> {
                // A null target means the back action has no screen to return to and must fall
                // back to a new main menu.
                NameProposalScreen proposals = new NameProposalScreen(game, null, List.of("Arven"));
                game.setScreen(proposals);
                // Fires a ChangeEvent, the event a button click produces, at the one actor
                // carrying the back-button listener.
                GameStartTest.withListener(proposals.getStage().getRoot(), NameProposalBackButtonListener.class).fire(new ChangeListener.ChangeEvent());
                // Runs 0.4 s of stage time so the exit transition finishes and the screen switch
                // happens before the check.
                proposals.getStage().act(.3f);
                proposals.getStage().act(.1f);
                return null;
            });
            // Checked after onGdx has returned, so the screen switch must already have happened on
            // the application thread.
            assertTrue(String.valueOf(game.getScreen()), game.getScreen() instanceof MainMenu);
            // Escape leaves the same way.
            NameProposalScreen again = GameStartTest.onGdx(() -> {
                NameProposalScreen proposals = new NameProposalScreen(game, null, List.of("Arven"));
                game.setScreen(proposals);
                return proposals;
            });
            // Escape is pressed at the stage root; the exit transition is then stepped on the
            // application thread exactly as for the back button.
            InGameMenuTest.press(again.getStage().getRoot(), Input.Keys.ESCAPE);
            GameStartTest.onGdx(() -> { again.getStage().act(.3f); again.getStage().act(.1f); return null; });
            assertTrue(String.valueOf(game.getScreen()), game.getScreen() instanceof MainMenu);
        } finally {
            GameStartTest.stop(app);
        }
    }

    @Test
    public void deleteAskedAndConfirmedRemovesTheCharacterFromListAndSettings() throws Exception {
        GameApp game = new GameApp();
        HeadlessApplication app = GameStartTest.start(game);
        try {
            List<String> shown = GameStartTest.onGdx(() -> {
                // Two saved characters give the menu two slots, each with its own delete control.
                game.settings.addCharacter(new CharacterEntry("1.6", "Keeper", "", 1, 3, "", "1", "0", "never"));
                game.settings.addCharacter(new CharacterEntry("1.6", "Goner", "", 1, 4, "", "2", "1", "never"));
                // Saving first puts both characters into the stored XML, so the check on the XML
                // at the end proves the deletion was written out and not only dropped from memory.
                ConfigManager.save(game.settings);
                game.setScreen(new MainMenu(game));
                List<Actor> deletes = withListener(((Stage) field(game.getScreen(), "stage")).getRoot(), DeleteSlotListener.class, new ArrayList<>());
                assertEquals(2, deletes.size());
                // Taps the second delete control; this assumes the slots appear in tree order in
                // the order the characters were added.
                touchDown(deletes.get(1));
                assertTrue(game.getScreen() instanceof MessageDialogScreen);
                ((MessageDialogScreen) game.getScreen()).onOk.run();
                // Labels are read after onOk, so they come from the main menu that the
                // confirmation shows again.
                return labels(game);
            });
            assertTrue(game.getScreen() instanceof MainMenu);
            assertTrue(shown.toString(), shown.contains("Keeper") && !shown.contains("Goner"));
            assertEquals(1, game.settings.getCharacters().size());
            String xml = SettingsTest.savedXml();
            assertTrue(xml, xml.contains("name=\"Keeper\"") && !xml.contains("Goner"));
        } finally {
            GameStartTest.stop(app);
        }
    }
}
