/*
 * Checks the competition solver directly, by setting goals and calling its methods instead of
 * going through the menus. Each test starts from squads reset by the solver. tie plays two legs,
 * calling resolveTwoLegs at rounds 0 and 1 and passing the winner list from the first leg on as
 * the candidates. The group test feeds six rounds of goals to advanceRound, and the others check
 * sortGroup and the 64-squad draw made by beginRound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the competition rests on: ties over two legs, group points and order, the draw.
public class CompetitionRulesTest extends MidletHarness {
    static BattleSolver s;

    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
        s = canvas.solver;
    }

    @Before
    public void freshTeams() {
        // This runs before every test, so points and goals from one test never reach the next.
        s.reset();
    }

    // plays a two-legged tie between a (at home first) and b; returns who goes through
    static Squad tie(int aHome, int bAway, int bHome, int aAway) {
        Squad a = s.tilesByLevel[0][0];
        Squad b = s.tilesByLevel[0][1];
        // With only two candidates, each round has a single pair and nextCandidates holds a single
        // squad.
        s.candidates = new Squad[]{a, b};
        BattleSolver.round = 0;
        a.goals = (byte) aHome;
        b.goals = (byte) bAway;
        s.resolveTwoLegs();
        s.candidates = s.nextCandidates;
        // After the first leg, the next candidates start with b, the home side of the second leg.
        assertSame(b, s.candidates[0]);
        BattleSolver.round = 1;
        b.goals = (byte) bHome;
        a.goals = (byte) aAway;
        s.resolveTwoLegs();
        return s.nextCandidates[0];
    }

    @Test
    public void twoLeggedTieGoesOnAggregateThenAwayGoals() {
        Squad a = s.tilesByLevel[0][0];
        Squad b = s.tilesByLevel[0][1];
        // Aggregate decides these two: 2-0 and 0-1 give a 2 against 1, and 0-1 and 3-1 give b 4
        // against 1.
        assertSame(a, tie(2, 0, 1, 0));
        assertSame(b, tie(0, 1, 3, 1));
        // 2-2 on aggregate: b scored its goal away
        assertSame(b, tie(2, 1, 1, 0));
        // 1-0 and 2-1 leave it 2-2, and a's one away goal takes it through.
        assertSame(a, tie(1, 0, 2, 1));
        // level on away goals too: the stronger squad goes through
        Squad stronger = a.power() > b.power() ? a : b;
        assertSame(stronger, tie(1, 1, 1, 1));
    }

    @Test
    public void groupsGivePointsAndEveryPairMeetsTwice() {
        Squad[] c = new Squad[32];
        for (int i = 0; i < 32; i++) {
            // i / 12 and i % 12 take 12 squads from level 0, 12 from level 1 and 8 from level 2,
            // each cleared first.
            c[i] = s.tilesByLevel[i / 12][i % 12];
            c[i].resetState();
        }
        s.candidates = c;
        // The first four candidates are treated as one group.
        Squad[] group = {c[0], c[1], c[2], c[3]};
        Set<String> met = new HashSet<String>();
        int meetings = 0;
        for (BattleSolver.round = 2; BattleSolver.round <= 7; ) {
            // Each round, slots 0 to 3 are read as the group's two pairs; the 12 distinct meetings
            // below show the group stays in those slots.
            for (int i = 0; i < 4; i += 2) {
                Squad home = s.candidates[i];
                Squad away = s.candidates[i + 1];
                // each squad of the group scores its index in the group: higher index wins
                home.goals = (byte) indexOf(group, home);
                away.goals = (byte) indexOf(group, away);
                // The key puts the home side first, so a pair that meets twice adds two keys only
                // if the sides swap.
                met.add(home.name + "-" + away.name);
                meetings++;
            }
            s.advanceRound();
        }
        // six rounds: every pair of the group meets home and away
        assertEquals(12, meetings);
        assertEquals(12, met.size());
        // The higher index always wins, so squad k beats k opponents twice each, for 2k wins and
        // 6k points: 0, 6, 12 and 18.
        assertEquals(0, c[0].points);
        assertEquals(6, c[1].points);
        assertEquals(12, c[2].points);
        assertEquals(18, c[3].points);
        assertEquals(6, c[3].wins);
        assertEquals(6, c[0].losses);
        // round 8: the top two of each group go through
        assertEquals(16, s.candidates.length);
        assertTrue(contains(s.candidates, c[3]) && contains(s.candidates, c[2]));
        assertFalse(contains(s.candidates, c[1]) || contains(s.candidates, c[0]));
    }

    @Test
    public void groupOrderIsPointsThenGoalDifferenceThenGoals() {
        Squad a = s.tilesByLevel[0][0];
        Squad b = s.tilesByLevel[0][1];
        Squad c = s.tilesByLevel[0][2];
        Squad d = s.tilesByLevel[0][3];
        // a, b and c are level on 4 points while d leads with 6. Goal difference puts c (+3) ahead
        // of b and a (both +2), and goals scored put b (8) ahead of a (5).
        record(a, 4, 5, 3);
        record(b, 4, 8, 6);
        record(c, 4, 4, 1);
        record(d, 6, 1, 0);
        Squad[] g = {a, b, c, d};
        s.sortGroup(g, true);
        assertSame(d, g[0]);
        assertSame(c, g[1]);
        assertSame(b, g[2]);
        assertSame(a, g[3]);
    }

    @Test
    public void theDrawFillsSixtyFourFromTheLevels() {
        s.currentLevel = 2;
        s.hero = s.tilesByLevel[2][3];
        // The user's squad is put at level 2 before the draw, which then takes 12 + 12 + 12 + 12 +
        // 11 + 5 = 64 distinct squads across the six levels.
        s.beginRound();
        assertEquals(0, BattleSolver.round);
        Set<Squad> drawn = new HashSet<Squad>();
        int[] perLevel = new int[6];
        for (int i = 0; i < 64; i++) {
            drawn.add(s.candidates[i]);
            perLevel[s.candidates[i].level]++;
        }
        assertEquals(64, drawn.size());
        assertTrue(drawn.contains(s.hero));
        assertEquals(12, perLevel[0]);
        assertEquals(12, perLevel[1]);
        assertEquals(12, perLevel[2]);
        assertEquals(12, perLevel[3]);
        assertEquals(11, perLevel[4]);
        assertEquals(5, perLevel[5]);
    }

    static void record(Squad q, int points, int scored, int conceded) {
        // Other counts such as wins and losses are cleared before the three values are set.
        q.resetState();
        q.points = points;
        q.goalsFor = scored;
        q.goalsAgainst = conceded;
    }

    /**
     * Compares by identity and returns -1 when the squad is absent, which contains turns into
     * false.
     */
    static int indexOf(Squad[] a, Squad q) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == q) {
                return i;
            }
        }
        return -1;
    }

    static boolean contains(Squad[] a, Squad q) {
        return indexOf(a, q) >= 0;
    }
}
