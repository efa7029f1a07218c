import static org.junit.Assert.assertArrayEquals;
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
        assertTrue(canvas.solver.pairSlots[human] == canvas.solver.hero);
        final Player[] team = GameCanvas.teams[human];
        final int startY = team[0].posY;
        // the players move
        waitFor("a player to move", 10, new Condition() {
            public boolean holds() {
                return team[0].posY != startY;
            }
        });

        // fire: the user's holder passes or shoots; without the ball the user's player presses
        waitFor("the user's team to have the ball", 60, new Condition() {
            public boolean holds() {
                Player h = canvas.ball.holder;
                if (h != null && h.team != human && GameCanvas.selectedPlayer != null && GameCanvas.selectedPlayer.state == 0) {
                    try {
                        press(FIRE);
                    }
                    catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    int s = GameCanvas.selectedPlayer.state;
                    assertTrue("pressing or tackling: " + s, s == 2 || s == 5 || s == 1 || s == -1 || s == -5);
                }
                return h != null && h.team == human && h.state == 1 && h.index < 10 && h.passCooldown == 0;
            }
        });
        final Player holder = canvas.ball.holder;
        press(FIRE);
        waitFor("the ball to leave the holder", 5, new Condition() {
            public boolean holds() {
                return canvas.ball.holder != holder;
            }
        });

        // a goal for the user's team is counted and listed
        goalFor(human);
        assertEquals(1, human == 0 ? canvas.homeGoals : canvas.awayGoals);
        assertEquals(1, canvas.extraCount);
        assertTrue(canvas.extraFlags[0]);
        assertEquals(text(301), canvas.pendingCommand);

        // a ball over the side line, last touched by the user's team: a throw-in for the others
        waitFor("the kick-off after the goal", 30, new Condition() {
            public boolean holds() {
                return canvas.ball.holder != null && canvas.ball.holder.state == 1;
            }
        });
        pause();
        canvas.ball.setPosition(-3, 200);
        canvas.ball.lastHolder = team[3];
        press(SOFT_LEFT);
        waitFor("the throw-in", 5, new Condition() {
            public boolean holds() {
                return GameCanvas.throwInPending || GameCanvas.attackingTeam[0].state == 7;
            }
        });
        assertTrue(GameCanvas.attackingTeam == GameCanvas.teams[1 - human]);

        int bottom = GameCanvas.bottomTeam;
        endHalf();
        waitFor("half time", 5, new Condition() {
            public boolean holds() {
                return text(302).equals(canvas.pendingCommand);
            }
        });
        assertEquals(1 - bottom, GameCanvas.bottomTeam);
        assertEquals(45, canvas.matchClock);
        waitFor("the second half's kick-off", 30, new Condition() {
            public boolean holds() {
                return canvas.ball.holder != null && canvas.ball.holder.state == 1;
            }
        });

        int coins = canvas.coins;
        endHalf();
        waitFor("the result", 5, new Condition() {
            public boolean holds() {
                return canvas.mode == 1 && canvas.currentScreen == 502;
            }
        });
        // the result, the goal list and the reward
        assertEquals(texts(139)[0], canvas.resultText);
        assertEquals(1, canvas.solver.hero.strength);
        assertEquals(0, canvas.solver.pairSlots[1 - human].strength);
        assertArrayEquals(new String[]{BattleSolver.getName(team[9].soundId), human == 0 ? "1 - 0" : "0 - 1"}, canvas.optionLists[1]);
        assertEquals(coins + 5, canvas.coins);
        assertEquals(1, BattleSolver.getCount(team[9].soundId));

        Squad opponent = canvas.solver.pairSlots[1 - human];
        press(SOFT_RIGHT);
        assertScreen(400);
        assertEquals(1, BattleSolver.round);
        assertEquals(1, canvas.solver.hero.bonus);
        assertTrue(canvas.solver.pairSlots[0] == opponent || canvas.solver.pairSlots[1] == opponent);
        assertNotSame(canvas.solver.pairSlots[human], canvas.solver.hero);
    }
}
