import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// A whole season match from the standings: kick-off, play from the keys, a goal and a throw-in,
// half time, full time, the result, and on into the competition.
public class MatchTest extends MidletHarness {
    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
        startClub();
    }

    @Test
    public void aSeasonMatchIsPlayedToTheEndAndCounted() throws Exception {
        kickOff();
        final int human = canvas.humanTeam;
        // Before kick-off the user's squad sits in the pair slot of the human team's side. After
        // the result it must have left that slot.
        assertTrue(canvas.solver.pairSlots[human] == canvas.solver.hero);
        final Player[] team = GameCanvas.teams[human];
        final int startY = team[0].posY;
        // the players move
        waitFor("a player to move", 10, new Condition() {
            public boolean holds() {
                return team[0].posY != startY;
            }
        });

        // fire: without the ball the user's player presses; with it, the holder passes or shoots
        waitFor("the other team to have the ball away from the user's player", 60, new Condition() {
            public boolean holds() {
                Player h = canvas.ball.holder;
                Player me = GameCanvas.selectedPlayer;
                // The press needs the user's player idle (state 0) and more than 40 units from the
                // ball, since 40 * 40 = 1600 on the squared distance.
                return h != null && h.team != human && me != null && me.state == 0 && me.distanceSquared(canvas.ball) > 1600;
            }
        });
        press(FIRE);
        // A press timer above zero shows that fire started pressing rather than passing.
        assertTrue(canvas.pressTimers[human] > 0);
        // the user keeps pressing until the team wins the ball
        waitFor("the user's team to have the ball", 90, new Condition() {
            public boolean holds() {
                Player h = canvas.ball.holder;
                Player me = GameCanvas.selectedPlayer;
                if (me != null && me.state == 0 && (h == null || h.team != human)) {
                    // Fire goes straight to the canvas, not through press, so each poll does not
                    // wait for the game thread to go idle.
                    canvas.keyPressed(FIRE);
                }
                // The holder must be settled, below index 10 and off its pass cooldown, so the
                // next fire is taken as a pass or shot.
                return h != null && h.team == human && h.state == 1 && h.index < 10 && h.passCooldown == 0;
            }
        });
        // This is captured before fire, so the wait below can tell that the ball has left this
        // player.
        final Player holder = canvas.ball.holder;
        press(FIRE);
        waitFor("the ball to leave the holder", 5, new Condition() {
            public boolean holds() {
                return canvas.ball.holder != holder;
            }
        });

        // a goal for the user's team is counted and listed
        int mine = human == 0 ? canvas.homeGoals : canvas.awayGoals;
        int listed = canvas.goalCount;
        goalFor(human);
        assertEquals(mine + 1, human == 0 ? canvas.homeGoals : canvas.awayGoals);
        assertEquals(listed + 1, canvas.goalCount);
        // The goal count taken before the goal is the new entry's index in the goal lists.
        assertTrue(canvas.userGoals[listed]);
        // goalFor credits the ball to player 9 of the team, so that player is the scorer listed.
        assertEquals(BattleSolver.getName(team[9].playerId), canvas.scorerNames[listed]);
        assertEquals(text(301), canvas.matchMessage);

        // a ball over the side line, last touched by the user's team: a throw-in for the others
        awaitHolder();
        pause();
        // An x of -3 lies past the side line. It is set while paused, so play sees it only on
        // resume.
        canvas.ball.setPosition(-3, 200);
        canvas.ball.lastHolder = team[3];
        press(SOFT_LEFT);
        waitFor("the throw-in", 5, new Condition() {
            public boolean holds() {
                return GameCanvas.throwInPending || GameCanvas.attackingTeam[0].state == 7;
            }
        });
        assertTrue(GameCanvas.attackingTeam == GameCanvas.teams[1 - human]);

        // This is read before the half ends, so the change of ends shows as bottomTeam flipping.
        final int bottom = GameCanvas.bottomTeam;
        endHalf();
        // half time: the teams change ends
        waitFor("half time", 5, new Condition() {
            public boolean holds() {
                return GameCanvas.bottomTeam == 1 - bottom;
            }
        });
        // The second half starts with the clock at 45.
        assertEquals(45, canvas.matchClock);
        awaitHolder();

        int coins = canvas.coins;
        endHalf();
        awaitScreen(502);
        // the result, the goal list and the reward
        byte[] goals = {canvas.homeGoals, canvas.awayGoals};
        assertEquals(goals[human], canvas.solver.hero.goals);
        assertEquals(goals[1 - human], canvas.solver.pairSlots[1 - human].goals);
        boolean won = goals[human] > goals[1 - human];
        // The texts(139) entries are 0 for a win, 1 for a loss and 2 for a draw.
        assertEquals(texts(139)[won ? 0 : goals[human] < goals[1 - human] ? 1 : 2], canvas.resultText);
        assertEquals(text(140) + ":", canvas.optionLists[0][0]);
        assertEquals(canvas.scorerNames[listed], canvas.optionLists[1 + listed][0]);
        // Only a win pays, 5 coins. A draw or a loss adds nothing.
        assertEquals(coins + (won ? 5 : 0), canvas.coins);
        assertTrue(BattleSolver.getGoals(team[9].playerId) >= 1);
        // This is taken before leaving the result, since the next round fills the pair slots
        // again.
        Squad opponent = canvas.solver.pairSlots[1 - human];
        press(SOFT_RIGHT);
        assertScreen(400);
        assertEquals(1, BattleSolver.round);
        assertEquals(goals[human], canvas.solver.hero.firstLegGoals);
        assertTrue(canvas.solver.pairSlots[0] == opponent || canvas.solver.pairSlots[1] == opponent);
        assertNotSame(canvas.solver.pairSlots[human], canvas.solver.hero);
    }
}
