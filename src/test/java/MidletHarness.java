import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator's headless host, in this test JVM, and presses keys.
public abstract class MidletHarness {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    static GameCanvas canvas;

    static void startMidlet() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "Game.jad", "Game"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while ((GameCanvas.instance == null || GameCanvas.instance.choices == null) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        canvas = GameCanvas.instance;
        idle();
    }

    // waits until the game thread waits for a key again
    static void idle() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Thread.sleep(30);
        while (System.currentTimeMillis() < end) {
            Thread game = gameThread();
            if (game == null || !game.isAlive()) {
                return;
            }
            StackTraceElement[] stack = game.getStackTrace();
            boolean waiting = game.getState() == Thread.State.TIMED_WAITING;
            for (int i = 0; waiting && i < stack.length; i++) {
                if (stack[i].getMethodName().equals("takeKey")) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the game thread stays busy");
    }

    static Thread gameThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("game")) {
                return t;
            }
        }
        return null;
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            idle();
        }
    }

    // moves the cursor to the item whose first label is the given text, then fires it
    static void choose(String label) throws Exception {
        for (int i = 0; i < canvas.optionLists.length; i++) {
            if (canvas.optionLists[i][0].equals(label)) {
                while (canvas.itemIndex != i) {
                    press(DOWN);
                }
                press(FIRE);
                return;
            }
        }
        throw new AssertionError("no item " + label + " on screen " + canvas.currentScreen);
    }

    static String text(int entry) {
        return canvas.getText(canvas.textTable, entry, 0);
    }

    static String[] texts(int entry) {
        return canvas.loadStrings(canvas.textTable, entry);
    }
}
