import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// The cup: one match against the paired team; a win is a cup won and unlocks the next difficulty.
public class CupTest extends MidletHarness {
    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
    }

    @Test
    public void aCupWonUnlocksTheNextDifficulty() throws Exception {
        choose(text(1));
        // Text 9 starts the cup; on screen 105 FIRE takes the first difficulty.
        choose(text(9));
        assertScreen(105);
        press(FIRE);
        assertScreen(417);
        assertEquals(0, BattleSolver.round);
        assertEquals(text(66), canvas.headers[1]);
        press(SOFT_RIGHT);
        awaitHolder();
        winByAGoal();
        assertEquals(texts(139)[0], canvas.resultText);
        press(SOFT_RIGHT);
        assertScreen(505);
        assertEquals(1, canvas.wins[0]);
        // Winning at difficulty 0 unlocks difficulty 1.
        assertEquals(1, canvas.difficulty);
        assertEquals(texts(181)[0], canvas.optionLists[0][0]);
        press(SOFT_RIGHT);
        assertScreen(8);
    }
}
