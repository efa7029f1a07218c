/*
 * Drives the cheat entries of a program started from a descriptor file, first on the menus and
 * then during a match, and checks the state each one leaves. The tests run in name order on one
 * running program, so each begins where the one before stopped. Credits and difficulty are changed
 * before any match, a match is then kicked off for the event cheats, and the forced-result tests
 * carry on in the competition that match belongs to. The helpers pause with the ball held, pick a
 * cheat, return to play, or wait for a match message.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The cheats screen, turned on by the descriptor, and the match events it makes.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsTest extends MidletHarness {
    @BeforeClass
    public static void start() throws Exception {
        // Unlike the other test classes, which call startMidlet with no arguments, this one starts
        // from its own descriptor file.
        startMidlet("memory", "src/test/resources/Cheats.jad");
    }

    // from the pause menu, with the ball held, one cheat; then back to the match
    static Player cheat(String item) throws Exception {
        awaitHolder();
        pause();
        // The holder is read after pausing, so it is the player who had the ball when play
        // stopped, and the player cheats are checked against him.
        Player holder = canvas.ball.holder;
        choose("CHEATS");
        assertScreen(5000);
        choose(item);
        return holder;
    }

    static void resume() throws Exception {
        // Each in-match cheat leaves screen 500, whose left soft key returns to play; mode 0 is
        // the running match.
        assertScreen(500);
        press(SOFT_LEFT);
        assertEquals(0, canvas.mode);
    }

    static void shows(final int text) throws Exception {
        // The message is set by the running match after the resume, not at once, so this polls
        // until it equals text n.
        waitFor("the message " + text(text), 5, new Condition() {
            public boolean holds() {
                return text(text).equals(canvas.matchMessage);
            }
        });
    }

    @Test
    public void a_creditsGoUpAndDownButNotBelowNothing() throws Exception {
        choose("CHEATS");
        int coins = canvas.coins;
        // After the right soft key, the info lines show text 32 on the first line and the new
        // count on the second.
        choose("+10 Credits", SOFT_RIGHT);
        assertEquals(coins + 10, canvas.coins);
        assertEquals(text(32) + ": ", canvas.infoLines[0]);
        assertEquals("" + canvas.coins, canvas.infoLines[1]);
        // This makes two more presses than reaching zero needs: with 10 coins, (10 + 10) / 10 + 2
        // = 4 presses take 40 away, so the count must stop at 0 rather than go negative.
        for (int i = 0; i < (coins + 10) / 10 + 2; i++) {
            choose("-10 Credits");
        }
        assertEquals(0, canvas.coins);
    }

    @Test
    public void b_unlockOpensEveryDifficulty() throws Exception {
        choose("Unlock difficulty");
        press(SOFT_LEFT);
        assertScreen(0);
        choose(text(1));
        choose(text(10));
        // Two DOWN presses reach the third difficulty, and its FIRE is accepted only because every
        // difficulty is now open, giving tier 2.
        press(SOFT_RIGHT, DOWN, DOWN, FIRE);
        assertEquals(2, canvas.tier);
        press(FIRE);
        assertScreen(400);
    }

    @Test
    public void c_matchEventsAppearInTheRunningMatch() throws Exception {
        kickOff();
        // Goals are compared with the counts at kick-off, Team A against the home count and Team B
        // against the away count.
        int home = canvas.homeGoals;
        int away = canvas.awayGoals;
        cheat("Goal Team A");
        resume();
        cheat("Goal Team B");
        resume();
        assertEquals(home + 1, canvas.homeGoals);
        assertEquals(away + 1, canvas.awayGoals);

        // The penalty goes to the player who held the ball: he becomes the taker and his team the
        // attacking one.
        Player taker = cheat("Penalty");
        resume();
        shows(308);
        assertEquals(taker.index, GameCanvas.penaltyTaker);
        assertTrue(GameCanvas.attackingTeam == GameCanvas.teams[taker.team]);

        cheat("Fault");
        resume();
        // After the fault, the match message may be either text 307 or text 308, so both are
        // accepted.
        assertTrue(text(307).equals(canvas.matchMessage) || text(308).equals(canvas.matchMessage));

        Player offside = cheat("Offside");
        resume();
        shows(309);
        // Offside is given against the holder's team, so the other side attacks.
        assertTrue(GameCanvas.attackingTeam == GameCanvas.teams[1 - offside.team]);

        Player hurt = cheat("Wound");
        resume();
        shows(311);
        assertTrue(hurt.downed);

        Player out = cheat("Out");
        resume();
        // After Out, the ball is at x 0, and either a throw-in is pending or the attacking team's
        // first player is in state 7; the holder's own team is the attacking side.
        assertEquals(0, canvas.ball.posX);
        assertTrue(GameCanvas.throwInPending || GameCanvas.attackingTeam[0].state == 7);
        assertTrue(GameCanvas.attackingTeam == GameCanvas.teams[out.team]);

        // bottomTeam is read before the cheat; the sides swap at half time, which is how the wait
        // knows the first part has ended.
        final int bottom = GameCanvas.bottomTeam;
        cheat("End part");
        resume();
        waitFor("half time", 5, new Condition() {
            public boolean holds() {
                return GameCanvas.bottomTeam == 1 - bottom;
            }
        });
        assertEquals(45, canvas.matchClock);
    }

    @Test
    public void d_forcedResultsReachTheResultAndTheCompetition() throws Exception {
        final BattleSolver s = canvas.solver;
        cheat("Win match");
        // Win match first asks question 97, the same one the exit entry shows, and the left soft
        // key confirms it.
        assertArrayEquals(texts(97), canvas.messageLines);
        press(SOFT_LEFT);
        awaitScreen(502);
        assertEquals(texts(139)[0], canvas.resultText);
        Squad hero = s.hero;
        // The opponent is whichever pair slot is not the user's squad.
        Squad other = s.pairSlots[s.pairSlots[0] == hero ? 1 : 0];
        assertEquals(other.goals + 1, hero.goals);
        // resultForced marks a score made by the cheat, which puts the user's side ahead by
        // exactly one.
        assertTrue(s.resultForced);
        int goals = hero.goals;
        press(SOFT_RIGHT);
        assertScreen(400);
        // the first leg is in the tie
        assertEquals(1, BattleSolver.round);
        // Leaving the result moves the tie to round 1, and the forced score is kept as the user's
        // first-leg goals.
        assertEquals(goals, hero.firstLegGoals);

        kickOff();
        cheat("Lose match");
        press(SOFT_LEFT);
        awaitScreen(502);
        assertEquals(texts(139)[1], canvas.resultText);
        // A forced loss leaves the user exactly one goal short.
        assertEquals(other.goals - 1, hero.goals);
    }

    @Test
    public void e_afterAForcedCupWinTheNextMatchRecordsItsOwnScore() throws Exception {
        press(SOFT_RIGHT);
        // the lost leg may have ended the season: the next one begins
        if (canvas.currentScreen == 105) {
            press(FIRE, FIRE);
        }
        // The right soft key leaves that screen before a cup is started; the forced cup win is
        // then followed by a normally played match.
        leave(SOFT_RIGHT);
        startCup();
        cheat("Win match");
        press(SOFT_LEFT);
        awaitScreen(502);
        press(SOFT_RIGHT, SOFT_RIGHT);
        choose(text(7));
        kickOff();
        cheat("Goal Team A");
        resume();
        quitMatch();
        // The first pair slot scored the one Team A goal, so its label reads its name and 1, not a
        // score from the earlier forced win.
        assertEquals(canvas.solver.pairSlots[0].name + " 1", canvas.teamLabels[1]);
    }
}
