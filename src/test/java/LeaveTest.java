import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// More games on a wap platform: the question, then the platform opens the address.
public class LeaveTest extends MidletHarness {
    /**
     * A Vector, being synchronized, can take messages from the emulator's thread and be read from
     * the test's.
     */
    static final Vector requests = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        // the headless host reports each platformRequest as a message
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requests.addElement(text);
            }
        });
        startMidlet();
    }

    @Test
    public void moreGamesAsksThenOpensTheAddress() throws Exception {
        choose(text(5));
        assertArrayEquals(texts(126), canvas.messageLines);
        // No keeps the program on the main menu
        press(SOFT_RIGHT);
        assertNull(canvas.messageLines);
        assertEquals(0, canvas.currentScreen);
        assertTrue(requests.isEmpty());

        choose(text(5));
        press(SOFT_LEFT);
        // The request may come from another thread: poll every 20 ms for up to 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (requests.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The collected messages are the failure text, showing what was reported instead.
        assertTrue(requests.toString(), requests.toString().contains("http://127.0.0.1:8080/games"));
    }
}
