import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The card shop, then the cards played in a match.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardsTest extends MidletHarness {
    /**
     * Runs once; the tests share this state and run in name order, so each starts where the one
     * before left the menus.
     */
    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
        startClub();
        // a first matchday opens the shop
        BattleSolver s = canvas.solver;
        // The pair's goals stand in for a played match, as in ClubTest; command 101 then ends the
        // matchday.
        s.pairSlots[0].goals = 1;
        s.pairSlots[1].goals = 1;
        canvas.handleCommand(101);
        idle();
    }

    /**
     * True when any current row carries the card id in column 3.
     */
    static boolean listed(int card) {
        for (int i = 0; i < canvas.choices.length; i++) {
            if (canvas.choices[i][3] == card) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_theShopPagesSellsAndFollowsTheCupOptions() throws Exception {
        choose(text(33));
        assertScreen(401);
        assertEquals(0, canvas.cardFilter);
        assertTrue(listed(4) && !listed(5));
        press(RIGHT);
        assertEquals(1, canvas.cardFilter);
        assertTrue(listed(5) && !listed(4));
        // The filter wraps: from 1, two steps left pass 0 and land on 3, and one step right from 3
        // returns to 0.
        press(LEFT, LEFT);
        assertEquals(3, canvas.cardFilter);
        // the cup option for card 24 is not selected: not on sale
        assertFalse(listed(24));
        press(RIGHT);
        assertEquals(0, canvas.cardFilter);

        // card 4: asked first; no keeps the coins
        canvas.coins = 100;
        int coins = canvas.coins;
        // Walks down to card 4's row; card 4 was just shown listed under filter 0, so the loop
        // ends.
        while (canvas.choices[canvas.itemIndex][3] != 4) {
            press(DOWN);
        }
        String name = canvas.getCardName((short) 4);
        press(FIRE);
        // The question is text 134 with the card's name and its price, column 2 of cardData, put
        // in.
        assertArrayEquals(canvas.replaceTag(canvas.replaceTag(texts(134), "[cardName]", name), "[cardPrice]", "" + GameCanvas.cardData[4][2]), canvas.messageLines);
        press(SOFT_RIGHT);
        assertEquals(coins, canvas.coins);
        assertEquals(0, canvas.owned[4]);

        // too few coins: told so
        canvas.coins = GameCanvas.cardData[4][2] - 1;
        press(FIRE);
        assertArrayEquals(texts(119), canvas.messageLines);
        press(FIRE);
        assertEquals(0, canvas.owned[4]);

        canvas.coins = coins + 100;
        // FIRE asks, the left soft key says yes.
        press(FIRE, SOFT_LEFT);
        assertEquals(1, canvas.owned[4]);
        assertEquals(coins + 100 - GameCanvas.cardData[4][2], canvas.coins);
        // The bought row then has all three bits of 0x1C set.
        assertEquals(0x1C, canvas.choices[canvas.itemIndex][0] & 0x1C);

        // with its cup option selected, card 24 is on sale
        canvas.cupOptions[0] = 1;
        // Back to filter 3, the filter card 24 was checked under.
        press(LEFT);
        assertTrue(listed(24));
        press(SOFT_LEFT);
        assertScreen(400);
    }

    @Test
    public void b_aCardPlayedInAMatchChangesItAndIsUsedUp() throws Exception {
        kickOff();
        press(KEY_STAR);
        assertScreen(501);
        // Set directly; one step right then left checks that the match screen pages too.
        canvas.cardFilter = 2;
        press(RIGHT);
        assertEquals(3, canvas.cardFilter);
        press(LEFT);
        assertEquals(2, canvas.cardFilter);
        // the medic is owned, but nobody is injured: shown, not playable
        for (int i = 0; i < canvas.choices.length; i++) {
            if (canvas.choices[i][3] == 15) {
                // The same check as on the round-0 club menu: both mask bits set and column 1
                // zero.
                assertEquals(0x28000000, canvas.choices[i][0] & 0x28000000);
                assertEquals(0, canvas.choices[i][1]);
            }
        }
        press(LEFT, LEFT);
        assertEquals(0, canvas.cardFilter);
        // Card 4 was bought in a_, which runs first.
        while (canvas.choices[canvas.itemIndex][3] != 4) {
            press(DOWN);
        }
        press(SOFT_RIGHT);
        // the match resumes with its team at its best, and the card is gone
        waitFor("the match", 5, new Condition() {
            public boolean holds() {
                return canvas.mode == 0;
            }
        });
        // Card 4 starts a positive timer for the user's team.
        assertTrue(canvas.superTimers[canvas.humanTeam] > 0);
        assertEquals(0, canvas.owned[4]);
        assertEquals(canvas.getCardName((short) 4), canvas.matchMessage);

        // a handicap leaves the other side's outfield players with no stamina
        canvas.handicap = true;
        canvas.handicapTeam = 1 - canvas.humanTeam;
        Player p = GameCanvas.teams[canvas.handicapTeam][5];
        // Stats are recomputed here, after the flags are set; the field player at index 5 ends on
        // stamina 1.
        p.updateStats();
        assertEquals(1, p.stamina);
        // Cleared so the shared canvas carries no handicap into the next test.
        canvas.handicap = false;
    }

    @Test
    public void c_theCupOptionsCardIsInTheCupsCardsOnlyWhileTicked() throws Exception {
        // Ticked first, then not, each with a fresh cup.
        for (int ticked = 1; ticked >= 0; ticked--) {
            quitMatch();
            // on through the season's end or its quit, then back to the main menu
            press(SOFT_RIGHT, SOFT_LEFT);
            // Set before startCup.
            canvas.cupOptions[0] = (byte) ticked;
            startCup();
            awaitHolder();
            canvas.cardFilter = 2;
            press(KEY_STAR, RIGHT);
            assertEquals(3, canvas.cardFilter);
            assertEquals(ticked == 1, listed(24));
            press(SOFT_LEFT);
        }
    }

    /**
     * 42 is the character code of '*'.
     */
    static final int KEY_STAR = 42;
}
