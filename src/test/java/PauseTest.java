import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The pause menu of a match: resume, lineup with three swaps, sound, help, and quitting.
public class PauseTest extends MidletHarness {
    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
        startClub();
    }

    @Test
    public void pauseMenuResumesSwapsTogglesHelpsAndQuits() throws Exception {
        kickOff();
        pause();
        press(SOFT_LEFT);
        assertEquals(0, canvas.mode);

        // at most three swaps during a match, and they come on to the pitch
        pause();
        choose(text(45), SOFT_RIGHT);
        assertScreen(510);
        Squad hero = canvas.solver.hero;
        // These ids are taken before the swaps to follow the players' moves.
        short ten = hero.ids[10];
        short seven = hero.ids[7];
        // each swap moves the player from slot 10 one slot up; the fourth is refused
        for (int i = 0; i < 4; i++) {
            // FIRE picks a player, UP moves one slot and FIRE swaps. Four rounds are tried, but
            // only three count.
            press(FIRE, UP, FIRE);
        }
        assertEquals(3, canvas.swapCount);
        assertEquals(ten, hero.ids[7]);
        assertEquals(seven, hero.ids[8]);
        press(SOFT_LEFT);
        assertScreen(500);
        press(SOFT_LEFT);
        assertEquals(0, canvas.mode);
        // Pitch index 6 shows squad slot 7, which now holds the player from slot 10.
        assertEquals(BattleSolver.getName(ten), GameCanvas.teams[canvas.humanTeam][6].playerName);

        pause();
        boolean sound = canvas.soundOn;
        press(DOWN, RIGHT);
        assertEquals(!sound, canvas.soundOn);
        choose(text(3));
        assertScreen(6);
        press(SOFT_LEFT);
        assertScreen(500);

        // quit, once declined: the match ends with its score, then back to the mode screen
        choose(text(36));
        // SOFT_RIGHT declines: the pause menu stays and no quit is flagged.
        press(SOFT_RIGHT);
        assertScreen(500);
        assertFalse(canvas.quitRequested);
        choose(text(36));
        press(SOFT_LEFT);
        awaitScreen(502);
        assertTrue(canvas.quitRequested);
        // Quitting keeps the score so far, 0 for the user here.
        assertEquals(0, canvas.solver.hero.goals);
        press(SOFT_RIGHT);
        assertScreen(8);
        assertTrue(canvas.seasonStarted);
    }
}
