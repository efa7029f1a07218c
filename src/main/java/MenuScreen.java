/*
 * Turns a screen number into a list of menu items, headers and buttons, and carries out the
 * numbered commands that those items and buttons send back. buildScreen records the screen being
 * left in previousScreen, resets the cursor and menu, fills the shared GameCanvas fields for the
 * chosen screen, and always ends by pointing activeScreen at defaultScreen. handleCommand splits
 * each command into a low 16-bit code and a high value, so code 4 with value 417 pushes state and
 * opens screen 417. Most other codes change shared state such as coins, pickSlots, difficulty or
 * the solver's squads, and then rebuild the screen, return with a pushState and popState pair, or
 * change screen. The two methods call each other, and three small helpers build label arrays and
 * map a slot position to a category.
 */
import java.util.Random;

// Builds the menu screens and dispatches the commands of their items.
public final class MenuScreen extends GameCanvas {
    /**
     * Screen that was current before the latest buildScreen call. It equals currentScreen when a
     * screen is rebuilt in place: screens 401, 509 and 510 test that to keep their filter or
     * cursor, and screen 112 checks it for 109 to know it was opened from the squad slots.
     */
    public int previousScreen;

    /**
     * Only hands the game to GameCanvas; apart from previousScreen, every field this class reads
     * or writes is inherited.
     */
    public MenuScreen(Game game) {
        super(game);
    }

    // prepare the items and layout of a screen
    public final void buildScreen(int screen, int cursor) {
        // The old mode goes to lastMode before mode becomes 1, and the screen being left is copied
        // into previousScreen before currentScreen is overwritten, so the cases below can compare
        // the two.
        super.lastMode = super.mode;
        super.mode = 1;
        previousScreen = super.currentScreen;
        super.currentScreen = screen;
        // The cursor field is zeroed, but the cursor argument is what each case passes to
        // addButtons; screens 509 and 510 replace it with 10 when they are entered from another
        // screen.
        super.cursor = 0;
        // leaveMenus is cleared on every build; only commands 5, 20 and 100 set it again to leave
        // the menu loop.
        super.leaveMenus = false;
        resetMenu();

        switch (super.currentScreen) {
            case 0: // main menu
                // Tune 0 is started only when a different tune is current, so rebuilding the main
                // menu does not restart music that is already playing.
                if (super.currentTune != 0) {
                    playTune(0, 0);
                }
                super.headers = null;
                clearItems();
                // Item commands pack a target screen into the high 16 bits: 0x80004 is code 4 with
                // value 8, so handleCommand pushes state and opens screen 8; in the same way
                // 0x10004 opens 1, 0x50004 opens 5 and 0x60004 opens 6.
                addItem(0, loadStrings(super.textTable, 1), 0x80004); // screen 8
                addItem(0, loadStrings(super.textTable, 2), 0x10004); // screen 1
                addItem(0x100000, loadStrings(super.textTable, 4), 0x50004); // screen 5
                addItem(0x100000, loadStrings(super.textTable, 3), 0x60004); // screen 6
                // The more-games item is dropped only when platform is exactly "off"; for every
                // other value it is listed, and command 21 then decides by platform whether a link
                // can be followed.
                if (!super.platform.equals("off")) {
                    addItem(0, loadStrings(super.textTable, 5), 21); // more games
                }
                addItem(0, loadStrings(super.textTable, 6), 20); // exit
                // With cheatsEnabled an extra row sends 0x13880004, which is code 4 with value
                // 0x1388, that is 5000, the cheat screen.
                if (super.cheatsEnabled) {
                    addItem(0, new String[]{"CHEATS"}, 0x13880004);
                }
                addButtons(1, cursor, 0, 0, 0);
                setHighlight(0, 13);
                break;
            case 1: // options
                super.headers = new String[]{getText(super.textTable, 54, 0), getText(super.textTable, 56, 0)};
                clearItems();
                // Sound and vibration pickers start at 1 or 0 from the current flags; commands 23
                // and 31 read the new position back through pickerValue and treat any nonzero
                // value as on.
                addItem(0xE0000, loadStrings(super.textTable, 12), 23, super.soundOn ? 1 : 0); // sound
                addItem(0xE0000, loadStrings(super.textTable, 15), 31, super.vibrationOn ? 1 : 0); // vibration
                // 0x0A0004 and 0x090004 decode to screens 10 and 9, the language list and the cup
                // toggles.
                addItem(0, loadStrings(super.textTable, 16), 0x0A0004); // screen 10
                addItem(0, loadStrings(super.textTable, 17), 0x090004); // screen 9
                addButtons(1, cursor, 2, 0, 1);
                setHighlight(3, 13);
                break;
            case 4: // text page
                // The text page builds nothing of its own: it shows whatever savedHeaders and
                // savedValues were staged beforehand, by screen 5 for the about text or by command
                // 3 for a help topic, before changeScreen(4).
                super.headers = super.savedHeaders;
                clearItems();
                addItem(0, super.savedValues);
                addButtons(2, 0, 2, 0, 1);
                setHighlight(3, 0);
                break;
            case 5: { // about
                // About stages its text for the text page and moves to screen 4 instead of listing
                // items; entry 1 of the lines is replaced by the MIDlet-Version application
                // property only when that property is present.
                setHighlight(0, 0);
                showLoading();
                super.savedHeaders = new String[]{getText(super.textTable, 54, 0), getText(super.textTable, 60, 0)};
                super.savedValues = loadStrings(super.textTable, 146);
                String version = super.midlet.getAppProperty("MIDlet-Version");
                if (version != null) {
                    super.savedValues[1] = version;
                }
                changeScreen(4);
                break;
            }
            case 6: { // help - topics list
                // The raw big font image is released and a collection is requested before the help
                // topic strings are loaded.
                super.fontWhiteRaw = null;
                System.gc();

                super.headers = new String[]{getText(super.textTable, 54, 0), getText(super.textTable, 59, 0)};
                clearItems();

                // Every topic row sends command 3, which uses the selected itemIndex both for the
                // title taken from text entry 110 and for the entry read from the help table, so
                // the order of entry 109 must match both.
                String[] topics = loadStrings(super.textTable, 109);
                for (int c = 0; c < topics.length; c++) {
                    addItem(0x100000, new String[]{topics[c]}, 3);
                }

                addButtons(1, cursor, 1, 0, 1);
                // The highlight row is 1 when pendingScreen is 20 and 3 otherwise.
                setHighlight(super.pendingScreen == 20 ? 1 : 3, 13);
                break;
            }
            case 8: // new game - mode
                super.headers = new String[]{getText(super.textTable, 54, 0), getText(super.textTable, 55, 0)};
                clearItems();

                // With a season under way the list offers continue (49), abandon (40) and cup
                // (79); otherwise cup, club (41) and tournament (42). Commands 41, 42 and 79 share
                // one start path in handleCommand.
                if (super.seasonStarted) {
                    addItem(0, loadStrings(super.textTable, 7), 49); // continue
                    addItem(0, loadStrings(super.textTable, 8), 40); // abandon
                    addItem(0, loadStrings(super.textTable, 9), 79); // cup
                }
                else {
                    addItem(0, loadStrings(super.textTable, 9), 79); // cup
                    addItem(0, loadStrings(super.textTable, 10), 41); // club
                    addItem(0, loadStrings(super.textTable, 11), 42); // tournament
                }

                addButtons(1, cursor, 2, 0, 1);
                setHighlight(3, 13);
                break;
            case 9: // cup toggles - three slots
                super.headers = new String[]{getText(super.textTable, 56, 0), getText(super.textTable, 58, 0)};
                clearItems();

                // Each cup toggle row takes one set of flags while its tier has no win and another
                // set chosen by its cupOptions entry. The 0x30 given to addButtons equals command
                // 48, which flips the option at the selected index only after a win in that tier.
                addItem((super.wins[0] == 0 ? 0x28000000 : 0) | (super.cupOptions[0] == 0 ? 0x160000 : 0x17001C), new String[]{getText(super.textTable, 19, 0) + " (" + getText(super.cardTable, 24, 0) + ")"});
                addItem((super.wins[1] == 0 ? 0x28000000 : 0) | (super.cupOptions[1] == 0 ? 0x160000 : 0x17001C), new String[]{getText(super.textTable, 19, 0) + " (" + getText(super.cardTable, 22, 0) + ")"});
                addItem((super.wins[2] == 0 ? 0x28000000 : 0) | (super.cupOptions[2] == 0 ? 0x160000 : 0x17001C), loadStrings(super.textTable, 18));

                addButtons(1, cursor, 2, 0x30, 1);
                setHighlight(3, 13);
                break;
            case 10: // language
                // The language table is loaded again here because command 28 sets langTable to
                // null after use. The first five rows are listed, and the 0x1C given to addButtons
                // equals command 28, which takes itemIndex as the language.
                super.langTable = loadTable("ML_lang");
                super.headers = new String[]{getText(super.textTable, 56, 0), getText(super.textTable, 57, 0)};
                clearItems();

                for (int i = 0; i < 5; i++) {
                    addItem(0, new String[]{getText(super.langTable, i, 0)}, 0);
                }

                addButtons(1, cursor, 2, 0x1C, 1);
                setHighlight(3, 13);
                break;
            case 103: { // team selection
                // Title text is 67 for club (gameType 0), 65 for tournament (gameType 1) and 66
                // for any other type.
                int title = 66;
                if (super.gameType == 0) title = 67;
                if (super.gameType == 1) title = 65;
                super.headers = new String[]{getText(super.textTable, title, 0), getText(super.textTable, 63, 0)};

                // The pickers start from the committed groupIdx and memberIdx; only command 47
                // copies pickGroup and pickMember back, so backing out keeps the earlier choice.
                super.pickGroup = super.groupIdx;
                super.pickMember = super.memberIdx;
                clearItems();
                addItem(0x40000000, loadStrings(super.textTable, 105), 43, super.pickGroup);
                String[] option = new String[super.solver.tilesByLevel[super.pickGroup].length];

                // A stored member index past the end of the chosen group falls back to 0, e.g.
                // index 5 in a group of four teams.
                if (super.pickMember >= option.length) {
                    super.pickMember = 0;
                }

                for (int i = 0; i < option.length; i++) {
                    option[i] = super.solver.tilesByLevel[super.pickGroup][i].name;
                }

                // The second picker lists the team names of the chosen group; command 43 on this
                // screen rebuilds this list when the group picker moves, and 47 given to
                // addButtons confirms.
                addItem(0, option, 43, super.pickMember);

                addButtons(1, cursor, 2, 47, 1);
                setHighlight(3, 13);
                break;
            }
            case 105: // difficulty selection
                super.headers = new String[]{getText(super.textTable, 61, 0), getText(super.textTable, 64, 0)};
                super.spacer = " ";
                clearItems();

                // All three difficulty rows send command 43, which on screen 105 refuses any
                // itemIndex above difficulty; rows 1 and 2 carry the extra flags only while
                // difficulty is below 1 and below 2 respectively.
                addItem(0, loadStrings(super.textTable, 24), 43, 0, -10, 176);

                addItem((super.difficulty < 1 ? 0x28000000 : 0), loadStrings(super.textTable, 25), 43, 0, -10, 177);
                addItem((super.difficulty < 2 ? 0x28000000 : 0), loadStrings(super.textTable, 26), 43, 0, -10, (super.difficulty < 2 ? 178 : 179));

                addButtons(1, 0, 2, 0, 1);
                setHighlight(3, 13);
                break;
            case 106: // tournament - team setup
                // The user's tournament team takes the place of the last team in the chosen group,
                // so memberIdx and the solver's hero point at that team before the setup rows are
                // shown.
                super.memberIdx = super.solver.tilesByLevel[super.groupIdx].length - 1; // last team of the group
                super.solver.hero = super.solver.tilesByLevel[super.groupIdx][super.memberIdx];

                super.headers = new String[]{getText(super.textTable, 65, 0), getText(super.textTable, 68, 0)};
                clearItems();

                // The group picker sends command 27, which stores the picker position in groupIdx;
                // every label is prefixed with the text of entry 27 through prefixEach.
                addItem(0xE0000, prefixEach(getText(super.textTable, 27, 0) + ": ", loadStrings(super.textTable, 105)), 27, super.groupIdx);
                // 0x6B0004, 0x6C0004 and 0x6D0004 decode to screens 107, 108 and 109; the last row
                // sends command 46, which confirms the squad.
                addItem(0x150000, new String[]{getText(super.textTable, 28, 0) + ": " + super.teamName}, 0x6B0004);

                addItem(0, loadStrings(super.textTable, 29), 0x6C0004);
                addItem(0, loadStrings(super.textTable, 30), 0x6D0004);
                addItem(0, loadStrings(super.textTable, 21), 46);

                addButtons(1, cursor, 2, 0, 1);
                setHighlight(3, 13);
                break;
            case 107:
                // Screen 107 sets only headers and buttons and keeps whatever items the previous
                // build left.
                super.headers = new String[]{getText(super.textTable, 68, 0), getText(super.textTable, 62, 0)};

                addButtons(4, cursor, 2, 2, 1);
                setHighlight(3, 13);
                break;
            case 108: // team kit
                super.headers = new String[]{getText(super.textTable, 68, 0), getText(super.textTable, 88, 0)};

                // Both kit colours are looked up through paletteIndex and written into hero.colors
                // before the shirt sprite is built from them, so the preview shows the chosen
                // colours.
                super.solver.hero.colors[0] = super.palette[super.paletteIndex[0]];
                super.solver.hero.colors[1] = super.palette[super.paletteIndex[1]];
                super.shirtImage = buildSprite(loadResource("/shirt.png"), super.shirtOffset, super.solver.hero.colors);

                clearItems();

                // The group name is read by groupIdx from text entry 105, the same list the group
                // picker on screen 106 uses.
                addItem(0, new String[]{loadStrings(super.textTable, 105)[super.groupIdx]}, 0);
                addItem(0, super.teamName, 0);

                addButtons(1, cursor, 0, 2, 1);
                setHighlight(0, 25);
                break;
            case 109: { // tournament squad slots
                // The new Squad holds a reference to pickSlots itself, not a copy, so slot changes
                // made later show up in the hero; size is the full slot count, empty slots holding
                // -1 included.
                Squad tour = new Squad();
                tour.ids = super.pickSlots;
                tour.size = (byte) super.pickSlots.length;
                super.solver.hero = tour;

                super.headers = new String[]{getText(super.textTable, 78, 0), getText(super.textTable, 79, 0)};
                // The info lines show the coin balance and the footer shows a price label, both
                // switched on together.
                super.infoLines = new String[]{getText(super.textTable, 32, 0) + ": ", "" + super.coins};
                super.footerLines = new String[]{getText(super.textTable, 39, 0) + ": ", "  "};
                super.infoVisible = super.footerShowsPrice = true;

                clearItems();
                // Row 0 is the fill-empty-slots command 52, so slot i sits at row i + 1; screen
                // 112 depends on this when it sets selIndex to itemIndex - 1.
                addItem(0xD0000, loadStrings(super.textTable, 115), 52);
                for (int i = 0; i < super.pickSlots.length; i++) {
                    // empty slot
                    if (super.pickSlots[i] < 0) {
                        String prefix = "";
                        // Up to four groups in the formation map to category labels from text entry 47;
                        // a slot past them gets no prefix.
                        int slot = countItemsBefore(i);
                        if (slot < 4) {
                            prefix += getText(super.textTable, 47, slot) + ": ";
                        }
                        // An empty slot reads like "3. " plus the category prefix plus text 114;
                        // every slot row sends 0x700004, which opens the filter screen 112.
                        addItem(0, new String[]{(i + 1) + ". " + prefix + getText(super.textTable, 114, 0)}, 0x700004);
                    }
                    else {
                        // A filled slot shows the category label at index 3 minus the player's
                        // category, the same mapping screen 113 compares with slotFilter.
                        addItem(0x90000, new String[]{(i + 1) + ". " + getText(super.textTable, 47, 3 - BattleSolver.getCategory(super.pickSlots[i])) + ": " + BattleSolver.getName(super.pickSlots[i])}, 0x700004);
                    }
                }

                addButtons(1, cursor, 2, 0, 1);
                setHighlight(3, 24);
                break;
            }
            case 112: { // player filter
                // coming from the squad slots with a filled slot: offer to release it
                if (previousScreen == 109) {
                    // The slot rows on screen 109 start after the fill row, so the chosen slot is
                    // itemIndex - 1.
                    super.selIndex = super.itemIndex - 1;
                }
                // When the chosen slot already holds a player, no filter screen is built: after
                // confirmation the player's price is refunded and the slot is set to -1, and
                // either way the pushState and popState pair that command 2 uses returns to the
                // slot list.
                if (previousScreen == 109 && super.pickSlots[super.selIndex] >= 0) {
                    showMessage(loadStrings(super.textTable, 133), 7, 6);
                    super.inputLocked = false;
                    awaitInput();
                    super.inputLocked = true;

                    if (super.confirmed) {
                        super.coins += priceOf(super.pickSlots[super.selIndex]);
                        super.pickSlots[super.selIndex] = -1;
                    }

                    pushState();
                    popState();
                    break;
                }

                // The filter category is preset from the slot's position in the formation, but
                // only when countItemsBefore gives one of the four labelled categories; otherwise
                // the previous slotFilter stays.
                int slot = countItemsBefore(super.selIndex);
                if (slot < 4) {
                    super.slotFilter = slot;
                }
                super.headers = new String[]{getText(super.textTable, 78, 0), getText(super.textTable, 79, 0)};
                super.infoLines = new String[]{getText(super.textTable, 32, 0) + ": ", "" + super.coins};

                clearItems();
                // Pickers for group (27), category (50), minimum price (66) and maximum price
                // (67); the category labels are text entry 47 with the prefix of entry 46.
                addItem(0, prefixEach(getText(super.textTable, 27, 0) + ": ", loadStrings(super.textTable, 105)), 27, super.groupIdx);
                addItem(0, prefixEach(getText(super.textTable, 46, 0) + ": ", loadStrings(super.textTable, 47)), 50, super.slotFilter);

                // numberedLabels with start 0 and count 101 gives the labels for 0 to 100, so a
                // picker position equals the price it shows.
                addItem(0, numberedLabels(getText(super.textTable, 40, 0) + ": ", 0, 101), 66, super.minCost);
                addItem(0, numberedLabels(getText(super.textTable, 41, 0) + ": ", 0, 101), 67, super.maxCost);

                // The 0x710004 given to addButtons decodes to screen 113, the filtered player
                // list.
                addButtons(1, cursor, 2, 0x710004, 1);
                setHighlight(5, 10);
                break;
            }
            case 113: { // tournament - select player
                super.headers = new String[]{getText(super.textTable, 78, 0), getText(super.textTable, 79, 0)};
                super.infoLines = new String[]{getText(super.textTable, 32, 0) + ": ", "" + super.coins};
                super.listOnly = true;
                clearItems();

                int listed = 0;
                int group = super.groupIdx;

                // players of the other teams of the group that match the filter
                for (int n = 0; n < super.solver.tilesByLevel[group].length; n++) {
                    // The hero's own team is skipped, so only players from other teams of the
                    // group can be picked.
                    if (super.solver.tilesByLevel[group][n] == super.solver.hero) {
                        continue;
                    }

                    for (int k = 0; k < super.solver.tilesByLevel[group][n].size; k++) {
                        short playerId = super.solver.tilesByLevel[group][n].ids[k];

                        // Only players whose 3 minus category equals slotFilter pass, the same
                        // mapping the slot labels use.
                        if ((3 - BattleSolver.getCategory(playerId)) == super.slotFilter) {
                            boolean alreadyPicked = false;

                            // A player already in any slot is left out, which keeps the same id
                            // from filling two slots.
                            for (int j = 0; j < super.pickSlots.length; j++) {
                                if (super.pickSlots[j] == playerId) {
                                    alreadyPicked = true;
                                    break;
                                }
                            }

                            int price = priceOf(playerId);

                            // Both price bounds are inclusive; the player id goes in as the fifth
                            // addItem argument, which command 51 reads back as
                            // choices[itemIndex][3].
                            if (!alreadyPicked && price >= super.minCost && price <= super.maxCost) {
                                listed++;
                                addItem(0, new String[]{listed + ". " + BattleSolver.getName(playerId)}, 0, 0, playerId, 0);
                            }
                        }
                    }
                }

                // A null optionLists after the loop is treated as an empty list: text 121 is
                // shown, input is waited for with input unlocked, and the screen returns.
                if (super.optionLists == null) {
                    showNotice(loadStrings(super.textTable, 121));
                    super.inputLocked = false;
                    awaitInput();
                    super.inputLocked = true;

                    pushState();
                    popState();
                    break;
                }

                // The footer shows how many players passed the filter, and 51 given to addButtons
                // buys the selected one.
                super.footerLines = new String[]{getText(super.textTable, 22, 0) + ":", listed + ""};
                addButtons(1, cursor, 2, 51, 1);
                setHighlight(3, 8);
                break;
            }
            case 120: { // begin game
                setHighlight(0, 0);
                showLoading();

                // Coins are set to 10 only while seasonStarted is false.
                if (!super.seasonStarted) {
                    super.coins = 10;
                }

                super.solver.currentLevel = super.groupIdx;
                // currentStat takes the goals value of the team at homeGroup and homeMember.
                super.currentStat = super.solver.tilesByLevel[super.homeGroup][super.homeMember].goals;

                // chooseSquad gets memberIdx when matchMode is 0 and -1 otherwise; in matchMode 1
                // the competition is started straight after.
                chooseSquad((BattleSolver.matchMode == 0 ? super.memberIdx : (-1)));

                if (BattleSolver.matchMode == 1) {
                    startCompetition();
                }

                // tournament - create user team
                if ((super.gameType == 1) && (BattleSolver.matchMode == 1)) {
                    // For a tournament the last team of the group is set up again as the user's
                    // team: squad chosen, name and three-letter upper-case code from teamName, kit
                    // colours, then its players replaced by the picked slots.
                    super.memberIdx = super.solver.tilesByLevel[super.groupIdx].length - 1;
                    super.solver.hero = super.solver.tilesByLevel[super.groupIdx][super.memberIdx];
                    chooseSquad((BattleSolver.matchMode == 0 ? super.memberIdx : (-1)));
                    super.solver.hero.name = super.teamName;
                    // the score bar names the team by its own name, not the replaced team's code
                    super.solver.hero.code = super.teamName.substring(0, Math.min(3, super.teamName.length())).toUpperCase();
                    super.solver.hero.colors[0] = super.palette[super.paletteIndex[0]];
                    super.solver.hero.colors[1] = super.palette[super.paletteIndex[1]];

                    // clean up hero
                    while (super.solver.hero.size > 0) {
                        // The loop ends only when size reaches 0, so each removePlayer of ids[0]
                        // has to shrink the squad.
                        super.solver.hero.removePlayer(super.solver.hero.ids[0]);
                    }

                    super.solver.registerSquad(super.solver.hero);

                    for (int i = 0; i < super.pickSlots.length; i++) {
                        // take the player from the team that holds it
                        Squad squad = super.solver.findSquadOf(super.pickSlots[i]);
                        if (squad != null) {
                            squad.removePlayer(super.pickSlots[i]);
                        }
                        // Each picked id is added to the hero whether or not another squad held
                        // it; the squad is registered before and after the players move, and the
                        // competition is started again.
                        super.solver.hero.addPlayer(super.pickSlots[i]);
                    }

                    super.solver.registerSquad(super.solver.hero);
                    startCompetition();
                }

                // Both big fonts are cleared and then built from the same image with fontMap and
                // fontMapAlt, with a collection requested afterwards.
                super.fontWhite = null;
                super.fontWhiteAlt = null;
                super.fontWhite = buildSprite(loadResource("/fontBigWhite.png"), super.fontCols, super.fontMap);
                super.fontWhiteAlt = buildSprite(loadResource("/fontBigWhite.png"), super.fontCols, super.fontMapAlt);
                System.gc();
                super.bgColor = 0x1D2B2A;

                // A fresh Random seeded with the current time drives the match, so two runs do not
                // repeat the same sequence.
                super.rng = new Random(System.currentTimeMillis());
                addButtons(0, cursor, 0, 0, 2);
                setHighlight(0, 0);

                // cup
                if (super.gameType == 4) {
                    // A cup starts at a round chosen by tier: tier 0 starts at 0, tier 1 at 6 and
                    // tier 2 at 13. It then goes straight to standings 417, skipping the season
                    // menu and leaving seasonStarted unchanged.
                    BattleSolver.round = new int[]{0, 6, 13}[super.tier];

                    pushState();
                    changeScreen(417);
                    break;
                }

                // The "[teamName]" tag in text 120 is replaced by the hero's name; after the
                // message, seasonStarted becomes true so that screen 8 later offers continue and
                // abandon.
                String nickname = replaceTag(getText(super.textTable, 120, 0), "[teamName]", super.solver.hero.name);
                showMessage(new String[]{nickname}, 0, 4);
                awaitInput();
                pushState();
                super.seasonStarted = true;

                changeScreen(400);
                break;
            }
            case 400: { // season menu
                if (super.currentTune != 0) {
                    playTune(0, 0);
                }

                super.headers = new String[]{getText(super.textTable, 69, 0), getText(super.textTable, 70, 0)};
                super.headerShown = true;
                super.spacer = " ";

                // extra selects a status text by round band: rounds 0 and 1 give 0, 2 to 7 give 1,
                // 8 and 9 give 2, 10 and 11 give 3, 12 and 13 give 4, 14 gives 5, and any later
                // round leaves 0.
                int extra = 0;
                if (BattleSolver.round > 1) {
                    if (BattleSolver.round <= 7) {
                        extra = 1;
                    }
                    else if (BattleSolver.round <= 9) {
                        extra = 2;
                    }
                    else if (BattleSolver.round <= 11) {
                        extra = 3;
                    }
                    else if (BattleSolver.round <= 13) {
                        extra = 4;
                    }
                    else if (BattleSolver.round <= 14) {
                        extra = 5;
                    }
                }

                super.statusLines = new String[]{getText(super.textTable, 163, extra)};
                clearItems();

                // disabled options
                int disabled = ((super.difficulty <= 1) && (BattleSolver.round == 0)) ? 0x28220000 : 0;

                // 0x1A10004, 0x1FD0004, 0x1910004 and 0x1920004 decode to screens 417, 509, 401
                // and 402.
                addItem(0, loadStrings(super.textTable, 35), 0x1A10004, 0, -10, 101); // screen 417
                addItem(disabled, loadStrings(super.textTable, 45), disabled != 0 ? 0 : 0x1FD0004, 0, -10, 102); // screen 509
                addItem(disabled, loadStrings(super.textTable, 33), disabled != 0 ? 0 : 0x1910004, 0, -10, 99); // screen 401
                addItem(disabled, loadStrings(super.textTable, 34), disabled != 0 ? 0 : 0x1920004, 0, -10, 100); // screen 402

                if (super.cheatsEnabled) {
                    addItem(0, new String[]{"CHEATS"}, 0x13880004);
                }

                // The 0x1A80004 given to addButtons decodes to code 4 with value 0x1A8, that is
                // screen 424, the settings list.
                addButtons(1, cursor, 0x1A80004, 0, 2);
                setHighlight(26, 13);
                break;
            }
            case 401: // card shop
                // the last cards are only available when the matching cup option is selected
                cardData[(cardData.length - 1)][0] = (super.cupOptions[0] != 0) ? (byte) 1 : (byte) 0;
                cardData[(cardData.length - 3)][0] = (super.cupOptions[1] != 0) ? (byte) 1 : (byte) 0;

                // The card filter resets only when the shop is entered from another screen;
                // command 77 rebuilds the same screen, so the filter it just changed survives.
                if (previousScreen != super.currentScreen) {
                    super.cardFilter = 0;
                }

                super.headers = new String[]{getText(super.textTable, 70, 0), getText(super.textTable, 71, 0)};
                super.spacer = " ";
                super.kitShown = true;

                // sideCommand 77 cycles the card filter through 0 to 3.
                super.sideCommand = 77;
                super.footerLines = new String[]{getText(super.textTable, 32, 0) + ": ", "" + super.coins};
                clearItems();

                // A card is listed only when its row 4 matches cardFilter and its row 0 flag is 1,
                // which is why the two cards set just above depend on cupOptions.
                for (int c = 0; c < super.owned.length; c++) {
                    if ((cardData[c][4] == super.cardFilter) && (cardData[c][0] == 1)) {
                        if (super.owned[c] == 0) {
                            // Unowned cards show their price from cardData[c][2] and send 0x4E,
                            // which is command 78 (buy); owned cards get command 0, and the card
                            // index is stored for command 78 to read back.
                            addItem(0x80080000, new String[]{getCardName((short) c), "" + cardData[c][2]}, 0x4E, 0, c, 0);
                        }
                        else {
                            addItem(0x22001C, new String[]{getCardName((short) c)}, 0, 0, c, 0);
                        }
                    }
                }

                // When nothing matched the filter, a row from text 132 is shown in place of the
                // list.
                if (super.optionLists == null) {
                    addItem(0, loadStrings(super.textTable, 132), 0, 0, -1, 0);
                }

                addButtons(1, cursor, 2, 0, 2);
                setHighlight(3, 13);
                break;
            case 402: // results
                super.headers = new String[]{getText(super.textTable, 70, 0), getText(super.textTable, 72, 0)};
                // The team labels name both sides of the current pair around the text of entry 42.
                super.teamLabels = new String[]{super.solver.pairSlots[0].name, getText(super.textTable, 42, 0), super.solver.pairSlots[1].name};
                super.rankShown = true;
                clearItems();

                // Results are listed only once round is above 2; before that text 92 is shown
                // alone.
                if (BattleSolver.round > 2) {
                    // resultSquads and resultGoals hold one match per pair of entries, n against n
                    // + 1, so the loop steps by two.
                    for (int n = 0; n < super.solver.resultSquads.length; n += 2) {
                        // The round is stepped back only while roundStage is read, so headers
                        // follow the band of the round just played; it is restored right after.
                        BattleSolver.round--;
                        // group header
                        if (super.solver.roundStage() == 1 && ((n & 3) == 0)) {
                            // Every fourth entry starts a group, so n >> 2 picks the letter: n = 8
                            // gives "C".
                            String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H"};

                            addItem(0, new String[]{getText(super.textTable, 90, 0), " ", letters[n >> 2]}, 0, 0);
                        }
                        BattleSolver.round++;
                        // Rows where either side is the hero get flag 32; the score reads as home
                        // goals, a dash, then away goals.
                        addItem((super.solver.resultSquads[n] == super.solver.hero || super.solver.resultSquads[n + 1] == super.solver.hero) ? 32 : 0, new String[]{super.solver.resultSquads[n].name, "" + super.solver.resultGoals[n] + "-" + super.solver.resultGoals[n + 1], super.solver.resultSquads[n + 1].name}, 0, 0);
                    }
                }
                else {
                    addItem(0, loadStrings(super.textTable, 92), 0, 0);
                }

                // The 0x1A60004 given to addButtons decodes to screen 422, the rankings.
                addButtons(6, cursor, 2, 0x1A60004, 2);
                setHighlight(3, 27);
                break;
            case 417: { // standings
                // option picks the header from text entry 77: stage 0 gives 0, stage 1 gives 1,
                // stage 3 gives 5; in stage 2, rounds 8 and 9 give 2, 10 and 11 give 3, 12 and 13
                // give 4, and any other round stays 0.
                int option = 0;
                switch (super.solver.roundStage()) {
                    case 0:
                        option = 0;
                        break;
                    case 1:
                        option = 1;
                        break;
                    case 2:
                        switch (BattleSolver.round) {
                            case 8:
                            case 9:
                                option = 2;
                                break;
                            case 10:
                            case 11:
                                option = 3;
                                break;
                            case 12:
                            case 13:
                                option = 4;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        option = 5;
                        break;
                }
                super.rankShown = true;

                if (super.gameType == 4) {
                    super.headers =
                            new String[]{
                            getText(super.textTable, 76, 0),
                            getText(super.textTable, 66, 0),};
                }
                else {
                    super.headers =
                            new String[]{
                            getText(super.textTable, 76, 0),
                            loadStrings(super.textTable, 77)[option],
                    };
                }

                super.teamLabels = new String[]{super.solver.pairSlots[0].name, getText(super.textTable, 42, 0), super.solver.pairSlots[1].name};
                super.tableShown = true;
                clearItems();

                // The cup shows no table rows; the other modes show a group table or a two-leg
                // tie.
                if (super.gameType != 4) {
                    if (super.solver.roundStage() == 1) {
                        int j = 0;
                        // The loop scans candidates until it finds the hero, so the hero has to be
                        // among them; dividing by 4 gives the group, e.g. index 9 gives group 2,
                        // letter "C", rows 8 to 11.
                        for (; super.solver.candidates[j] != super.solver.hero; j++) {
                        }
                        String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H"};

                        // group of the player's team
                        j /= 4;
                        super.footerLines = new String[]{getText(super.textTable, 90, 0) + " " + letters[j], getText(super.textTable, 23, 0)};
                        super.lineupShown = true;

                        Squad[] lineup = new Squad[4];
                        for (int k = 0; k < 4; k++) {
                            lineup[k] = super.solver.candidates[(j * 4) + k];
                        }
                        // The four teams of that group are sorted and listed with their points,
                        // the hero's row carrying flag 32.
                        super.solver.sortGroup(lineup, true);

                        for (int k = 0; k < 4; k++) {
                            addItem(0x80000000 | ((lineup[k] == super.solver.hero) ? 32 : 0), new String[]{(k + 1) + ". " + lineup[k].name, lineup[k].points + ""}, 0, 0);
                        }
                    }
                    else if ((super.solver.roundStage() == 2 || BattleSolver.round == 1) && ((BattleSolver.round & 1) == 1)) {
                        addItem(0x80000000 | (super.solver.pairSlots[1] == super.solver.hero ? 32 : 0), new String[]{super.solver.pairSlots[1].name, "" + super.solver.pairSlots[1].firstLegGoals}, 0, 0);
                        addItem(0x80000000 | (super.solver.pairSlots[0] == super.solver.hero ? 32 : 0), new String[]{super.solver.pairSlots[0].name, "" + super.solver.pairSlots[0].firstLegGoals}, 0, 0);
                    }
                }

                if (super.gameType == 4) {
                    // With no choices the buttons use type 0, otherwise 1; the cup's back button
                    // is command 101 where the other modes use 2.
                    addButtons((super.choices == null ? 0 : 1), cursor, 101, 5, 2);
                }
                else {
                    addButtons((super.choices == null ? 0 : 1), cursor, 2, 5, 2);
                }

                setHighlight(3, 4);
                break;
            }
            case 422: // rankings
                super.headers = new String[]{getText(super.textTable, 72, 0), getText(super.textTable, 73, 0)};
                clearItems();

                addItem(0, loadStrings(super.textTable, 93));
                // Up to the first eight ranked players are listed with their goals, skipping any
                // with zero goals, so the numbering can have gaps.
                for (int i = 0; i < 8; i++) // local ranking
                    if (BattleSolver.getGoals(super.solver.rankedIds[i]) != 0) {
                        addItem(0, new String[]{(i + 1) + ". " + BattleSolver.getName(super.solver.rankedIds[i]), "" + BattleSolver.getGoals(super.solver.rankedIds[i])}, 0, 0);
                    }

                addItem(0, new String[]{" "});
                addItem(0, loadStrings(super.textTable, 94));

                // The cup wins are listed by tier, labelled with the same texts 24 to 26 used as
                // difficulty names.
                addItem(0, new String[]{getText(super.textTable, 24, 0), "" + super.wins[0]}, 0, 0);
                addItem(0, new String[]{getText(super.textTable, 25, 0), "" + super.wins[1]}, 0, 0);
                addItem(0, new String[]{getText(super.textTable, 26, 0), "" + super.wins[2]}, 0, 0);

                addButtons(7, cursor, 2, 0, 2);
                setHighlight(3, 0);
                break;
            case 424: // settings
                super.headers = new String[]{getText(super.textTable, 69, 0), getText(super.textTable, 70, 0)};

                clearItems();
                // The settings exit row sends 60, which asks about leaving the season and then
                // returns to the main menu.
                addItem(0xE0000, loadStrings(super.textTable, 12), 23, super.soundOn ? 1 : 0); // sound
                addItem(0, loadStrings(super.textTable, 3), 0x060004); // screen 6
                addItem(0, loadStrings(super.textTable, 6), 60); // exit

                addButtons(1, cursor, 2, 0, 2);
                setHighlight(3, 13);
                break;
            case 500: // pause
                clearItems();
                // 0x1FE0004 decodes to screen 510, the lineup with limited swaps; command 100
                // quits the match after confirmation.
                addItem(0, loadStrings(super.textTable, 45), 0x1FE0004); // screen 510
                addItem(0xE0000, loadStrings(super.textTable, 12), 23, super.soundOn ? 1 : 0); // sound
                addItem(0, loadStrings(super.textTable, 3), 0x060004); // screen 6
                addItem(0, loadStrings(super.textTable, 36), 100); // quit match

                if (super.cheatsEnabled) {
                    addItem(0, new String[]{"CHEATS"}, 0x13880004);
                }

                addButtons(1, cursor, 5, 0, 3);
                setHighlight(3, 13);
                break;
            case 501: { // cards
                // sideCommand 77 lets the card list cycle its filter like the shop.
                super.sideCommand = 77;
                int first = -1;

                clearItems();

                for (int c = 0; c < super.owned.length; c++) {
                    if ((cardData[c][4] == super.cardFilter) && (cardData[c][0] == 1)) {
                        // first records the index of the first card that matches the filter, owned
                        // or not.
                        if (first == -1) first = c;

                        if (super.cardFilter == 0) {
                            toggleCard(super.deckId, (short) 2, true);
                        }

                        if (super.owned[c] > 0) {
                            String cardName = getCardName((short) c);
                            String info = getCardDesc((short) c);

                            // A description that is just the card name plus a full stop is shown
                            // as the bare name; otherwise it reads "name: description".
                            if (info.equals(cardName + ".")) {
                                info = cardName;
                            }
                            else {
                                info = cardName + ": " + info;
                            }

                            // Whether toggleCard accepts the card decides the row: accepted cards
                            // send 0x68, which is command 104 (use card), and the others get the
                            // disabled flags and command 0.
                            if (toggleCard(super.deckId, (short) c, true)) {
                                addItem(0, new String[]{info}, 0x68, 0, c, 0);
                            }
                            else {
                                addItem(0x28220000, new String[]{info}, 0, 0, c, 0);
                            }
                        }
                    }
                }

                // The scroll frames are dropped and scrolling stopped whenever at least one card
                // matched the filter.
                if (first != -1) {
                    super.scrollFrame = null;
                    super.scrollFrameAlt = null;
                    super.scrolling = false;

                    if (super.owned[(short) first] > 0) {
                        toggleCard(super.deckId, (short) first, true);
                    }
                }

                if (super.optionLists == null) {
                    // The "none" row from text 132 is added with the disabled flags when no card
                    // row was listed.
                    addItem(0x28220000, loadStrings(super.textTable, 132), 0, 0, 15, 0);
                }

                addButtons(3, cursor, 5, 0, 3);
                setHighlight(3, 29);
                break;
            }
            case 502: { // match result
                super.headers = new String[]{getText(super.textTable, 80, 0), getText(super.textTable, 81, 0)};
                // winner is 0 for a hero win, 1 for a hero loss and 2 for a draw, and it indexes
                // the three texts of entry 139.
                int winner = 2; // draw

                // index of the player's team
                int hero = super.solver.hero == super.solver.pairSlots[0] ? 0 : 1;

                if (super.solver.pairSlots[hero].goals > super.solver.pairSlots[1 - hero].goals) {
                    winner = 0;
                }
                else if (super.solver.pairSlots[hero].goals < super.solver.pairSlots[1 - hero].goals) {
                    winner = 1;
                }

                super.resultText = loadStrings(super.textTable, 139)[winner];
                super.teamLabels = new String[]{"", super.solver.pairSlots[0].name + " " + super.solver.pairSlots[0].goals, super.solver.pairSlots[1].name + " " + super.solver.pairSlots[1].goals};

                // cupWon is true only for a win while the solver's autoPlay is set.
                boolean cupWon = (super.solver.autoPlay && winner == 0);

                // collect victory reward
                if (super.gameType != 4 && winner == 0) {
                    // Rewards depend on tier: a cupWon win pays 10, 20 or 30 and any other win
                    // pays 5, 10 or 15, e.g. tier 1 without autoPlay adds 10 coins. The cup mode
                    // (gameType 4) pays nothing.
                    int reward = cupWon ? new int[]{10, 20, 30}[super.tier] : new int[]{5, 10, 15}[super.tier];
                    super.coins += reward;

                    // The "[x]" tag in the status text is replaced by the coins just added.
                    super.statusLines = replaceTag(loadStrings(super.textTable, 159), "[x]", "" + reward);
                }

                clearItems();

                if (super.goalCount > 0) {
                    addItem(0, new String[]{getText(super.textTable, 140, 0) + ":"});
                }

                // One row per goal gives the scorer and the running score, with flag 32 when
                // userGoals marks it.
                for (int i = 0; i < super.goalCount; i++) {
                    addItem(super.userGoals[i] ? 32 : 0, new String[]{super.scorerNames[i], super.goalScores[i][0] + " - " + super.goalScores[i][1]}, 0, 0);
                }

                addItem(0, new String[]{" "});
                boolean anyInjured = false;

                // The injured header is added once, before the first injured player of the hero's
                // squad, and only if there is one.
                for (int k = 0; k < super.solver.hero.size; k++) {
                    if (super.solver.isInjured(super.solver.hero.ids[k])) {
                        if (!anyInjured) {
                            anyInjured = true;
                            addItem(0, new String[]{getText(super.textTable, 141, 0) + ":"});
                        }
                        addItem(0, new String[]{BattleSolver.getName(super.solver.hero.ids[k]), " "}, 0, 0);
                    }
                }

                // The 0x1F90004 given to addButtons decodes to screen 505 after a cupWon win;
                // otherwise the button sends 101.
                addButtons(7, 0, 0, cupWon ? 0x1F90004 : 101, 2);
                setHighlight(0, 4);
                // Tune 3 is played after a win and tune 4 after a draw or loss.
                playTune(winner == 0 ? 3 : 4, 1);
                break;
            }
            case 505: { // cup won
                super.copaImg = loadImage("/copa");

                // The win is counted for the tier played; winning at the highest unlocked tier
                // opens the next, e.g. difficulty 0 and tier 0 give difficulty 1, and difficulty
                // never rises above 2.
                super.wins[super.tier]++;
                if (super.tier == super.difficulty) { // won at the highest unlocked difficulty
                    if (super.difficulty < 2) {
                        super.difficulty++;
                    }
                }

                super.headers = new String[]{getText(super.textTable, 80, 0), getText(super.textTable, 84, 0)};
                super.teamLabels = loadStrings(super.textTable, 143);

                clearItems();
                // Tiers 0 and 1 show text 181, and the top tier shows text 182.
                if (super.tier < 2) {
                    addItem(0, loadStrings(super.textTable, 181));
                }
                else {
                    addItem(0, loadStrings(super.textTable, 182));
                }

                addButtons(2, 0, 0, 101, 2);
                setHighlight(0, 4);
                break;
            }
            case 510: // lineup during a match, with limited swaps
                // Screen 510 adds the remaining swaps, 3 minus swapCount, e.g. "2" after one swap,
                // then falls through to share the lineup setup of 509.
                super.infoLines = new String[]{getText(super.textTable, 91, 0) + ": ", "" + (3 - super.swapCount)};

            case 509: // lineup
                super.fontWhiteRaw = null;
                System.gc();

                // The big fonts are built again only if they were cleared, as command 2 does when
                // leaving the pause screen with pendingScreen 21.
                if (super.fontWhite == null) {
                    super.fontWhite = buildSprite(loadResource("/fontBigWhite.png"), super.fontCols, super.fontMap);
                    super.fontWhiteAlt = buildSprite(loadResource("/fontBigWhite.png"), super.fontCols, super.fontMapAlt);
                }

                super.bgColor = 0x1D2B2A;

                // The cursor starts at 10 only on entry from another screen; a rebuild after a
                // swap keeps the passed cursor.
                if (previousScreen != super.currentScreen) {
                    cursor = 10;
                }

                // The second header comes from text 89 on screen 510 and from text 79 on screen
                // 509.
                super.headers = new String[]{getText(super.textTable, 78, 0), loadStrings(super.textTable, super.currentScreen == 510 ? 89 : 79)[0]};
                super.spacer = getText(super.textTable, 103, 0);

                // The player card image is loaded once and its size is read on every build.
                if (super.tarjeta == null) {
                    super.tarjeta = loadImage("/tarjeta_player");
                }

                super.tarjetaWidth = super.tarjeta.getWidth();
                super.tarjetaHeight = super.tarjeta.getHeight();

                // 0x4A and 75 given to addButtons are commands 74 (cancel or back) and 75 (inspect
                // or swap).
                addButtons(5, cursor, 0x4A, 75, 2);
                // Once three swaps are used on screen 510 the highlight is 0, matching command 75,
                // which then ignores selections.
                setHighlight(3, ((super.currentScreen == 510 && super.swapCount >= 3) ? 0 : 13));
                break;
            case 1000: // TBD
                clearItems();
                addItem(0, "UEFACF TBD", 0);
                addButtons(2, 0, 2, 0, 1);
                setHighlight(3, 0);
                break;

            case 5000: // cheats
                // Each cheat row sends a command from 5000 to 5012, handled at the end of
                // handleCommand.
                super.infoLines = new String[]{getText(super.textTable, 32, 0) + ": ", "" + super.coins};
                clearItems();
                addItem(0, new String[]{"+10 Credits"}, 5000);
                addItem(0, new String[]{"-10 Credits"}, 5001);
                addItem(0, new String[]{"End part"}, 5002);
                addItem(0, new String[]{"Goal Team A"}, 5003);
                addItem(0, new String[]{"Goal Team B"}, 5004);
                addItem(0, new String[]{"Penalty"}, 5005);
                addItem(0, new String[]{"Fault"}, 5009);
                addItem(0, new String[]{"Offside"}, 5010);
                addItem(0, new String[]{"Wound"}, 5011);
                addItem(0, new String[]{"Win match"}, 5006);
                addItem(0, new String[]{"Lose match"}, 5007);
                addItem(0, new String[]{"Unlock difficulty"}, 5008);
                addItem(0, new String[]{"Out"}, 5012);

                addButtons(1, cursor, 2, 0, 2);
                setHighlight(3, 13);
                break;
        }

        // Every case ends with break rather than return, so activeScreen is always reset to
        // defaultScreen, including after the cases that switched screen themselves.
        super.activeScreen = super.defaultScreen;
    }


    // execute a menu command; the upper 16 bits may carry a value, e.g. the target screen
    public final void handleCommand(int command) {
        // The high 16 bits carry a value, e.g. 0x1A10004 gives value 0x1A1, that is 417, and code
        // 4.
        int value = command >> 16;

        // Only non-negative commands are masked; a negative one keeps its sign bits and matches no
        // case below.
        if (command >= 0) {
            command &= 0xFFFF;
        }

        switch (command) {
            // Code 1 drops the help table and then falls through to the plain return of code 2.
            case 1:
                super.helpTable = null;
            case 2: // return
                pushState();
                popState();

                // Returning from the pause screen with pendingScreen 21 drops both built fonts and
                // loads the raw font image when it is absent.
                if (super.pendingScreen == 21 && super.currentScreen == 500) {
                    super.fontWhite = null;
                    super.fontWhiteAlt = null;
                    System.gc();

                    if (super.fontWhiteRaw == null) {
                        super.fontWhiteRaw = loadImage("/fontBigWhite");
                        return;
                    }
                }
                break;
            case 3: // help
                // Help text is staged for the text page: the title comes from entry 110 and the
                // lines from the help table, both at itemIndex, and then screen 4 opens.
                showLoading();

                if (super.helpTable == null) {
                    super.helpTable = loadTable("help");
                }

                pushState();
                super.savedHeaders = new String[]{getText(super.textTable, 59, 0), loadStrings(super.textTable, 110)[super.itemIndex]};
                super.savedValues = loadStrings(super.helpTable, super.itemIndex);

                changeScreen(4);
                break;
            case 4: // new screen
                // pushState comes before changeScreen so that a later return lands on the screen
                // that sent the command.
                pushState();
                changeScreen(value);
                break;

            case 5: // transition
                // The tune stops only when the transition leaves standings 417 or the pause screen
                // 500.
                if (super.currentScreen == 417 || super.currentScreen == 500) {
                    stopTune();
                }

                pushState();
                super.leaveMenus = true;
                break;
            case 6: // change
                // Code 6 re-dispatches the command stored in column 1 of the selected choice and
                // remembers it in lastPick.
                handleCommand(super.lastPick = super.choices[super.itemIndex][1]);
                break;
            case 20: // exit game
                // Leaving is confirmed first; on yes pendingScreen becomes 35 and leaveMenus is
                // set, and on no nothing changes.
                showMessage(loadStrings(super.textTable, 97), 7, 6);
                awaitInput();
                if (super.confirmed) {
                    pushState();
                    super.pendingScreen = 35;
                    super.leaveMenus = true;
                }
                break;
            case 21: // more games
                // Only the "wapstatic" and "wap" platforms try the link from the MoreGames_WAP_URI
                // property, then call notifyDestroyed; an exception on that path, like every other
                // platform, shows notice 124.
                if (super.platform.equals("wapstatic") || super.platform.equals("wap")) {
                    try {
                        showMessage(loadStrings(super.textTable, 126), 7, 6);
                        awaitInput();
                        if (super.confirmed) {
                            super.midlet.platformRequest(super.midlet.getAppProperty("MoreGames_WAP_URI"));
                            super.midlet.notifyDestroyed();
                        }
                    }
                    catch (Exception e) {
                        showNotice(loadStrings(super.textTable, 124));
                        awaitInput();
                    }
                }
                else {
                    showNotice(loadStrings(super.textTable, 124));
                    awaitInput();
                }
                break;
            case 30:
                break;
            case 31: // vibration
                // Any nonzero picker position turns the flag on.
                super.vibrationOn = (pickerValue() != 0);
                break;
            case 23: // sound
                super.soundOn = (pickerValue() != 0);

                if (!super.soundOn) {
                    stopTune();
                    break;
                }

                // On the options screens 1 and 424 turning sound on replays tune 0 with mode 0; on
                // any other screen tune 9 is played with mode 1.
                if (super.currentScreen != 1 && super.currentScreen != 424) {
                    playTune(0x09, 1);
                }
                else {
                    playTune(0, 0);
                }
                break;
            case 24: // music
                super.musicOn = (pickerValue() != 0);
                break;
            case 25:
                super.sliderA = pickerValue();
                break;
            case 26:
                super.sliderB = pickerValue();
                break;
            case 27:
                super.groupIdx = pickerValue();
                break;
            case 28: // language
                // The new prefix is "/" plus column 2 of the chosen language row plus "_", and the
                // tables are then loaded under it.
                super.langIndex = super.itemIndex;
                super.langPrefix = "/" + getText(super.langTable, super.langIndex, 2) + "_";

                super.langTable = null;
                super.textTable = null;
                // Text and card tables are reloaded after the prefix changes, and help is read
                // again when next opened, so strings and images follow the new language.
                super.textTable = loadTable("Textos");
                super.cardTable = null;
                super.cardTable = loadTable("Cartas");
                super.helpTable = null;

                pushState();
                popState();
                break;
            case 60: { // leave the season
                // The leave-season headers are set before the question in text 130 is asked.
                super.headers = new String[]{getText(super.textTable, 85, 0), getText(super.textTable, 86, 0)};

                showMessage(loadStrings(super.textTable, 130), 7, 6);
                super.inputLocked = false;
                awaitInput();
                super.inputLocked = true;
                // Only a confirmed leave saves the season, and never in the cup; saveProgress runs
                // either way before the main menu opens.
                if (super.confirmed) {
                    if (super.gameType != 4) {
                        saveSeason();
                    }
                }

                pushState();
                saveProgress();

                changeScreen(0);
                break;
            }
            case 40: // abandon the club game
                // Abandoning asks for confirmation only while a season is under way; after it,
                // seasonStarted is false and screen 8 is rebuilt with the cursor kept.
                if (super.seasonStarted) {
                    showMessage(loadStrings(super.textTable, 122), 7, 6);
                    awaitInput();
                    if (!super.confirmed) {
                        break;
                    }
                }

                super.seasonStarted = false;
                setKeepCursor(true);

                changeScreen(8);
                break;
            case 41: // club
            case 42: // tournament
            case 79: // cup
                // Club, tournament and cup share this start: state is pushed, a loading view is
                // shown, gameType is set, and the solver and selections are reset.
                pushState();
                setHighlight(0, 0);
                showLoading();

                switch (command) {
                    case 41: // club
                        super.gameType = 0;
                        break;
                    case 42: // tournament
                        super.gameType = 1;
                        break;
                    case 79: // cup
                        super.gameType = 4;
                        // The cup starts at tier 2, but screen 105 overwrites tier with the chosen
                        // difficulty before the game begins.
                        super.tier = 2;
                        break;
                }

                // reset teams
                super.solver.reset();

                // Group, member and bonus indexes start at 0; the cup replaces the first two with
                // random values below.
                super.groupIdx = 0;
                super.memberIdx = 0;
                super.bonusIndex = 0;

                // check if there's a saved game
                if (super.gameType == 0) {
                    // savedModes keeps one bit per mode, 1 for club, 2 for tournament and 4 for
                    // cup, the same bits commands 100 and 101 set.
                    super.hasSaved = ((super.savedModes & 1) != 0);
                }
                else if (super.gameType == 1) {
                    super.hasSaved = ((super.savedModes & 2) != 0);
                }
                else if (super.gameType == 4) {
                    super.hasSaved = ((super.savedModes & 4) != 0);
                }

                if (super.vibrationOn) {
                    super.hasSaved = false;
                }

                // empty tournament slots
                for (int i = 0; i < super.pickSlots.length; i++) {
                    // Every slot is set to -1, the empty marker that screens 109 and 113 and
                    // commands 46 and 52 test for.
                    super.pickSlots[i] = -1;
                }

                super.coins = 250; // 250 coins at beginning

                if (super.gameType == 4) {
                    // In the cup every card is owned and unlocked; in the other modes only cards
                    // with price -1 start owned.
                    for (int k = 0; k < cardData.length; k++) {
                        super.owned[k] = super.unlocked[k] = 1; // owned and unlocked
                    }
                }
                else {
                    for (int k = 0; k < cardData.length; k++) {
                        if (cardData[k][2] == -1) {
                            super.owned[k] = 1; // owned
                        }
                        else {
                            super.owned[k] = 0; // unowned
                        }
                    }
                }

                // show first selection
                switch (super.gameType) {
                    case 0: // club
                        // Club goes to team selection 103, tournament shows text 135 and then team
                        // setup 106, and cup picks a random team and goes to difficulty 105.
                        changeScreen(103); // teams
                        break;
                    case 1: // tournament
                        showMessage(loadStrings(super.textTable, 135));
                        awaitInput();
                        changeScreen(106);
                        break;
                    case 4: // cup
                        // The group index is taken modulo the group count minus one, so the last
                        // group is never chosen; the member is taken modulo the size of the chosen
                        // group.
                        super.groupIdx = super.solver.nextRandom() % (super.solver.tilesByLevel.length - 1);
                        super.memberIdx = super.solver.nextRandom() % super.solver.tilesByLevel[super.groupIdx].length;

                        changeScreen(105);
                        break;
                }
                break;

            case 43: // option selected
                switch (super.currentScreen) {
                    case 103:
                        // Moving the group picker, row 0, rebuilds the team names shown in the
                        // second picker and resets that picker and pickMember to 0, so an old
                        // index cannot point past a smaller group.
                        if (super.itemIndex == 0) {
                            super.pickGroup = pickerValue();

                            String[] option = new String[super.solver.tilesByLevel[super.pickGroup].length];
                            for (int i = 0; i < option.length; i++) {
                                option[i] = super.solver.tilesByLevel[super.pickGroup][i].name;
                            }

                            super.optionLists[1] = option;

                            super.choices[1][2] = super.pickMember = 0;
                        }
                        else {
                            super.pickMember = pickerValue();
                        }
                        break;

                    case 105: // difficulty
                        // Rows above the unlocked difficulty only show notice 123, e.g. with
                        // difficulty 1 rows 0 and 1 start a game and row 2 is refused.
                        if (super.itemIndex > super.difficulty) {
                            showNotice(loadStrings(super.textTable, 123));
                            awaitInput();
                            break;
                        }
                        // The chosen row becomes tier, which decides the start round, the rewards
                        // and which win counter is raised.
                        super.tier = super.itemIndex;
                        pushState();
                        changeScreen(120); // begin game
                        break;
                }
                break;

            case 46: { // confirm squad
                // openSlot is true when any slot still holds -1.
                boolean openSlot = false;
                super.cost = 0;
                for (int i = 0; i < super.pickSlots.length; i++) {
                    if (super.pickSlots[i] < 0) {
                        openSlot = true;
                        break;
                    }
                }

                if (openSlot) {
                    // With empty slots the user is asked whether to fill them; declining leaves
                    // the squad and coins as they are.
                    showMessage(loadStrings(super.textTable, 128), 7, 6);
                    awaitInput();
                    if (!super.confirmed) {
                        break;
                    }
                    setHighlight(0, 0);
                    super.pickPending = false;
                    showLoading();
                    // The pool is prepared for the full slot count before fillEmptySlots runs.
                    preparePool(super.pickSlots.length);
                    // If the slots cannot be filled, notice 129 is shown, the current screen is
                    // rebuilt with the cursor kept, and the squad slot screen 109 opens on top of
                    // it.
                    if (!fillEmptySlots()) {
                        showNotice(loadStrings(super.textTable, 129));
                        awaitInput();
                        setKeepCursor(true);
                        changeScreen(super.currentScreen);
                        pushState();
                        changeScreen(109);
                        break;
                    }
                }

                // cost is reset to 0 on entry, so squads with no empty slot are charged nothing
                // here, whatever an earlier fill cost.
                super.coins -= super.cost;
                pushState();
                changeScreen(105);
                break;
            }

            case 47: // confirm
                switch (super.currentScreen) {
                    case 103:
                        // Only this confirm copies the picker choices into groupIdx and memberIdx
                        // before the difficulty screen.
                        super.groupIdx = super.pickGroup;
                        super.memberIdx = super.pickMember;

                        pushState();
                        changeScreen(105);
                        break;
                }
                break;

            case 48: // toggle cup option
                // A cup option stays locked until its tier has a win; the notice shown is the
                // matching entry of text 127.
                if (super.wins[super.itemIndex] == 0) {
                    showNotice(new String[]{loadStrings(super.textTable, 127)[super.itemIndex]});
                    awaitInput();
                    break;
                }

                // The option flips between 0 and 1 and the screen is rebuilt on the same row.
                super.cupOptions[super.itemIndex] = (byte) ((super.cupOptions[super.itemIndex] != 0) ? 0 : 1);
                setKeepCursor(true);
                buildScreen(super.currentScreen, super.itemIndex);
                break;

            case 49: // continue the saved game
                setHighlight(0, 0);
                showLoading();
                // The saved season is loaded before its menu 400 opens.
                loadSeason();

                pushState();
                changeScreen(400);
                break;

            case 50: // slot filter
                super.slotFilter = pickerValue();
                break;

            case 51: { // select player for the slot
                int current = 0;
                // refund of the player currently in the slot
                if (super.pickSlots[super.selIndex] >= 0) {
                    current = priceOf(super.pickSlots[super.selIndex]);
                }

                // The new player's price is checked against coins plus the refund for the player
                // being replaced, e.g. 20 coins, a refund of 15 and a price of 30 are allowed and
                // leave 5.
                super.priceNow = priceOf(super.choices[super.itemIndex][3]);
                if (super.coins + current < super.priceNow) {
                    showMessage(loadStrings(super.textTable, 119));
                    awaitInput();
                    break;
                }

                super.coins += current;
                super.coins -= super.priceNow;

                // The selected choice's id is written into the slot, and the hero built by screen
                // 109 sees it because it shares the array.
                super.pickSlots[super.selIndex] = (short) super.choices[super.itemIndex][3];

                // Two return steps, each the pair command 2 uses, lead back from the player list
                // through the filter screen to the slots.
                pushState();
                popState();
                pushState();
                popState();
                break;
            }

            case 52: { // fill empty slots
                boolean openSlot = false;
                for (int i = 0; i < super.pickSlots.length; i++) {
                    if (super.pickSlots[i] < 0) {
                        openSlot = true;
                        break;
                    }
                }

                // cost is zeroed before fillEmptySlots so only this fill is charged.
                super.cost = 0;

                // Filling runs only when a slot is empty; if it fails notice 129 is shown, and
                // whatever cost was recorded is still taken from coins.
                if (openSlot && !fillEmptySlots()) {
                    showNotice(loadStrings(super.textTable, 129));
                    awaitInput();
                }

                super.coins -= super.cost;

                setKeepCursor(true);
                changeScreen(super.currentScreen);
                break;
            }

            case 65:
                break;

            case 80:
                // The formation index wraps at both ends, so the direction is expected to be a single
                // step of -1 or +1.
                super.formationIndex += super.direction;

                // The index wraps at both ends, e.g. with five formations index 0 and direction -1
                // give 4.
                if (super.formationIndex < 0) {
                    super.formationIndex = (super.formations.length - 1);
                }
                else if (super.formationIndex >= super.formations.length) {
                    super.formationIndex = 0;
                }
                break;

            case 66: // min
                // A minimum one above the maximum wraps to 0 and any larger one is clamped to the
                // maximum, e.g. with maximum 40 a pick of 41 gives 0 and 60 gives 40; the picker's
                // stored position follows.
                super.minCost = pickerValue();
                if (super.minCost == super.maxCost + 1) {
                    super.choices[super.itemIndex][2] = (super.minCost = 0);
                }
                else if (super.minCost > super.maxCost) {
                    super.choices[super.itemIndex][2] = (super.minCost = super.maxCost);
                }
                break;
            case 67: // max
                // A maximum one below the minimum wraps to 100 and any smaller one is clamped to
                // the minimum, e.g. with minimum 30 a pick of 29 gives 100 and 10 gives 30.
                super.maxCost = pickerValue();
                if (super.maxCost == super.minCost - 1) {
                    super.choices[super.itemIndex][2] = (super.maxCost = 100);
                }
                else if (super.maxCost < super.minCost) {
                    super.choices[super.itemIndex][2] = (super.maxCost = super.minCost);
                }
                break;

            case 74: // deselect item
                super.detailOpen = true;

                // previous inspect?
                if (super.detailIndex >= 0 && super.detailIndex != 5000) {
                    // A pending inspect is cancelled: the index is cleared, and in view mode 5 the
                    // detail panel is blanked with six empty lines while the lineup stays.
                    super.detailIndex = -1;

                    if (super.viewMode == 5) {
                        super.detailTitle = " ";
                        super.detailLines = new String[]{" ", " ", " ", " ", " ", " "};
                        super.spacer = getText(super.textTable, 103, 0);

                        super.detailWidth = textWidth(super.spacer);
                        super.detailCol = super.screenWidth / 3;
                        super.detailShown = true;
                    }

                    setHighlight(3, 13);
                    super.activeScreen = super.defaultScreen;
                    break;
                }

                // Without a pending inspect the command falls back to the plain return of code 2.
                handleCommand((super.detailIndex == 5000 && !super.detailOpen) ? 101 : 2);
                break;
            case 75: { // inspect or swap player
                // After three swaps on screen 510 selections are ignored.
                if (super.currentScreen == 510 && super.swapCount >= 3) {
                    break;
                }

                // A frozen player can be neither inspected nor swapped.
                if (super.solver.isFrozen(super.solver.hero.ids[super.itemIndex])) {
                    break;
                }

                // inspect?
                if (super.detailIndex < 0) {
                    // The first press remembers the row; in view mode 5 it fills the detail panel
                    // with the player's name and six stats, and the next press swaps.
                    super.detailIndex = super.itemIndex;
                    if (super.viewMode == 5) {
                        short tileId = super.solver.hero.ids[super.itemIndex];

                        super.detailTitle = BattleSolver.getName(tileId);
                        super.detailLines = new String[6];
                        super.detailLines[0] = "" + BattleSolver.getStat(tileId, 4);
                        super.detailLines[1] = "" + BattleSolver.getStat(tileId, 3);
                        super.detailLines[2] = "" + BattleSolver.getStat(tileId, 2);
                        super.detailLines[3] = "" + BattleSolver.getStat(tileId, 1);
                        super.detailLines[4] = "" + BattleSolver.getStat(tileId, 0);
                        super.detailLines[5] = "" + BattleSolver.getStat(tileId, 5);

                        super.spacer = getText(super.textTable, 104, 0);
                        super.detailWidth = textWidth(super.spacer);
                        super.detailCol = super.screenWidth / 3;

                        super.detailShown = true;
                    }
                    setHighlight(5, 14);
                    super.activeScreen = super.defaultScreen;
                    break;
                }

                // swap
                if (super.viewMode == 5) {
                    // The two lineup positions exchange ids in the hero's squad.
                    short swap = super.solver.hero.ids[super.detailIndex];
                    super.solver.hero.ids[super.detailIndex] = super.solver.hero.ids[super.itemIndex];
                    super.solver.hero.ids[super.itemIndex] = swap;

                    // swaps are limited during a match
                    if (super.currentScreen == 510) {
                        // Only swaps on screen 510 count toward the limit of three; screen 509
                        // allows any number.
                        super.swapCount++;
                    }
                }

                // The lineup is rebuilt on the same row after the swap.
                setKeepCursor(true);
                buildScreen(super.currentScreen, super.itemIndex);
                break;
            }

            case 77: // change card filter
                // The card filter cycles through 0..3 in either direction.
                super.cardFilter += super.direction;

                // The filter wraps, e.g. 3 plus 1 gives 0 and 0 minus 1 gives 3, and the screen is
                // rebuilt with the cursor kept.
                if (super.cardFilter < 0) {
                    super.cardFilter = 3;
                }
                else if (super.cardFilter > 3) {
                    super.cardFilter = 0;
                }

                setKeepCursor(true);
                changeScreen(super.currentScreen);
                break;

            case 78: { // buy
                // The card index comes from column 3 of the selected choice, where screen 401
                // stored it.
                int cardId = super.choices[super.itemIndex][3];

                super.priceNow = cardData[cardId][2];
                // Coins are checked before the question, so a card the user cannot afford never
                // reaches the confirmation.
                if (super.coins < super.priceNow) {
                    showMessage(loadStrings(super.textTable, 119));
                    awaitInput();
                    break;
                }

                // The "[cardName]" and "[cardPrice]" tags of text 134 are replaced before asking.
                showMessage(replaceTag(replaceTag(loadStrings(super.textTable, 134), "[cardName]", getCardName((short) cardId)), "[cardPrice]", "" + super.priceNow), 7, 6);
                awaitInput();

                if (super.confirmed) {
                    // A confirmed buy raises the owned count and takes the price, then the shop is
                    // rebuilt on the same row.
                    super.owned[cardId]++;
                    super.coins -= super.priceNow;
                }

                setKeepCursor(true);
                buildScreen(super.currentScreen, super.itemIndex);
                break;
            }

            case 100: // quit match
                showMessage(loadStrings(super.textTable, 97), 7, 6);
                awaitInput();
                if (super.confirmed) {
                    pushState();

                    // A confirmed quit saves all state with this mode's bit set in savedModes, and
                    // marks the match as played to the end.
                    super.slotCursor = 0;

                    setPhase(0);
                    showLoading();

                    super.hasSaved = true;

                    if (super.gameType == 0) {
                        super.savedModes |= 1;
                    }
                    else if (super.gameType == 1) {
                        super.savedModes |= 2;
                    }
                    else if (super.gameType == 4) {
                        super.savedModes |= 4;
                    }

                    saveAll();

                    if (super.resultKind != 0) {
                        // the player's team loses by one goal
                        if (super.solver.hero == super.solver.pairSlots[0]) {
                            // A forced result first gives the opponent one goal more than the
                            // hero; resultKind 1 then swaps the score, e.g. hero at home with 2
                            // gives 2 to 3, and the swap makes it 3 to 2.
                            super.awayGoals = (byte) (super.homeGoals + 1);
                        }
                        else {
                            super.homeGoals = (byte) (super.awayGoals + 1);
                        }

                        // a forced win swaps the score
                        if (super.resultKind == 1) {
                            byte t = super.homeGoals;
                            super.homeGoals = super.awayGoals;
                            super.awayGoals = t;
                        }

                        // record results
                        super.solver.pairSlots[0].goals = super.homeGoals;
                        super.solver.pairSlots[1].goals = super.awayGoals;
                        super.solver.pairProgress[0] = super.homeGoals;
                        super.solver.pairProgress[1] = super.awayGoals;

                        super.solver.resultForced = true;
                    }

                    // fullTime is 1 and both kick counts are cleared before leaving the menus.
                    super.fullTime = 1;
                    super.homeKicks = 0;
                    super.awayKicks = 0;

                    super.leaveMenus = true;
                }
                // A declined quit, and the cheats screen, leave the quit flag unset.
                if (super.confirmed && super.currentScreen != 5000) {
                    super.quitRequested = true;
                }
                break;

            case 101: { // back from a match
                pushState();
                showLoading();

                // The mode's saved bit is set as with a quit.
                super.hasSaved = true;

                if (super.gameType == 0) {
                    super.savedModes |= 1;
                }
                else if (super.gameType == 1) {
                    super.savedModes |= 2;
                }
                else if (super.gameType == 4) {
                    super.savedModes |= 4;
                }

                super.vibrationOn = false;


                if (super.gameType == 4) {
                    // In the cup, back from standings rebuilds the menu stack main, 8, then 105 so
                    // a new difficulty is chosen; from any other screen it stops at 8.
                    if (super.currentScreen == 417) {
                        changeScreen(0);
                        pushState();
                        changeScreen(8);
                        pushState();
                        changeScreen(105);

                        break;
                    }

                    changeScreen(0);
                    pushState();
                    changeScreen(8);

                    break;
                }

                // compute championship results
                super.solver.playRound();
                // finished is read before advanceStage clears it, so it still tells whether the
                // competition ended.
                boolean matchFinished = super.solver.finished;

                if (super.solver.finished) {
                    super.solver.advanceStage();
                    super.solver.finished = false;
                }

                // finishDay runs every time, and the season is saved outside the cup.
                super.solver.finishDay();

                if (super.gameType != 4) {
                    saveSeason();
                }

                // An ended competition returns to difficulty 105 over main and 8; a quit returns
                // to 8; otherwise the season menu opens.
                if (matchFinished) {
                    changeScreen(0);
                    pushState();
                    changeScreen(105);
                    break;
                }

                if (super.quitRequested) {
                    changeScreen(0);
                    pushState();
                    changeScreen(8);
                    break;
                }

                changeScreen(400);
                break;
            }

            case 104: { // use card
                short id = (short) super.choices[super.itemIndex][3];

                // The card is applied only when toggleCard accepts it; it is toggled back off
                // after playCard and the screen returns.
                if (toggleCard(super.deckId, id, true)) {
                    super.detailShown = true;
                    super.deckChanged = true;
                    playCard();
                    toggleCard(super.deckId, id, false);

                    handleCommand(2); // return
                }
                break;
            }

            case 5000: // +
                // Cheat codes 5000 and 5001 change coins by 10, and 5001 floors the balance at 0.
                super.coins += 10;

                setKeepCursor(true);
                changeScreen(super.currentScreen);
                break;

            case 5001: // -
                super.coins -= 10;
                if (super.coins < 0) {
                    super.coins = 0;
                }

                setKeepCursor(true);
                buildScreen(super.currentScreen, super.itemIndex);
                break;

            case 5002: // end part
                // 2000 added ticks end the current part of the match.
                GameCanvas.addedTicks += 2000;

                pushState();
                popState();
                break;

            case 5003: // goal home
                // Each cheat goal adds one to its side and returns to the match.
                super.homeGoals++;
                pushState();
                popState();
                break;

            case 5004: // goal away
                super.awayGoals++;
                pushState();
                popState();
                break;

            case 5005: // penalty
                // Penalty, foul, offside, injury and out act only while a player holds the ball.
                if (GameCanvas.instance.ball.holder != null) {
                    GameCanvas.selectedTeam = GameCanvas.instance.ball.holder.team;
                    GameCanvas.selectedPlayer = GameCanvas.instance.ball.holder;
                    GameCanvas.selectedPlayer.timer = 20;

                    startPenalty(GameCanvas.selectedTeam, true);
                }

                pushState();
                popState();
                break;

            case 5006: // win
                // 5006 and 5007 set resultKind to 1 or 2 and reuse the quit path of command 100,
                // which then writes the forced score.
                super.resultKind = 1;
                handleCommand(100);
                break;

            case 5007: // defeat
                super.resultKind = 2;
                handleCommand(100);
                break;

            case 5008: // unlock
                // Difficulty 2 unlocks all three tiers on screen 105.
                super.difficulty = 2;
                pushState();
                popState();
                break;

            case 5009: // foul
                if (GameCanvas.instance.ball.holder != null) {
                    GameCanvas.instance.ball.holder.startAction(40, 1);
                    GameCanvas.instance.ball.holder.nearestOpponent.tackle(GameCanvas.instance.ball.holder);
                }

                pushState();
                popState();
                break;

            case 5010: // offside
                if (GameCanvas.instance.ball.holder != null) {
                    awardOffside(GameCanvas.instance.ball.holder);
                }

                pushState();
                popState();
                break;

            case 5011: // injury
                if (GameCanvas.instance.ball.holder != null) {
                    GameCanvas.instance.ball.holder.downed = true;
                }

                pushState();
                popState();
                break;

            case 5012: // out
                if (GameCanvas.instance.ball.holder != null) {
                    GameCanvas.selectedTeam = GameCanvas.instance.ball.holder.team;
                    GameCanvas.selectedPlayer = GameCanvas.instance.ball.holder;
                    GameCanvas.selectedPlayer.timer = 20;

                    // The throw-in is placed at x 0 and y 110 when the holder is on playerSide,
                    // and at y 330 otherwise.
                    if (GameCanvas.instance.ball.holder.side == GameCanvas.playerSide) {
                        GameCanvas.instance.throwInX = 0;
                        GameCanvas.instance.throwInY = 110;
                    }
                    else {
                        GameCanvas.instance.throwInX = 0;
                        GameCanvas.instance.throwInY = 330;
                    }

                    awardThrowIn(GameCanvas.selectedTeam, true);

                    pushState();
                    popState();
                }
                break;
        } // switch
    } // handleCommand


    // prepends the prefix to each label
    public final String[] prefixEach(String prefix, String[] items) {
        // Same order and length as items, e.g. "Group: " with {"A", "B"} gives {"Group: A",
        // "Group: B"}.
        String[] labels = new String[items.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = prefix + items[i];
        }
        return labels;
    }

    // labels prefix + start .. prefix + (start + count - 1)
    public final String[] numberedLabels(String prefix, int start, int count) {
        // prefix "Price: " with start 0 and count 3 gives "Price: 0", "Price: 1" and "Price: 2";
        // count 0 gives an empty array.
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = prefix + (start + i);
        }
        return labels;
    }

    // counts the groups of the current formation, from the last one, that the index still covers
    public final int countItemsBefore(int index) {
        // Returns 0 when the index is already below the half-length of the last group, and never
        // more than the formation's group count.
        int slots = 0;
        // Walks the formation's groups from last to first, subtracting half of each group's length from
        // the index; counts how many it passes before the index turns negative. Example: groups of
        // lengths 4, 6, 2 and index 3 give 3-1=2, 2-3=-1, so the result is 1.
        for (int j = super.formations[super.formationIndex].length - 1; j >= 0 && (index -= (super.formations[super.formationIndex][j].length / 2)) >= 0; j--) {
            slots++;
        }
        // Callers use results below 4 as an index into the category labels of text entry 47 and
        // ignore larger ones.
        return slots;
    }
}
