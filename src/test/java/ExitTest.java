/*
 * Picks the exit entry twice. The first time the right soft key answers no and leaves the program
 * running on the main menu; the second time the left soft key answers yes and ends it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Exit asks first; yes ends the program.
public class ExitTest extends MidletHarness {
    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
    }

    @Test
    public void exitAsksThenEndsTheProgram() throws Exception {
        choose(text(6));
        assertArrayEquals(texts(97), canvas.messageLines);
        press(SOFT_RIGHT);
        assertTrue(canvas.running);
        assertEquals(0, canvas.currentScreen);

        choose(text(6));
        press(SOFT_LEFT);
        gameThreadEnds();
        assertFalse(canvas.running);
        assertEquals(35, canvas.pendingScreen);
    }

    static void gameThreadEnds() throws Exception {
        Thread game = gameThread();
        if (game != null) {
            // join waits at most 5000 ms; if the thread is still alive after that, the test fails.
            game.join(5000);
            assertFalse(game.isAlive());
        }
    }
}
