/*
 * Walks the tournament setup in order on one MIDlet: group, team name, shirt colours, buying
 * players slot by slot, then the difficulty and the start, and finally a whole season lost to
 * reach the next one. The tests run in name order, and each continues from the screen the previous
 * one left, with the same canvas, solver and coins, so a later test needs the earlier ones to have
 * run. Every check reads the canvas and BattleSolver state only after press returns, which happens
 * once the game thread waits for a key again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The tournament's squad builder, one screen after the other.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentTest extends MidletHarness {
    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
    }

    @Test
    public void a_tournamentOpensTheSetupAndTheGroupPickerChangesTheGroup() throws Exception {
        choose(text(1));
        choose(text(11));
        // Choosing the tournament first shows a notice. FIRE dismisses it and opens setup screen
        // 106.
        assertArrayEquals(texts(135), canvas.messageLines);
        press(FIRE);
        assertScreen(106);
        // RIGHT on the first row moves the group to index 1, and the row's label is rebuilt from
        // text 27 and that group's name in list 105.
        press(RIGHT);
        assertEquals(1, canvas.groupIdx);
        assertEquals(text(27) + ": " + texts(105)[1], canvas.optionLists[0][canvas.choices[0][2]]);
    }

    @Test
    public void b_theNameIsTypedInTheTextBox() throws Exception {
        // DOWN, FIRE on the name row make a TextBox the current displayable.
        press(DOWN, FIRE);
        Display display = Display.getDisplay(canvas.midlet);
        TextBox box = (TextBox) display.getCurrent();
        box.setString("Kestrel FC");
        // the phone hands the box's OK command to its listener
        canvas.commandAction(new Command("OK", Command.OK, 1), box);
        idle();
        assertSame(canvas, display.getCurrent());
        assertScreen(106);
        assertEquals("Kestrel FC", canvas.teamName);
        assertEquals(text(28) + ": Kestrel FC", canvas.optionLists[1][0]);
        // the setup, built again, makes the new group's last team the user's
        Squad[] group = canvas.solver.tilesByLevel[1];
        assertSame(group[group.length - 1], canvas.solver.hero);
    }

    @Test
    public void c_theKitsTwoColoursChangeTheShirt() throws Exception {
        // The kit screen (108) holds two indexes into palette, one per row. Each change is copied
        // into the hero's colours and replaces shirtImage with a new Image.
        choose(text(29));
        assertScreen(108);
        Image before = canvas.shirtImage;
        int first = canvas.paletteIndex[0];
        press(RIGHT);
        assertEquals(first + 1, canvas.paletteIndex[0]);
        assertEquals(canvas.palette[first + 1], canvas.solver.hero.colors[0]);
        assertNotSame(before, canvas.shirtImage);
        int second = canvas.paletteIndex[1];
        press(DOWN, LEFT);
        // LEFT from index 0 wraps to the last colour, hence the modulo: with 8 colours and second
        // at 0, the result is (0 + 8 - 1) % 8 = 7.
        assertEquals((second + canvas.palette.length - 1) % canvas.palette.length, canvas.paletteIndex[1]);
        assertEquals(canvas.palette[canvas.paletteIndex[1]], canvas.solver.hero.colors[1]);
        press(SOFT_RIGHT);
        assertScreen(106);
    }

    @Test
    public void d_slotsAreBoughtFilteredReleasedAndFilled() throws Exception {
        // One header row is followed by one row per pick slot. Empty rows show text 114; the first
        // eleven also carry a position name from list 47, while row 12 has none.
        choose(text(30), SOFT_RIGHT);
        assertScreen(109);
        assertEquals(1 + canvas.pickSlots.length, canvas.optionLists.length);
        assertEquals("1. " + texts(47)[0] + ": " + text(114), canvas.optionLists[1][0]);
        assertEquals("2. " + texts(47)[1] + ": " + text(114), canvas.optionLists[2][0]);
        assertEquals("12. " + text(114), canvas.optionLists[12][0]);

        // the second slot: a defender, priced 9 to 11
        press(DOWN, DOWN, FIRE);
        assertScreen(112);
        assertEquals(1, canvas.slotFilter);
        // Two DOWNs reach the minimum-price row. Nine RIGHTs, one step each, take it to 9, and
        // DOWN then moves to the maximum, which is still 100.
        press(DOWN, DOWN);
        for (int i = 0; i < 9; i++) {
            press(RIGHT);
        }
        press(DOWN);
        assertEquals(9, canvas.minCost);
        assertEquals(100, canvas.maxCost);
        // the maximum never goes below the minimum: one step under it wraps to the top
        for (int i = 0; i < 91; i++) {
            // 91 LEFTs take the maximum from 100 down to the minimum, 9. One more LEFT wraps it to
            // 100, and the row's selected value in choices[3][2] follows.
            press(LEFT);
        }
        assertEquals(9, canvas.maxCost);
        press(LEFT);
        assertEquals(100, canvas.maxCost);
        assertEquals(100, canvas.choices[3][2]);
        // 89 more LEFTs, from 100 down to 11, set the top of the 9 to 11 range.
        for (int i = 0; i < 89; i++) {
            press(LEFT);
        }
        assertEquals(11, canvas.maxCost);
        // the minimum one step over the maximum wraps to 0
        press(UP, RIGHT, RIGHT, RIGHT);
        assertEquals(0, canvas.minCost);
        // Nine RIGHTs put the minimum back to 9.
        for (int i = 0; i < 9; i++) {
            press(RIGHT);
        }
        // The right soft key lists the players that pass the filter on screen 113. Each row keeps
        // its player id in choices[i][3].
        press(SOFT_RIGHT);
        assertScreen(113);
        Squad[] group = canvas.solver.tilesByLevel[canvas.groupIdx];
        for (int i = 0; i < canvas.choices.length; i++) {
            short id = (short) canvas.choices[i][3];
            assertEquals(2, BattleSolver.getCategory(id));
            assertTrue(canvas.priceOf(id) >= 9 && canvas.priceOf(id) <= 11);
            // A listed player may belong to the group's last squad only when that squad is not the
            // hero.
            assertTrue(canvas.solver.findSquadOf(id) != group[group.length - 1] || group[group.length - 1] != canvas.solver.hero);
        }

        // too few coins
        canvas.coins = 1;
        // With 1 coin the purchase is refused with notice 119, which FIRE dismisses. At 250 coins,
        // the first listed player is bought into slot 1 and its price is taken off.
        press(FIRE);
        assertArrayEquals(texts(119), canvas.messageLines);
        press(FIRE);
        canvas.coins = 250;
        short bought = (short) canvas.choices[0][3];
        press(FIRE);
        assertScreen(109);
        assertEquals(bought, canvas.pickSlots[1]);
        assertEquals(250 - canvas.priceOf(bought), canvas.coins);

        // a filled slot offers its release, with a refund
        press(FIRE);
        assertArrayEquals(texts(133), canvas.messageLines);
        // The left soft key accepts the release: the slot goes back to -1, empty, and the full
        // price is refunded, giving 250 coins again.
        press(SOFT_LEFT);
        assertScreen(109);
        assertEquals(-1, canvas.pickSlots[1]);
        assertEquals(250, canvas.coins);

        // fill: every slot, charged
        press(UP, UP, SOFT_RIGHT);
        int cost = 0;
        for (int i = 0; i < canvas.pickSlots.length; i++) {
            assertTrue(canvas.pickSlots[i] >= 0);
            cost += canvas.priceOf(canvas.pickSlots[i]);
            if (i < 11) {
                // countItemsBefore(i) picks slot i's entry in list 47, and it must match entry 3
                // minus the bought player's category. A category 2 player, as bought above, maps
                // to entry 1, the label of slot 2.
                assertEquals(texts(47)[((MenuScreen) canvas).countItemsBefore(i)], canvas.getText(canvas.textTable, 47, 3 - BattleSolver.getCategory(canvas.pickSlots[i])));
            }
        }
        assertEquals(250 - cost, canvas.coins);
        press(SOFT_LEFT);
        assertScreen(106);
    }

    @Test
    public void e_confirmThenDifficultyAndBeginMakeTheTeam() throws Exception {
        short[] bought = canvas.pickSlots.clone();
        // old is the squad that the first bought player belonged to before the team is made.
        Squad old = canvas.solver.findSquadOf(bought[0]);
        int coins = canvas.coins;
        choose(text(21));
        assertScreen(105);
        // a full squad is charged nothing more, whatever its fill cost
        assertEquals(coins, canvas.coins);
        // The first FIRE picks the difficulty and the second starts the season.
        press(FIRE);
        press(FIRE);
        assertScreen(400);
        Squad hero = canvas.solver.hero;
        assertEquals("Kestrel FC", hero.name);
        assertEquals("KES", hero.code);
        assertEquals(canvas.palette[canvas.paletteIndex[0]], hero.colors[0]);
        assertEquals(bought.length, hero.size);
        for (int i = 0; i < bought.length; i++) {
            assertEquals(bought[i], hero.ids[i]);
        }
        assertSame(hero, canvas.solver.findSquadOf(bought[0]));
        // The first bought player is now in the hero squad; if it came from another squad, that
        // squad must no longer list it.
        assertTrue(old == hero || indexOf(old, bought[0]) < 0);
        choose(text(35));
        assertTrue(canvas.teamLabels[0].equals("Kestrel FC") || canvas.teamLabels[2].equals("Kestrel FC"));
    }

    @Test
    public void f_theNextSeasonKeepsTheTeamAndItsPlayers() throws Exception {
        // Back from the standings to the season menu. Each play(0, 4) loses a round until the
        // screen changes, here to difficulty screen 105 of the next season.
        press(SOFT_LEFT);
        BattleSolver s = canvas.solver;
        Squad hero = s.hero;
        short[] players = java.util.Arrays.copyOf(hero.ids, hero.size);
        while (canvas.currentScreen == 400) {
            play(0, 4);
        }
        assertScreen(105);
        press(FIRE, FIRE);
        assertScreen(400);
        // The same Squad object stays the hero and keeps all its players, possibly in another
        // order, since only membership is checked.
        assertSame(hero, s.hero);
        assertEquals(players.length, hero.size);
        for (int i = 0; i < players.length; i++) {
            assertTrue(indexOf(hero, players[i]) >= 0);
        }
    }

    /**
     * Linear search over the first size ids, giving -1 when the id is absent. Entries at or past
     * size are never looked at.
     */
    static int indexOf(Squad q, short id) {
        for (int i = 0; i < q.size; i++) {
            if (q.ids[i] == id) {
                return i;
            }
        }
        return -1;
    }
}
