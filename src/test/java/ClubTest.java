/*
 * Plays a club season through the menus, one test per stage, in name order on one running program.
 * Each test relies on the screen, round and squads the previous one left. teamName is chosen in
 * the first test and checked again when the next season begins. The tests follow the 64-squad
 * draw, the two-legged tie of rounds 0 and 1, the 32 squads of round 2 and the sorted group table,
 * then the results and rankings screens, the lineup, the settings, a season lost in the groups,
 * and a final at round 14 played as a real match.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A club season through the menus, one job after the other. The match is stood in for by setting
// the user's pair's goals, as the match does, before command 101.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClubTest extends MidletHarness {
    /**
     * Set from the picked option in the first test, and compared with the hero's name after each
     * difficulty pick.
     */
    static String teamName;

    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
    }

    @Test
    public void a_clubPicksGroupTeamAndDifficultyThenOpensTheSeason() throws Exception {
        choose(text(1));
        choose(text(10));
        // Texts 1 and 10 lead to screen 103, where RIGHT steps through the groups.
        assertEquals(103, canvas.currentScreen);
        press(RIGHT);
        assertEquals(1, canvas.pickGroup);
        // RIGHT moves pickGroup from 0 to 1, and option list 1 fills with the names of
        // tilesByLevel[1], so the group indexes the level.
        assertEquals(canvas.solver.tilesByLevel[1][0].name, canvas.optionLists[1][0]);
        press(DOWN, RIGHT);
        // choices[1][2] holds the index picked in row 1; after DOWN and RIGHT it is 1, the second
        // squad of level 1.
        teamName = canvas.optionLists[1][canvas.choices[1][2]];
        assertEquals(canvas.solver.tilesByLevel[1][1].name, teamName);
        press(SOFT_RIGHT);
        assertEquals(105, canvas.currentScreen);
        // The picked group carries over into groupIdx.
        assertEquals(1, canvas.groupIdx);

        // only the unlocked difficulty can be picked
        press(DOWN, FIRE);
        // A locked difficulty answers with message 123 and stays on the list; FIRE dismisses it,
        // and UP moves back to the first entry.
        assertArrayEquals(texts(123), canvas.messageLines);
        press(FIRE, UP, FIRE);
        // The accepted pick names the team in text 120 through its [teamName] tag.
        assertArrayEquals(new String[]{canvas.replaceTag(text(120), "[teamName]", teamName)}, canvas.messageLines);
        press(FIRE);
        assertEquals(400, canvas.currentScreen);
        assertTrue(canvas.seasonStarted);
        assertEquals(teamName, canvas.solver.hero.name);
        // The season's draw holds 64 squads.
        assertEquals(64, canvas.solver.candidates.length);
        // round 0 at the lowest difficulty: lineup, shop and results are shown disabled
        assertEquals(0x28000000, canvas.choices[1][0] & 0x28000000);
        assertEquals(0, canvas.choices[1][1]);
    }

    @Test
    public void b_standingsInTheTieShowTheTwoTeams() throws Exception {
        choose(text(35));
        assertEquals(417, canvas.currentScreen);
        assertEquals(texts(77)[0], canvas.headers[1]);
        // The tie's table puts the two sides in labels 0 and 2 under header text 77[0], and one of
        // them must be the user's squad.
        assertEquals(canvas.solver.pairSlots[0].name, canvas.teamLabels[0]);
        assertEquals(canvas.solver.pairSlots[1].name, canvas.teamLabels[2]);
        assertTrue(canvas.solver.pairSlots[0] == canvas.solver.hero || canvas.solver.pairSlots[1] == canvas.solver.hero);
        press(SOFT_LEFT);
        assertEquals(400, canvas.currentScreen);
    }

    @Test
    public void c_afterEachMatchTheMatchdayIsPlayedAndTheNextPairMade() throws Exception {
        BattleSolver s = canvas.solver;
        // The user's side is found by identity, because the pair slots swap for the second leg.
        int heroSide = s.pairSlots[0] == s.hero ? 0 : 1;
        Squad opponent = s.pairSlots[1 - heroSide];
        // play gives the user's side the first number as its goals; that 3 comes back below as
        // firstLegGoals.
        play(3, 0);
        assertEquals(400, canvas.currentScreen);
        assertEquals(1, BattleSolver.round);
        // every pair of the matchday has a result, and each goal has its scorer counted
        int goals = 0;
        for (int i = 0; i < s.resultGoals.length; i++) {
            // Each generated score lies between 0 and 6.
            assertTrue(s.resultGoals[i] >= 0 && s.resultGoals[i] <= 6);
            goals += s.resultGoals[i];
        }
        int scored = 0;
        for (int id = 0; id < BattleSolver.playerGoals.length; id++) {
            scored += BattleSolver.getGoals(id);
        }
        assertEquals(goals, scored);
        // the second leg: the same opponent, first-leg goals kept, sides changed
        assertTrue(s.pairSlots[heroSide] == opponent && s.pairSlots[1 - heroSide] == s.hero);
        assertEquals(3, s.hero.firstLegGoals);

        choose(text(35));
        assertEquals(texts(77)[0], canvas.headers[1]);
        // Row heroSide, the side the user had in the first leg, shows the user's name and the 3
        // carried over.
        assertArrayEquals(new String[]{s.hero.name, "3"}, canvas.optionLists[heroSide]);
        press(SOFT_LEFT);

        // A 1-1 second leg after 3-0 puts the user through 4-1; round 2 then begins with 32 squads
        // and a new opponent.
        play(1, 1);
        assertEquals(2, BattleSolver.round);
        assertEquals(32, s.candidates.length);
        assertTrue(s.pairSlots[0] == s.hero || s.pairSlots[1] == s.hero);
        assertFalse(s.pairSlots[0] == opponent || s.pairSlots[1] == opponent);

        // group stage: the user's group table, sorted
        play(0, 2);
        choose(text(35));
        assertEquals(texts(77)[1], canvas.headers[1]);
        assertEquals(4, canvas.optionLists.length);
        // Three comparisons check that the values in column 1 never rise from one row to the next.
        for (int k = 0; k < 3; k++) {
            assertTrue(Integer.parseInt(canvas.optionLists[k][1]) >= Integer.parseInt(canvas.optionLists[k + 1][1]));
        }
        press(SOFT_LEFT);
    }

    @Test
    public void d_resultsByGroupThenRankings() throws Exception {
        choose(text(34));
        assertEquals(402, canvas.currentScreen);
        // eight group headers and sixteen results
        assertEquals(24, canvas.optionLists.length);
        assertEquals(text(90), canvas.optionLists[0][0]);
        boolean heroRow = false;
        for (int i = 0; i < canvas.choices.length; i++) {
            // A row counts when its flag 32 is set and the user's name stands in column 0 or 2.
            // Since && binds more loosely than |, the flag is tested against either name match.
            heroRow |= (canvas.choices[i][0] & 32) != 0 && canvas.optionLists[i][0].equals(canvas.solver.hero.name) | canvas.optionLists[i][2].equals(canvas.solver.hero.name);
        }
        assertTrue(heroRow);

        press(SOFT_RIGHT);
        assertEquals(422, canvas.currentScreen);
        assertEquals(text(93), canvas.optionLists[0][0]);
        int top = 0;
        for (int id = 0; id < BattleSolver.playerGoals.length; id++) {
            top = Math.max(top, BattleSolver.getGoals(id));
        }
        // The row below the heading must show the highest goal count found over all players.
        assertEquals("" + top, canvas.optionLists[1][1]);
        // The entry texts 24[0] stands three rows from the end of the rankings.
        assertEquals(texts(24)[0], canvas.optionLists[canvas.optionLists.length - 3][0]);
        // Two left soft keys step back through both screens to 400.
        press(SOFT_LEFT, SOFT_LEFT);
        assertEquals(400, canvas.currentScreen);
    }

    @Test
    public void e_lineupChangesFormationShowsStatsAndSwaps() throws Exception {
        Squad hero = canvas.solver.hero;
        choose(text(45));
        assertEquals(509, canvas.currentScreen);
        // The lineup opens on row 10.
        assertEquals(10, canvas.itemIndex);
        press(RIGHT);
        assertEquals(1, canvas.formationIndex);
        press(LEFT, LEFT);
        // LEFT wraps around: from 1, two steps back pass 0 and land on the last formation.
        assertEquals(canvas.formations.length - 1, canvas.formationIndex);

        // The ids in rows 10 and 9 are read before the swap so the exchange can be checked.
        short ten = hero.ids[10];
        short nine = hero.ids[9];
        press(FIRE);
        // FIRE on a row opens its player's detail, whose fifth line shows stat 0.
        assertEquals(BattleSolver.getName(ten), canvas.detailTitle);
        assertEquals("" + BattleSolver.getStat(ten, 0), canvas.detailLines[4]);
        // 74 cancels the pick
        press(SOFT_LEFT);
        assertEquals(509, canvas.currentScreen);
        // A detailIndex of -1 means no player is waiting to be swapped.
        assertEquals(-1, canvas.detailIndex);

        // FIRE, UP and FIRE pick row 10 and then row 9, which swaps their ids and leaves the
        // cursor on 9.
        press(FIRE, UP, FIRE);
        assertEquals(nine, hero.ids[10]);
        assertEquals(ten, hero.ids[9]);
        assertEquals(9, canvas.itemIndex);
        press(SOFT_LEFT);
        assertEquals(400, canvas.currentScreen);
    }

    @Test
    public void f_settingsToggleSoundAndOpenHelp() throws Exception {
        press(SOFT_LEFT);
        // From screen 400, the left soft key opens screen 424.
        assertEquals(424, canvas.currentScreen);
        boolean sound = canvas.soundOn;
        // RIGHT flips the sound either way, so the check compares it with the value read first.
        press(RIGHT);
        assertEquals(!sound, canvas.soundOn);
        // Text 3 with the right soft key opens screen 6, and each left soft key then goes back one
        // screen.
        choose(text(3), SOFT_RIGHT);
        assertEquals(6, canvas.currentScreen);
        press(SOFT_LEFT);
        assertEquals(424, canvas.currentScreen);
        press(SOFT_LEFT);
        assertEquals(400, canvas.currentScreen);
    }

    @Test
    public void g_knockedOutInTheGroupsTheNextSeasonKeepsTheClub() throws Exception {
        Squad hero = canvas.solver.hero;
        // This allows at most six group days of 0-4 losses, and the loop stops as soon as screen
        // 400 is left.
        for (int day = 0; day < 6 && canvas.currentScreen == 400; day++) {
            play(0, 4);
        }
        assertEquals(105, canvas.currentScreen);
        // out after the groups; the next competition is drawn for the same club
        assertEquals(0, BattleSolver.round);
        assertTrue(canvas.solver.candidates[0] != null && canvas.solver.hero == hero);
        assertTrue(canvas.solver.pairSlots[0] == hero || canvas.solver.pairSlots[1] == hero);
        assertNotNull(canvas.headers);

        // a difficulty, by the right soft key: the new season is the same club's
        press(SOFT_RIGHT);
        assertArrayEquals(new String[]{canvas.replaceTag(text(120), "[teamName]", teamName)}, canvas.messageLines);
        press(FIRE);
        assertEquals(400, canvas.currentScreen);
        assertEquals(teamName, canvas.solver.hero.name);
        assertTrue(canvas.solver.pairSlots[0] == hero || canvas.solver.pairSlots[1] == hero);
    }

    @Test
    public void h_theFinalWonPaysMoreAndIsACupWon() throws Exception {
        // 2-0 wins step through the rounds up to 14, and the final is then played as a real match
        // and won by one goal.
        while (BattleSolver.round < 14) {
            play(2, 0);
        }
        assertScreen(400);
        int coins = canvas.coins;
        int wins = canvas.wins[0];
        kickOff();
        winByAGoal();
        // Winning the final pays 10 coins at once.
        assertEquals(coins + 10, canvas.coins);
        press(SOFT_RIGHT);
        // Screen 505 follows and the cup is counted in wins[0]; the right soft key then leads to
        // screen 105.
        assertScreen(505);
        assertEquals(wins + 1, canvas.wins[0]);
        press(SOFT_RIGHT);
        assertScreen(105);
    }
}
