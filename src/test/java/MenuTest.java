/*
 * Drives the main menu and its submenus by key presses on the running MIDlet, then checks the
 * canvas fields each press leaves behind. One MIDlet is started for the whole class. Before each
 * test, Back is pressed until the main menu shows, so a test may end on any screen that lies at
 * most six Backs deep. Labels are compared with entries from the program's own text table, read
 * through text and texts, so the checks follow whatever table is loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The menu jobs, played by keys on the real MIDlet.
public class MenuTest extends MidletHarness {
    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
    }

    // every test starts on the main menu: Back until it is there
    @Before
    public void home() throws Exception {
        // Each press waits until the game thread asks for a key again, so currentScreen is read
        // after the screen has changed. If six Backs are not enough, the assert below fails rather
        // than looping forever.
        for (int i = 0; i < 6 && canvas.currentScreen != 0; i++) {
            press(SOFT_LEFT);
        }
        assertEquals(0, canvas.currentScreen);
    }

    @Test
    public void mainMenuShowsItsItems() {
        // Each item has its own label array, and its first entry is the label that choose matches
        // on.
        String[] shown = new String[canvas.optionLists.length];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = canvas.optionLists[i][0];
        }
        // the descriptor's platform is wap, so more games is offered
        assertArrayEquals(new String[]{text(1), text(2), text(4), text(3), text(5), text(6)}, shown);
        assertEquals(0x80004, canvas.choices[0][1]);
    }

    @Test
    public void optionsToggleSoundAndVibration() throws Exception {
        choose(text(2));
        assertEquals(1, canvas.currentScreen);
        boolean sound = canvas.soundOn;
        // RIGHT and LEFT each flip the setting on the focused row, so two presses bring back the
        // value read before.
        press(RIGHT);
        assertEquals(!sound, canvas.soundOn);
        press(LEFT);
        assertEquals(sound, canvas.soundOn);
        // DOWN moves to the vibration row. Its value is asserted outright here, unlike sound, so
        // the test relies on vibration starting off.
        press(DOWN, RIGHT);
        assertTrue(canvas.vibrationOn);
        // choices[1][2] is the selected index into that row's labels, and on is the second entry
        // of text list 15.
        assertEquals(texts(15)[1], canvas.optionLists[1][canvas.choices[1][2]]);
        press(LEFT);
        assertFalse(canvas.vibrationOn);
    }

    @Test
    public void cupNeverWonShowsNoticeAndWonCupToggles() throws Exception {
        choose(text(2));
        choose(text(17), SOFT_RIGHT);
        assertEquals(9, canvas.currentScreen);
        // wins[1] is set directly, so the cup option's lock depends only on this value. With 0,
        // firing shows a notice and leaves cupOptions[1] at 0.
        canvas.wins[1] = 0;
        press(DOWN, FIRE);
        assertArrayEquals(new String[]{texts(127)[1]}, canvas.messageLines);
        // FIRE dismisses the notice and leaves the cursor on the cup option, so the next FIRE,
        // after wins[1] is set, toggles it.
        press(FIRE);
        assertNull(canvas.messageLines);
        assertEquals(0, canvas.cupOptions[1]);

        canvas.wins[1] = 1;
        press(FIRE);
        assertNull(canvas.messageLines);
        assertEquals(1, canvas.cupOptions[1]);
        // the cursor stays on the toggled option, now ticked
        assertEquals(1, canvas.itemIndex);
        assertEquals(0x1C, canvas.choices[1][0] & 0x1C);
        // A second FIRE on the same option turns it back off.
        press(FIRE);
        assertEquals(0, canvas.cupOptions[1]);
    }

    @Test
    public void helpListsTopicsAndOpensTheChosenPage() throws Exception {
        choose(text(3));
        assertEquals(6, canvas.currentScreen);
        assertEquals(texts(109).length, canvas.optionLists.length);
        // DOWN and then the right soft key open the second topic. The page's header and text both
        // come from index 1, of the headers list and of the help table.
        press(DOWN, SOFT_RIGHT);
        assertEquals(4, canvas.currentScreen);
        assertEquals(texts(110)[1], canvas.headers[1]);
        assertArrayEquals(canvas.loadStrings(canvas.helpTable, 1), canvas.optionLists[0]);
        // Back returns to the topic list with the cursor back on the topic just opened.
        press(SOFT_LEFT);
        assertEquals(6, canvas.currentScreen);
        assertEquals(1, canvas.itemIndex);
        press(SOFT_LEFT);
        assertEquals(0, canvas.currentScreen);
    }

    @Test
    public void aboutShowsTheDescriptorVersion() throws Exception {
        choose(text(4));
        assertEquals(4, canvas.currentScreen);
        // The harness starts the MIDlet with Game.jad unless told otherwise, so this is the
        // version that descriptor gives.
        assertEquals("1.0.0", canvas.optionLists[0][1]);
        assertEquals(text(60), canvas.headers[1]);
        press(SOFT_LEFT);
        assertEquals(0, canvas.currentScreen);
    }

    @Test
    public void moreGamesOffPlatformShowsTheNotice() throws Exception {
        // canvas is shared by every test in the class, so the finally block puts back wap for the
        // later tests, which expect the wap menu.
        canvas.platform = "off";
        try {
            choose(text(5));
            assertArrayEquals(texts(124), canvas.messageLines);
            press(FIRE);
            assertNull(canvas.messageLines);
        }
        finally {
            canvas.platform = "wap";
        }
    }

    @Test
    public void newGameOffersCupClubAndTournament() throws Exception {
        // choose moves to New game and then presses the right soft key instead of FIRE.
        choose(text(1), SOFT_RIGHT);
        assertEquals(8, canvas.currentScreen);
        assertEquals(3, canvas.optionLists.length);
        assertEquals(text(9), canvas.optionLists[0][0]);
        assertEquals(text(10), canvas.optionLists[1][0]);
        assertEquals(text(11), canvas.optionLists[2][0]);
        assertNotNull(canvas.headers);
    }
}
