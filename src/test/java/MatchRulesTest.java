import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The match's rules: over the goal line, fouls in and outside the box, sending-offs.
public class MatchRulesTest extends MidletHarness {
    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
        startClub();
        kickOff();
    }

    /**
     * Each test starts paused, so positions set by hand hold until the left soft key resumes.
     */
    @Before
    public void paused() throws Exception {
        if (canvas.mode == 0) {
            pause();
        }
    }

    // the ball over the line at y 0, last touched by the given player; then play runs on
    static void overTopLine(int x, int height, Player last) throws Exception {
        // y -3 is just beyond the top line.
        canvas.ball.setPosition(x, -3);
        canvas.ball.height = height;
        canvas.ball.lastHolder = last;
        press(SOFT_LEFT);
        // Play has gone on once the ball is placed back at y 0 or more.
        waitFor("the decision", 5, new Condition() {
            public boolean holds() {
                return canvas.ball.posY >= 0;
            }
        });
        pause();
    }

    @Test
    public void overTheGoalLineAGoalACornerOrAGoalKick() throws Exception {
        int defending = 1 - GameCanvas.bottomTeam;
        int attacking = 1 - defending;
        int goals = canvas.homeGoals + canvas.awayGoals;

        // wide of the post, off a defender: a corner for the attackers, from the near corner
        overTopLine(60, 0, GameCanvas.teams[defending][2]);
        assertTrue(GameCanvas.cornerPending);
        assertSame(GameCanvas.teams[attacking], GameCanvas.attackingTeam);
        assertEquals(0, canvas.ball.posX);
        assertEquals(6, GameCanvas.teams[attacking][0].state);

        // wide, off an attacker: a goal kick for the defenders
        overTopLine(250, 0, GameCanvas.teams[attacking][9]);
        assertTrue(GameCanvas.goalKickPending);
        assertSame(GameCanvas.teams[defending], GameCanvas.attackingTeam);
        assertEquals(-6, GameCanvas.teams[defending][10].state);

        // between the posts but over the bar: no goal
        overTopLine(150, 30 << 8, GameCanvas.teams[attacking][9]);
        assertTrue(GameCanvas.goalKickPending);
        assertEquals(goals, canvas.homeGoals + canvas.awayGoals);
    }

    @Test
    public void aFoulInTheBoxIsAPenaltyAndOutsideAFreeKick() throws Exception {
        int fouling = 1 - canvas.humanTeam;
        Player fouler = GameCanvas.teams[fouling][3];
        Player victim = GameCanvas.teams[canvas.humanTeam][8];

        // in the fouler's box
        victim.setPos(150, fouler.mirrorY(40));
        fouler.tackle(victim);
        assertEquals(10, victim.pendingState);
        assertEquals(victim.index, GameCanvas.penaltyTaker);
        // The penalty spot: x 150, and y 361 mirrored for the victim's side.
        assertEquals(150, canvas.ball.posX);
        assertEquals(victim.mirrorY(361), canvas.ball.posY);
        assertEquals(text(308), canvas.matchMessage);

        // outside it: a free kick from the spot of the foul
        Player other = GameCanvas.teams[fouling][4];
        victim.setPos(100, other.mirrorY(250));
        other.tackle(victim);
        assertEquals(-7, victim.pendingState);
        assertSame(victim, GameCanvas.fouledPlayer);
        assertEquals(100, canvas.ball.posX);
        assertEquals(victim.posY, canvas.ball.posY);
        assertEquals(text(307), canvas.matchMessage);
    }

    @Test
    public void aThirdFoulSendsThePlayerOff() throws Exception {
        int fouling = 1 - canvas.humanTeam;
        final Player fouler = GameCanvas.teams[fouling][5];
        Player victim = GameCanvas.teams[canvas.humanTeam][7];
        // y 220 from the fouler's side lies outside the box, so these fouls give no penalty.
        victim.setPos(150, fouler.mirrorY(220));
        fouler.tackle(victim);
        assertTrue(fouler.foulCount < 3);
        assertTrue(GameCanvas.sentOffPlayer[fouling] != fouler.index);
        // The fouler goes on tackling until his third foul; sentOffPlayer records him at once.
        while (fouler.foulCount < 3) {
            fouler.tackle(victim);
        }
        assertEquals(fouler.index, GameCanvas.sentOffPlayer[fouling]);
        press(SOFT_LEFT);
        waitFor("the sending-off", 5, new Condition() {
            public boolean holds() {
                return fouler.state == -3;
            }
        });
        // Once the sending-off is carried out, the count rises and the slot goes back to -1.
        assertTrue(GameCanvas.sendOffs[fouling] >= 1);
        assertEquals(-1, GameCanvas.sentOffPlayer[fouling]);
    }
}
