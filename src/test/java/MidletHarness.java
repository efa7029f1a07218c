import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator's headless host, in this test JVM, and presses keys.
public abstract class MidletHarness {
    /**
     * These are the raw key codes handed to keyPressed.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    static GameCanvas canvas;

    static void startMidlet() throws Exception {
        startMidlet("memory");
    }

    // starts the MIDlet with record stores in memory, or in files that outlive it
    static void startMidlet(final String rms) throws Exception {
        startMidlet(rms, "Game.jad");
    }

    // with the given descriptor
    static void startMidlet(final String rms, final String jad) throws Exception {
        // This is remembered so the wait below takes only a new instance, not one left by an
        // earlier start in this JVM.
        final GameCanvas before = GameCanvas.instance;
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[]{"--usesystemclassloader", "--rms", rms, "--propertiesjad", jad, "Game"});
            }
        });
        // A daemon thread, so the emulator never keeps the test JVM alive.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        // It also waits for choices, which exist once the first screen is built. After 30 seconds
        // it carries on with whatever instance is there.
        while ((GameCanvas.instance == before || GameCanvas.instance.choices == null) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        canvas = GameCanvas.instance;
        idle();
    }

    // waits until the game thread waits for a key again
    static void idle() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // The pause gives the game thread time to take a key just queued before its state is read.
        Thread.sleep(30);
        while (System.currentTimeMillis() < end) {
            Thread game = gameThread();
            // A game thread that is gone or has ended counts as idle, so calls after Exit return.
            if (game == null || !game.isAlive()) {
                return;
            }
            StackTraceElement[] stack = game.getStackTrace();
            // Idle means a timed wait inside takeKey with no keys queued. A timed wait anywhere
            // else keeps polling.
            boolean waiting = game.getState() == Thread.State.TIMED_WAITING && queuedKeys() == 0;
            for (int i = 0; waiting && i < stack.length; i++) {
                if (stack[i].getMethodName().equals("takeKey")) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the game thread stays busy");
    }

    // the keys the game thread has not taken yet
    static int queuedKeys() throws Exception {
        // keyCount is private and read by name, so renaming the field breaks the harness.
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("keyCount");
        f.setAccessible(true);
        return f.getInt(canvas);
    }

    static Thread gameThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The game thread is found by its name, "game".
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
        choose(label, FIRE);
    }

    // the same with the given key, fire or the right soft key
    static void choose(String label, int key) throws Exception {
        for (int i = 0; i < canvas.optionLists.length; i++) {
            if (canvas.optionLists[i][0].equals(label)) {
                // Only DOWN moves the cursor. If a press leaves it in place, the search fails
                // instead of spinning.
                while (canvas.itemIndex != i) {
                    int was = canvas.itemIndex;
                    press(DOWN);
                    if (canvas.itemIndex == was) {
                        throw new AssertionError("the cursor stays at " + was + " on screen " + canvas.currentScreen + " layout " + canvas.viewMode);
                    }
                }
                press(key);
                return;
            }
        }
        throw new AssertionError("no item " + label + " on screen " + canvas.currentScreen);
    }

    interface Condition {
        boolean holds();
    }

    // waits, up to the given seconds, until the condition holds
    static void waitFor(String what, int seconds, Condition c) throws Exception {
        // The deadline is in long milliseconds. A condition already true returns at once, and
        // others are polled every 20 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // New game, club, the first team, the easiest difficulty: the season menu
    static void startClub() throws Exception {
        choose(text(1));
        choose(text(10));
        // SOFT_RIGHT takes the first team, and the two fires pick the easiest difficulty and go
        // on.
        press(SOFT_RIGHT, FIRE, FIRE);
    }

    // the user's pair plays: goals for the user's squad and its opponent
    static void play(int heroGoals, int otherGoals) throws Exception {
        BattleSolver s = canvas.solver;
        // The user's squad may sit in either pair slot.
        int hero = s.pairSlots[0] == s.hero ? 0 : 1;
        s.pairSlots[hero].goals = (byte) heroGoals;
        s.pairSlots[1 - hero].goals = (byte) otherGoals;
        // The goals are set before command 101, which plays the pair with them.
        canvas.handleCommand(101);
        idle();
    }

    // from the season menu: the standings, then the match, up to its kick-off
    static void kickOff() throws Exception {
        choose(text(35));
        press(SOFT_RIGHT);
        // players walk straight to their places
        canvas.skipAnimation = true;
        awaitHolder();
    }

    // waits for the menus to show the screen, as the match's end does
    static void awaitScreen(final int screen) throws Exception {
        waitFor("screen " + screen, 5, new Condition() {
            public boolean holds() {
                // Mode 1 is the menus, so the screen number alone is not enough.
                return canvas.mode == 1 && canvas.currentScreen == screen;
            }
        });
    }

    // waits for a player to have the ball, as after each kick-off
    static void awaitHolder() throws Exception {
        waitFor("a player on the ball", 30, new Condition() {
            public boolean holds() {
                return canvas.mode == 0 && canvas.ball.holder != null && canvas.ball.holder.state == 1;
            }
        });
    }

    // the pause menu; the game thread then waits in the menus
    static void pause() throws Exception {
        press(SOFT_LEFT);
        assertScreen(500);
    }

    // from the season menu: Exit, answered yes (the left soft key) or no
    static void leave(int answer) throws Exception {
        press(SOFT_LEFT);
        choose(text(6));
        press(answer);
    }

    // the pause menu's Quit match, answered yes: the result screen
    static void quitMatch() throws Exception {
        pause();
        choose(text(36));
        press(SOFT_LEFT);
        awaitScreen(502);
    }

    // from the main menu: New game, Cup, the highlighted difficulty, then the match
    static void startCup() throws Exception {
        choose(text(1));
        choose(text(9));
        press(FIRE, SOFT_RIGHT);
    }

    static void assertScreen(int screen) {
        if (canvas.mode != 1 || canvas.currentScreen != screen) {
            throw new AssertionError("expected screen " + screen + " but was " + canvas.currentScreen + " in mode " + canvas.mode);
        }
    }

    // one goal for the team, as the ball crossing the line between the posts gives it
    static void goalFor(final int team) throws Exception {
        final int before = canvas.homeGoals + canvas.awayGoals;
        pause();
        Player ball = canvas.ball;
        // x 150 is between the posts. y is -4 past the top line when the team plays from the
        // bottom, else 444 past the bottom line.
        ball.setPosition(150, GameCanvas.bottomTeam == team ? -4 : 444);
        // The ball carries the id of player 9 of the scoring team.
        ball.playerId = GameCanvas.teams[team][9].playerId;
        press(SOFT_LEFT);
        waitFor("the goal", 5, new Condition() {
            public boolean holds() {
                return canvas.homeGoals + canvas.awayGoals > before;
            }
        });
    }

    // ends the half, as the clock running out does
    static void endHalf() throws Exception {
        pause();
        // 2000 extra ticks run the clock out as soon as play resumes.
        GameCanvas.addedTicks += 2000;
        press(SOFT_LEFT);
    }

    // from the kick-off: a goal for the user's team, then both halves ended, up to the result
    static void winByAGoal() throws Exception {
        goalFor(canvas.humanTeam);
        endHalf();
        waitFor("the second half", 30, new Condition() {
            public boolean holds() {
                // A settled holder with the clock at 45 marks the second half's kick-off.
                return canvas.ball.holder != null && canvas.ball.holder.state == 1 && canvas.matchClock == 45;
            }
        });
        endHalf();
        awaitScreen(502);
    }

    static String text(int entry) {
        return canvas.getText(canvas.textTable, entry, 0);
    }

    static String[] texts(int entry) {
        return canvas.loadStrings(canvas.textTable, entry);
    }
}
