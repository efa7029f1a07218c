/*
 * Runs the MIDlet with record stores kept in files under an emptied home folder. Each test changes
 * settings or game state by keys, then exits and restarts the MIDlet in the same JVM and checks
 * what came back. The tests run in name order and share one running program and its stored data,
 * so each starts where the one before it stopped: b leaves the season menu that c expects, d
 * leaves screen 8 for e, and e leaves the season that f leaves through newClubGame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// What outlives the program, with record stores in files: quit it, start it again, and look.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavingTest extends MidletHarness {
    @BeforeClass
    public static void start() throws Exception {
        // The folder is emptied and set as user.home before the MIDlet first starts with file
        // record stores, so a run does not begin from data an earlier run left.
        File home = new File("target/saving-home");
        delete(home);
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        startMidlet("file");
    }

    /**
     * Deletes depth first: a folder's entries go before the folder, because File.delete fails on a
     * folder that is not empty. listFiles gives null for a plain file or a missing path, which
     * ends the recursion.
     */
    static void delete(File f) {
        File[] inside = f.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        f.delete();
    }

    // back to the main menu, Exit, yes: the program ends; then it starts again
    static void restart() throws Exception {
        for (int i = 0; i < 8 && canvas.currentScreen != 0; i++) {
            press(SOFT_LEFT);
        }
        choose(text(6));
        press(SOFT_LEFT);
        // Waits up to five seconds for the old thread named game to end, so the idle calls of the
        // new start find the new game thread and not the one that is finishing.
        Thread game = gameThread();
        if (game != null) {
            game.join(5000);
        }
        startMidlet("file");
    }

    // from the season menu: the season saved and abandoned, then a new club game's team picker
    static void newClubGame() throws Exception {
        leave(SOFT_LEFT);
        choose(text(1));
        choose(text(8));
        press(SOFT_LEFT);
        // Ends by firing the club item; callers then press the right soft key and FIRE twice, as
        // startClub does.
        choose(text(10));
    }

    static String[][] screen(String item) throws Exception {
        choose(item);
        // The outer array is cloned, so a later screen that replaces optionLists leaves the
        // snapshot as it was.
        String[][] shown = canvas.optionLists.clone();
        press(SOFT_LEFT);
        return shown;
    }

    @Test
    public void a_optionsLanguageAndUnlockedDifficultySurvive() throws Exception {
        choose(text(2));
        // RIGHT turns sound off and DOWN, RIGHT turns vibration on. The language list, three rows
        // down, is then confirmed with the right soft key, and text(1) is read after the switch so
        // that it holds the new language's label.
        press(RIGHT, DOWN, RIGHT);
        choose(text(16));
        press(DOWN, DOWN, DOWN, SOFT_RIGHT);
        String german = text(1);
        canvas.difficulty = 1;
        restart();
        assertFalse(canvas.soundOn);
        assertTrue(canvas.vibrationOn);
        assertEquals(3, canvas.langIndex);
        assertEquals(german, canvas.optionLists[0][0]);
        assertEquals(1, canvas.difficulty);
        choose(text(2));
        // Sound and vibration are set back; the language stays, which later tests tolerate because
        // text reads labels from whichever table is loaded.
        press(LEFT, DOWN, LEFT, SOFT_LEFT);
    }

    @Test
    public void b_continueResumesTheSeason() throws Exception {
        startClub();
        // a match quit, then two more matchdays
        kickOff();
        // quitMatch ends on the result screen. The right soft key there leads to screen 8, and
        // Continue (text 7) returns to the season menu.
        quitMatch();
        press(SOFT_RIGHT);
        assertScreen(8);
        choose(text(7));
        for (int day = 0; day < 2; day++) {
            // each match starts afresh, as its kick-off does
            canvas.quitRequested = false;
            BattleSolver s = canvas.solver;
            int hero = s.pairSlots[0] == s.hero ? 0 : 1;
            s.pairSlots[hero].goals = 2;
            s.pairSlots[1 - hero].goals = 1;
            // Command 101 plays the user's pair with the goals set above, 2 to 1 for the user's
            // squad.
            canvas.handleCommand(101);
            idle();
        }
        assertScreen(400);
        int round = BattleSolver.round;
        int coins = canvas.coins;
        String[] status = canvas.statusLines;
        String[][] standings = screen(text(35));
        // teamLabels is read after the standings visit, and after the restart it is compared after
        // the same visit.
        String[] teams = canvas.teamLabels;
        String[][] results = screen(text(34));
        choose(text(34));
        press(SOFT_RIGHT);
        String[][] rankings = canvas.optionLists;
        press(SOFT_LEFT, SOFT_LEFT, SOFT_LEFT);

        restart();
        choose(text(1));
        // After the restart, the first item of the New game screen being Continue shows that the
        // season was read back.
        assertEquals(text(7), canvas.optionLists[0][0]);
        choose(text(7));
        assertScreen(400);
        assertEquals(round, BattleSolver.round);
        assertEquals(coins, canvas.coins);
        assertArrayEquals(status, canvas.statusLines);
        assertArrayEquals(standings, screen(text(35)));
        assertArrayEquals(teams, canvas.teamLabels);
        assertArrayEquals(results, screen(text(34)));
        choose(text(34));
        press(SOFT_RIGHT);
        assertScreen(422);
        assertArrayEquals(rankings, canvas.optionLists);
        press(SOFT_LEFT, SOFT_LEFT);
    }

    @Test
    public void c_leavingTheSeasonAsksThenSavesAndGoesToTheMainMenu() throws Exception {
        // Starts on the season menu that b left. The exit notice is answered with the right soft
        // key, which still leads to the main menu, and after the restart seasonStarted is still
        // set.
        assertScreen(400);
        press(SOFT_LEFT);
        choose(text(6));
        assertArrayEquals(texts(130), canvas.messageLines);
        press(SOFT_RIGHT);
        assertScreen(0);
        restart();
        assertTrue(canvas.seasonStarted);
    }

    @Test
    public void d_abandonAsksThenForgetsTheClubGame() throws Exception {
        choose(text(1));
        choose(text(8));
        assertArrayEquals(texts(122), canvas.messageLines);
        // The right soft key declines the abandon question, so Continue remains the first item.
        press(SOFT_RIGHT);
        assertEquals(text(7), canvas.optionLists[0][0]);
        choose(text(8));
        // Asked again and answered with the left soft key, the season is dropped. The mode
        // screen's second item becomes the club game, and after the restart seasonStarted is false
        // and the first item offers only text 9.
        press(SOFT_LEFT);
        assertScreen(8);
        assertEquals(text(10), canvas.optionLists[1][0]);
        restart();
        assertFalse(canvas.seasonStarted);
        choose(text(1));
        assertArrayEquals(new String[]{text(9)}, canvas.optionLists[0]);
        assertEquals(3, canvas.optionLists.length);
    }

    @Test
    public void e_aTournamentContinuedAfterARestartKeepsItsTeamIntoTheNextSeason() throws Exception {
        assertScreen(8);
        choose(text(11));
        // FIRE, DOWN, FIRE reach the name row and make a TextBox the current displayable. The test
        // types into it and calls the canvas's commandAction itself, as the phone would on OK.
        press(FIRE, DOWN, FIRE);
        TextBox box = (TextBox) Display.getDisplay(canvas.midlet).getCurrent();
        box.setString("Hawks United");
        canvas.commandAction(new Command("OK", Command.OK, 1), box);
        idle();
        choose(text(30));
        press(SOFT_RIGHT, SOFT_LEFT);
        choose(text(21));
        press(FIRE, FIRE);
        assertScreen(400);
        // The ids up to size are copied and sorted, so the check after the next season ignores
        // their order.
        short[] players = Arrays.copyOf(canvas.solver.hero.ids, canvas.solver.hero.size);
        Arrays.sort(players);
        play(0, 4);
        leave(SOFT_LEFT);

        restart();
        choose(text(1));
        choose(text(7));
        // A 0 to 4 loss is played each round until the season menu (400) closes. FIRE twice then
        // starts the next season, which must keep the team's name and the same set of players.
        while (canvas.currentScreen == 400) {
            play(0, 4);
        }
        press(FIRE, FIRE);
        assertScreen(400);
        Squad hero = canvas.solver.hero;
        assertEquals("Hawks United", hero.name);
        short[] now = Arrays.copyOf(hero.ids, hero.size);
        Arrays.sort(now);
        assertArrayEquals(players, now);
    }

    @Test
    public void f_aCupMatchQuitLeavesTheSavedSeason() throws Exception {
        newClubGame();
        press(SOFT_RIGHT, FIRE, FIRE);
        // One 0 to 1 loss puts the season at round 1 before it is left with yes.
        play(0, 1);
        String hero = canvas.solver.hero.name;
        leave(SOFT_LEFT);
        // A cup match is started and quit. Afterwards the saved club season must come back with
        // the same hero name and still at round 1.
        startCup();
        awaitHolder();
        quitMatch();
        press(SOFT_RIGHT);
        choose(text(7));
        assertScreen(400);
        assertEquals(hero, canvas.solver.hero.name);
        assertEquals(1, BattleSolver.round);
    }

    @Test
    public void g_aSeasonLeftUnsavedBeforeItsFirstMatchIsTheOneContinued() throws Exception {
        String abandoned = canvas.solver.hero.name;
        newClubGame();
        // DOWN, RIGHT change the team choice. choices[1][2] indexes the label now shown, which
        // must differ from the abandoned club's name.
        press(DOWN, RIGHT);
        String club = canvas.optionLists[1][canvas.choices[1][2]];
        assertFalse(club.equals(abandoned));
        press(SOFT_RIGHT, FIRE, FIRE);
        // The season is left with the right soft key before any match has been played.
        leave(SOFT_RIGHT);

        restart();
        choose(text(1));
        choose(text(7));
        choose(text(35));
        assertScreen(417);
        // The standings screen (417) must show the newly picked club in row 0 or row 2 of
        // teamLabels, and the game thread must still be running after Continue.
        assertTrue(club.equals(canvas.teamLabels[0]) || club.equals(canvas.teamLabels[2]));
        assertTrue(gameThread().isAlive());
    }
}
