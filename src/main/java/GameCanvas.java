import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The game engine under MenuScreen: the menu engine, texts and resources, options and saving, the
// competition's glue and the match. MenuScreen fills buildScreen and handleCommand.
public abstract class GameCanvas extends javax.microedition.lcdui.Canvas implements Runnable, CommandListener {
    /**
     * Set in the constructor; the static match helpers such as onPossession and setDelay reach the
     * canvas through it.
     */
    public static GameCanvas instance;
    public Game midlet;
    public boolean running = true;

    // ---- menu engine ----
    public int mode;
    public int lastMode;
    public int currentScreen;
    public int cursor;
    public int itemIndex;
    public int selIndex;
    // set by a command to leave the menus for the match
    public boolean leaveMenus;
    public String[] headers;
    public String[] savedHeaders;
    public String[] savedValues;
    public String[] infoLines;
    public String[] footerLines;
    public String[] statusLines;
    public String[] teamLabels;
    public String resultText;
    public String spacer;
    public boolean infoVisible;
    public boolean footerShowsPrice;
    public boolean headerShown;
    public boolean rankShown;
    public boolean tableShown;
    public boolean lineupShown;
    public boolean kitShown;
    public boolean listOnly;
    // per item: [0] flags, [1] command, [2] picker value, [3] data id, [4] icon
    public int[][] choices;
    // per item: its labels (a picker's values, or the columns of a row); null with no item
    public String[][] optionLists;
    public int activeScreen;
    public int defaultScreen;
    // the layout passed to addButtons: 0 none, 1 and 3 lists, 2 text page, 4 name entry,
    // 5 lineup, 6 results, 7 info list
    public int viewMode;
    public int direction;
    // per formation: groups of x,y home spots from forwards back to the keeper
    public int[][][] formations = {
        {{110, 200, 190, 200}, {40, 150, 115, 140, 185, 140, 260, 150}, {50, 80, 120, 70, 180, 70, 250, 80}, {150, 12}},
        {{70, 195, 150, 205, 230, 195}, {90, 145, 150, 135, 210, 145}, {50, 80, 120, 70, 180, 70, 250, 80}, {150, 12}},
        {{110, 200, 190, 200}, {30, 150, 90, 140, 150, 130, 210, 140, 270, 150}, {80, 75, 150, 70, 220, 75}, {150, 12}},
        {{110, 195, 190, 195}, {80, 140, 150, 130, 220, 140}, {30, 90, 90, 75, 150, 70, 210, 75, 270, 90}, {150, 12}}
    };
    public int formationIndex;
    // command run by left and right where the item has no picker
    public int sideCommand;
    public Image scrollFrame;
    public Image scrollFrameAlt;
    public boolean scrolling;
    public int detailIndex = -1;
    public boolean detailOpen;
    public boolean detailShown;
    public String detailTitle;
    public String[] detailLines;
    public int detailWidth;
    public int detailCol;
    public int screenWidth;
    public int bgColor = 0x10284A;
    public int currentTune;
    // 35 leaves the program
    public int pendingScreen;
    public boolean inputLocked;
    public boolean confirmed;
    public int lastPick;

    private final Vector history = new Vector();
    private boolean keepCursor;
    private boolean loading;
    private int leftCommand;
    private int rightCommand;
    private int leftLabel;
    private int rightLabel;
    // per item: TEXT lines, a ROW of columns, or a PICKER
    private int[] kinds;
    private static final int TEXT = 0;
    private static final int ROW = 1;
    private static final int PICKER = 2;
    private int scrollRow;
    // the open message box: its lines and soft-key labels
    public String[] messageLines;
    public int messageLeft;
    public int messageRight;
    /**
     * A ring of up to 16 key codes: keyPressed fills it on the UI thread, and takeKey empties it
     * on the game thread. Both hold its lock.
     */
    private final int[] keyQueue = new int[16];
    private int keyHead;
    private int keyCount;

    // ---- texts and resources ----
    public String[][] textTable;
    public String[][] cardTable;
    public String[][] langTable;
    public String[][] helpTable;
    public int langIndex;
    /**
     * Tried before the plain name whenever a table is loaded; the constructor replaces it once the
     * language is known.
     */
    public String langPrefix = "/en_";
    public String platform;
    public Image fontWhite;
    public Image fontWhiteAlt;
    public Image fontWhiteRaw;
    // the font image's palette offset, and its two colourings
    public int fontCols = 41;
    public int[] fontMap = {0xFFFFFF, 0x000000};
    public int[] fontMapAlt = {0xFFD040, 0x000000};
    public Image copaImg;
    public Image tarjeta;
    public int tarjetaWidth;
    public int tarjetaHeight;
    public Image shirtImage;
    /**
     * As with fontCols, 41 is where a PNG's palette colours begin when PLTE directly follows IHDR:
     * 8 signature bytes, 25 of IHDR, and 8 of PLTE's length and type.
     */
    public int shirtOffset = 41;
    /**
     * The kit pickers step through these ten and wrap, so left on the first gives the last.
     */
    public int[] palette = {0xFFFFFF, 0xD01010, 0x1030C0, 0x10A030, 0xF0D020, 0x000000, 0xF07010, 0x8020A0, 0x60C0F0, 0x802020};
    /**
     * The chosen palette entries of the kit's two colours; on the kit screen, even items change
     * the first and odd items the second.
     */
    public int[] paletteIndex = {0, 1};

    // ---- options and saving ----
    public boolean soundOn = true;
    public boolean vibrationOn;
    public boolean musicOn = true;
    public int sliderA;
    public int sliderB;
    public boolean cheatsEnabled;
    // the highest unlocked difficulty, and the one chosen for this game
    public int difficulty;
    public int tier;
    /**
     * Three bytes each, written and read whole by the progress record; their length is part of
     * that record's layout.
     */
    public byte[] wins = new byte[3];
    public byte[] cupOptions = new byte[3];
    public int savedModes;
    public boolean hasSaved;
    public boolean seasonStarted;

    // ---- competition ----
    public BattleSolver solver;
    // 0 club, 1 tournament, 4 cup
    public int gameType;
    public int groupIdx;
    public int memberIdx;
    public int pickGroup;
    public int pickMember;
    public int homeGroup;
    public int homeMember;
    public int currentStat;
    public int coins;
    public String teamName = "";
    public int bonusIndex;
    public boolean quitRequested;
    public int resultKind;
    public int fullTime;
    public int homeKicks;
    public int awayKicks;
    public int swapCount;
    public int slotCursor;
    // one slot per member of the tournament squad
    public short[] pickSlots = new short[16];
    /**
     * Player ids, best first, ending at the first -1; preparePool makes it again before each fill.
     */
    private short[] pool;
    public int slotFilter;
    public int minCost;
    public int maxCost = 100;
    public int cost;
    public int priceNow;
    public boolean pickPending;
    // Per card: [0] on sale, [2] price (-1 free, owned from the start), [4] the shop's filter
    // group: 0 the team, 1 the rival, 2 one player, 3 play. Cards 22 and 24 follow the cup
    // options.
    public static byte[][] cardData = {
        {1, 0, 15, 0, 0}, {1, 0, 20, 0, 0}, {1, 0, 10, 0, 0}, {1, 0, 10, 0, 1}, {1, 0, 30, 0, 0},
        {1, 0, 15, 0, 1}, {1, 0, 25, 0, 1}, {1, 0, 20, 0, 3}, {1, 0, 15, 0, 1}, {1, 0, 5, 0, 3},
        {1, 0, 10, 0, 3}, {1, 0, 5, 0, 2}, {1, 0, 10, 0, 2}, {1, 0, 10, 0, 2}, {1, 0, -1, 0, 2},
        {1, 0, -1, 0, 2}, {1, 0, 5, 0, 3}, {1, 0, 15, 0, 3}, {1, 0, 15, 0, 3}, {1, 0, 15, 0, 3},
        {1, 0, 10, 0, 0}, {1, 0, 5, 0, 3}, {0, 0, 25, 0, 0}, {1, 0, 10, 0, 3}, {0, 0, 25, 0, 3}
    };
    // the card the deck holds, to be played; -1 for none
    private int deckCard = -1;
    /**
     * One count per card, indexed like cardData; playCard takes one away for each card played.
     */
    public byte[] owned = new byte[cardData.length];
    public byte[] unlocked = new byte[cardData.length];
    public int cardFilter;
    public int deckId;
    public boolean deckChanged;

    // ---- the match ----
    public static Player[][] teams = new Player[2][11];
    public static Random rng = new Random();
    public static Player[] attackingTeam;
    public static Player[] lastAttackingTeam;
    public static int bottomTeam;
    /**
     * Per team: [0] the penalty taker, [1] the kick-off holder, [2] the goal-kick taker (10 the
     * keeper), [3] the corner and throw-in taker. kickOffMatch sets them.
     */
    public static int[][] setPieceTakers = new int[2][4];
    public static int[] tactics = new int[2];
    public static int[] attackBias = new int[2];
    public static int[] defenceBias = new int[2];
    public static int[] formationX = new int[2];
    public static int[] formationY = new int[2];
    public static int[] formationSpread = new int[2];
    public static boolean[] frozenTeams = new boolean[2];
    public static boolean[] autoShot = new boolean[2];
    public static int[] sendOffs = new int[2];
    public static int[] sentOffPlayer = new int[2];
    public static int aimX;
    public static int ballSpotX;
    public static int ballSpotY;
    public static int matchPhase;
    public static int penaltyTaker;
    /**
     * -1 until the first goal.
     */
    public static int scoringTeam = -1;
    public static int wallMask;
    public static int wallTimer;
    public static boolean wallActive;
    public static boolean freeKick;
    public static boolean cornerPending;
    public static boolean goalKickPending;
    public static boolean throwInPending;
    public static boolean kickoffPass;
    public static boolean wingPass;
    public static boolean penaltyShootout;
    public static Player fouledPlayer;
    public static Player lastFouler;
    public static Player lastVictim;
    public static int selectedTeam;
    public static Player selectedPlayer;
    public static int playerSide;
    /**
     * Frames counted on top of the half's own; they bring the end of the half nearer, and go back
     * to 0 when the half ends.
     */
    public static int addedTicks;
    public Player ball;
    public int humanTeam;
    public int matchClock;
    public int favouredTeam = -1;
    public boolean handicap;
    public int handicapTeam = -1;
    /**
     * Per team, frames left of a card's effect: 25 frames are one second.
     */
    public int[] superTimers = new int[2];
    public int[] pressTimers = new int[2];
    public int[][] boosts = new int[2][4];
    public boolean boostArmed;
    public boolean boostSingle;
    public boolean boostKept;
    public boolean boostUsed;
    public boolean muddyPitch;
    public boolean skipAnimation;
    public String matchMessage;
    public byte homeGoals;
    public byte awayGoals;
    public int throwInX;
    public int throwInY;
    public int bonusLevel;
    public int displayTimer;
    public int displayStep;
    public int goalCount;
    /**
     * Room for 32 goals a match; recordGoal stops listing after that.
     */
    public String[] scorerNames = new String[32];
    public int[][] goalScores = new int[32][2];
    public boolean[] userGoals = new boolean[32];

    private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font BOLD = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Compared as raw key codes; actionOf gives them no game action.
     */
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    // the Textos entries of the soft-key labels start here, and the loading text
    private static final int LABELS = 200;
    /**
     * Entry 190 of Textos is shown alone while loading.
     */
    private static final int LOADING_TEXT = 190;

    public GameCanvas(Game game) {
        midlet = game;
        instance = this;
        setFullScreenMode(true);
        screenWidth = getWidth();

        // A missing Platform property reads as off.
        platform = midlet.getAppProperty("Platform");
        if (platform == null) {
            platform = "off";
        }
        // the cheats screen is offered only where the descriptor turns it on
        cheatsEnabled = "on".equals(midlet.getAppProperty("Cheats"));

        solver = new BattleSolver(this, null);
        Player.loadTrigTables(this);
        // the ball is there before any match, holderless
        ball = new Player(this, -1);
        // The ball points at itself as its ball, as every player points at it.
        ball.ball = ball;
        ball.animator = new Animator();
        // Before the tables: the language chosen last time picks the prefix below.
        loadProgress();

        // Tried under the default prefix first; without such a file the plain name is read.
        langTable = loadTable("ML_lang");
        // Column 2 of the language's entry is its file prefix, used by every table read after
        // this.
        langPrefix = "/" + getText(langTable, langIndex, 2) + "_";
        // Only the prefix is kept; the table itself is let go.
        langTable = null;
        textTable = loadTable("Textos");
        cardTable = loadTable("Cartas");
    }

    // prepare the items and layout of a screen
    public abstract void buildScreen(int screen, int cursor);

    // execute a menu command
    public abstract void handleCommand(int command);

    // ---------------------------------------------------------------- the game thread

    // Commands run here, never in keyPressed, because awaitInput blocks until the user answers.
    public final void run() {
        // The first screen is built on this thread before any key is taken.
        changeScreen(0);
        while (running) {
            // Leaving goes through destroyApp first, so progress is saved before notifyDestroyed.
            if (pendingScreen == 35) {
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                break;
            }
            if (mode == 0 && inMatch) {
                // one frame; keys that come meanwhile are taken at once
                long end = System.currentTimeMillis() + FRAME_MILLIS;
                long now;
                // Waits only for what is left of the frame, so a frame lasts FRAME_MILLIS however
                // many keys come. A key that opens the menus ends the wait.
                while (mode == 0 && (now = System.currentTimeMillis()) < end) {
                    int key = takeKey(end - now);
                    if (key != 0) {
                        matchKey(key);
                    }
                }
                // A key that paused the match skips this frame's update.
                if (mode == 0) {
                    matchFrame();
                }
            }
            else {
                // In the menus a key is awaited at most 100 ms, so leaveMenus and pendingScreen
                // are looked at ten times a second.
                int key = takeKey(100);
                if (key != 0) {
                    menuKey(key);
                    // Keys pressed while locked were dropped by keyPressed; the lock lifts once a
                    // key has been handled.
                    inputLocked = false;
                }
                // a command that leaves the menus for the match
                if (leaveMenus && pendingScreen != 35) {
                    // Cleared before entering, so it acts once.
                    leaveMenus = false;
                    enterMatch();
                }
            }
            repaint();
        }
    }

    // a key of the menus: move, change a picker, or run a command
    private void menuKey(int key) {
        int action = actionOf(key);
        int count = itemCount();
        // Only list and lineup layouts have a cursor; on other layouts up and down scroll.
        boolean select = viewMode == 1 || viewMode == 3 || viewMode == 5;
        // The soft keys map to no action, so they are tested by key code before the arrows.
        if (key == SOFT_LEFT) {
            runCommand(leftCommand);
        }
        else if (key == SOFT_RIGHT && rightCommand != 0) {
            runCommand(rightCommand);
        }
        else if (action == UP || action == DOWN) {
            int step = action == UP ? -1 : 1;
            if (select && count > 0) {
                // Wraps at both ends: up on item 0 of 5 goes to item 4.
                itemIndex = (itemIndex + step + count) % count;
            }
            else {
                // Only the lower bound is kept here; drawItems clamps the upper one when it knows
                // the row count.
                scrollRow = Math.max(0, scrollRow + step);
            }
        }
        else if (action == LEFT || action == RIGHT) {
            direction = action == LEFT ? -1 : 1;
            // The lineup's cursor runs over players, not items, so its items are never taken as
            // pickers.
            if (viewMode != 5 && count > 0 && kinds[itemIndex] == PICKER) {
                int n = optionLists[itemIndex].length;
                // The picker wraps, so left on value 0 of 3 gives 2. The item's command runs after
                // the value has changed and can read it through pickerValue.
                choices[itemIndex][2] = (choices[itemIndex][2] + direction + n) % n;
                runCommand(choices[itemIndex][1]);
            }
            else if (shirtImage != null && count > 0) {
                // the kit: left and right change the item's colour, and the shirt is made again
                paletteIndex[itemIndex % 2] = (paletteIndex[itemIndex % 2] + direction + palette.length) % palette.length;
                // The screen is built again with the cursor kept, so the shirt is drawn in its new
                // colour.
                setKeepCursor(true);
                changeScreen(currentScreen);
            }
            else if (sideCommand != 0) {
                runCommand(sideCommand);
            }
            else if (viewMode == 5) {
                // On the lineup, left and right with no side command run command 80.
                runCommand(80);
            }
        }
        else if (action == FIRE || key == SOFT_RIGHT) {
            // an item without a command selects through the right soft key, and a right soft key
            // without a command acts on the item as fire does
            int command = viewMode != 5 && count > 0 ? choices[itemIndex][1] : 0;
            // Zero from both does nothing, as runCommand ignores command 0.
            runCommand(command != 0 ? command : rightCommand);
        }
    }

    private void runCommand(int command) {
        if (command != 0) {
            handleCommand(command);
        }
    }

    private int actionOf(int key) {
        // Soft keys get no game action; 0 keeps them out of the arrow and fire tests.
        if (key == SOFT_LEFT || key == SOFT_RIGHT) {
            return 0;
        }
        // The number keys are mapped first, so 2, 4, 6, 8 and 5 steer and fire on every phone,
        // whatever getGameAction gives them.
        if (key == KEY_NUM2) {
            return UP;
        }
        if (key == KEY_NUM8) {
            return DOWN;
        }
        if (key == KEY_NUM4) {
            return LEFT;
        }
        if (key == KEY_NUM6) {
            return RIGHT;
        }
        if (key == KEY_NUM5) {
            return FIRE;
        }
        try {
            return getGameAction(key);
        }
        catch (IllegalArgumentException e) {
            // getGameAction throws for a code that is not a valid key; such a key has no action.
            return 0;
        }
    }

    // Only queues the key: the game thread takes it. The match also reads which arrows are held.
    protected final void keyPressed(int keyCode) {
        // While the menus are busy the key is dropped, not queued.
        if (inputLocked) {
            return;
        }
        int action = actionOf(keyCode);
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            // One bit per game action (UP 1, LEFT 2, RIGHT 5, DOWN 6), so a held arrow stays set
            // until keyReleased clears it.
            heldKeys |= 1 << action;
        }
        synchronized (keyQueue) {
            // With 16 keys waiting, further keys are dropped.
            if (keyCount < keyQueue.length) {
                // The slot after the last one waiting: head 14 with 3 waiting writes slot 1.
                keyQueue[(keyHead + keyCount) % keyQueue.length] = keyCode;
                keyCount++;
                // Wakes takeKey out of its wait.
                keyQueue.notifyAll();
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        int action = actionOf(keyCode);
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            heldKeys &= ~(1 << action);
        }
    }

    // the next key, waiting up to the given time; 0 when none came
    private int takeKey(long millis) {
        synchronized (keyQueue) {
            // Waits once: a notify or the timeout both end the wait, and a queue still empty after
            // it gives 0.
            if (keyCount == 0) {
                try {
                    keyQueue.wait(millis);
                }
                catch (InterruptedException e) {
                    // An interrupt stops the game loop.
                    running = false;
                }
            }
            if (keyCount == 0) {
                return 0;
            }
            int key = keyQueue[keyHead];
            keyHead = (keyHead + 1) % keyQueue.length;
            keyCount--;
            return key;
        }
    }

    // ---------------------------------------------------------------- menu engine

    public final void resetMenu() {
        // Everything a screen may show is cleared, so a screen shows only what it sets again.
        headers = null;
        infoLines = null;
        footerLines = null;
        statusLines = null;
        teamLabels = null;
        resultText = null;
        spacer = null;
        infoVisible = footerShowsPrice = headerShown = false;
        rankShown = tableShown = lineupShown = kitShown = listOnly = false;
        detailShown = false;
        shirtImage = null;
        sideCommand = 0;
        scrollRow = 0;
        loading = false;
        keepCursor = false;
        detailIndex = -1;
    }

    public final void clearItems() {
        // The three arrays are cleared together; add keeps them the same length.
        choices = null;
        optionLists = null;
        kinds = null;
    }

    // lines of text
    public final void addItem(int flags, String[] labels) {
        add(flags, labels, 0, 0, -1, 0, TEXT);
    }

    public final void addItem(int flags, String label, int command) {
        add(flags, new String[]{label}, command, 0, -1, 0, ROW);
    }

    public final void addItem(int flags, String[] labels, int command) {
        add(flags, labels, command, 0, -1, 0, ROW);
    }

    // With a command and several labels the item is a picker: value indexes the labels, and left
    // and right change it.
    public final void addItem(int flags, String[] labels, int command, int value) {
        // A single label, or no command, makes a plain row whatever the value.
        add(flags, labels, command, value, -1, 0, command != 0 && labels.length > 1 ? PICKER : ROW);
    }

    // a row whose labels are columns, with the data id it stands for
    public final void addItem(int flags, String[] labels, int command, int value, int dataId, int icon) {
        add(flags, labels, command, value, dataId, icon, ROW);
    }

    /**
     * Each item makes new arrays one longer instead of growing the old ones, so a reader holding
     * the old arrays never sees a half-added item.
     */
    private void add(int flags, String[] labels, int command, int value, int dataId, int icon, int kind) {
        int n = choices == null ? 0 : choices.length;
        int[][] c = new int[n + 1][];
        String[][] o = new String[n + 1][];
        int[] k = new int[n + 1];
        if (n > 0) {
            System.arraycopy(choices, 0, c, 0, n);
            System.arraycopy(optionLists, 0, o, 0, n);
            System.arraycopy(kinds, 0, k, 0, n);
        }
        c[n] = new int[]{flags, command, value, dataId, icon};
        o[n] = labels;
        k[n] = kind;
        choices = c;
        optionLists = o;
        kinds = k;
    }

    // the value of the current item's picker
    public final int pickerValue() {
        return choices[itemIndex][2];
    }

    // the layout, the cursor and the commands of the soft keys
    public final void addButtons(int layout, int cursor, int left, int right, int buttonStyle) {
        viewMode = layout;
        leftCommand = left;
        rightCommand = right;
        // A cursor outside the items starts at the first one.
        itemIndex = (cursor >= 0 && cursor < itemCount()) ? cursor : 0;
        // The name entry needs headers with a second entry, the box's title; the box holds up to
        // 16 characters and starts from teamName.
        if (layout == 4) {
            TextBox box = new TextBox(headers[1], teamName, 16, TextField.ANY);
            box.addCommand(new Command(getText(textTable, LABELS + 25, 0), Command.OK, 1));
            box.addCommand(new Command(getText(textTable, LABELS + 3, 0), Command.BACK, 1));
            // commandAction answers both of the box's commands.
            box.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(box);
        }
    }

    // the lineup's cursor runs over the user's players, other layouts' over the items
    private int itemCount() {
        // The lineup's cursor runs over the squad's players.
        if (viewMode == 5) {
            return solver.hero.size;
        }
        return choices == null ? 0 : choices.length;
    }

    // the labels of the soft keys, as Textos entries LABELS + n
    public final void setHighlight(int left, int right) {
        leftLabel = left;
        rightLabel = right;
    }

    // builds a screen; after setKeepCursor(true) the cursor stays where it is
    public final void changeScreen(int screen) {
        // The keep-cursor flag holds for one build only.
        int at = keepCursor ? itemIndex : 0;
        keepCursor = false;
        buildScreen(screen, at);
        repaint();
    }

    public final void setKeepCursor(boolean dirty) {
        keepCursor = dirty;
    }

    // Records the current screen. popState drops that record and rebuilds the one before it, so a
    // push and a pop step back one screen.
    public final void pushState() {
        history.addElement(new int[]{currentScreen, itemIndex});
    }

    public final void popState() {
        if (!history.isEmpty()) {
            // The record on top is the current screen's own; the one under it is built again.
            history.removeElementAt(history.size() - 1);
        }
        // With no record under it, the main menu, screen 0, at its first item.
        int[] back = {0, 0};
        if (!history.isEmpty()) {
            back = (int[]) history.lastElement();
            history.removeElementAt(history.size() - 1);
        }
        // under the pause and card screens lies the running match
        if (back[0] == MATCH_SCREEN) {
            // The mark goes back, so enterMatch can clear the history down to it.
            history.addElement(back);
            // The run loop leaves for the match once this command returns.
            leaveMenus = true;
            return;
        }
        buildScreen(back[0], back[1]);
        repaint();
    }

    // shows the loading screen at once, before slow work
    public final void showLoading() {
        loading = true;
        repaint();
        // serviceRepaints paints before the slow work starts; a hidden canvas has nothing to
        // paint.
        if (isShown()) {
            serviceRepaints();
        }
    }

    // stops the menus' sound
    public final void stopTune() {
        currentTune = 0;
    }

    // plays a tune: 0 the menus', others jingles; count 1 plays it once
    public final void playTune(int tune, int count) {
        currentTune = tune;
        if (soundOn && count > 0) {
            // Notes rise two semitones a tune from middle C, MIDI note 60: tune 3 plays 66.
            tone(60 + tune * 2, 120);
        }
    }

    public final int textWidth(String s) {
        return FONT.stringWidth(s);
    }

    public final void showMessage(String[] lines) {
        showMessage(lines, 0, 1);
    }

    // a question: the left soft key (or fire) answers with the first label, the right soft key
    // with the second
    public final void showMessage(String[] lines, int yesLabel, int noLabel) {
        messageLines = lines;
        loading = false;
        messageLeft = yesLabel;
        messageRight = noLabel;
        // Non-zero marks the box open; awaitInput sets it back to defaultScreen.
        activeScreen = 1;
        repaint();
    }

    public final void showNotice(String[] lines) {
        showMessage(lines, 0, 1);
    }

    // Returns once the user has answered the message; confirmed tells the answer.
    public final void awaitInput() {
        confirmed = false;
        repaint();
        while (running) {
            int key = takeKey(100);
            if (key == 0) {
                continue;
            }
            // A question has both labels; a notice from showMessage(lines) has a left label of 0.
            boolean question = messageLeft != 0 && messageRight != 0;
            if (key == SOFT_LEFT || actionOf(key) == FIRE) {
                confirmed = true;
                break;
            }
            if (key == SOFT_RIGHT) {
                // The right soft key answers no to a question, and closes a notice as yes.
                confirmed = !question;
                break;
            }
        }
        messageLines = null;
        activeScreen = defaultScreen;
        repaint();
    }

    // ---------------------------------------------------------------- texts and resources

    // A table file holds one entry a line, "N=first|second|...". Tables of a language are read
    // under its prefix; a table of no language (ML_lang) has none.
    public final String[][] loadTable(String name) {
        // A table of no language has no prefixed file and falls to the plain name.
        byte[] data = loadResource(langPrefix + name);
        if (data == null) {
            data = loadResource("/" + name);
        }
        String text;
        try {
            // An encoding the phone lacks throws UnsupportedEncodingException, an IOException, and
            // the platform's default encoding is used instead.
            text = new String(data, "UTF-8");
        }
        catch (IOException e) {
            text = new String(data);
        }
        Vector numbers = new Vector();
        Vector entries = new Vector();
        int size = 0;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            // Lines ending in CR LF lose the CR.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int eq = line.indexOf('=');
            // A line without '=', or beginning with it, holds no entry.
            if (eq <= 0) {
                continue;
            }
            int n;
            try {
                n = Integer.parseInt(line.substring(0, eq).trim());
            }
            catch (NumberFormatException e) {
                // A line whose key is not a number is skipped.
                continue;
            }
            numbers.addElement(new Integer(n));
            entries.addElement(split(line.substring(eq + 1)));
            // The table is as long as the highest number plus one, and numbers absent from the
            // file stay null: with '3=a' and '7=b' it has 8 entries.
            size = Math.max(size, n + 1);
        }
        String[][] table = new String[size][];
        for (int i = 0; i < numbers.size(); i++) {
            // A number given twice keeps its last line.
            table[((Integer) numbers.elementAt(i)).intValue()] = (String[]) entries.elementAt(i);
        }
        return table;
    }

    /**
     * 'a||b' gives 'a', '' and 'b'; a trailing bar gives a trailing empty string; no bar gives the
     * whole text.
     */
    private static String[] split(String s) {
        Vector parts = new Vector();
        int start = 0;
        int bar;
        while ((bar = s.indexOf('|', start)) >= 0) {
            parts.addElement(s.substring(start, bar));
            start = bar + 1;
        }
        parts.addElement(s.substring(start));
        String[] r = new String[parts.size()];
        parts.copyInto(r);
        return r;
    }

    // a copy of the strings of entry n, so a caller may change it
    public final String[] loadStrings(String[][] table, int n) {
        if (table == null || n < 0 || n >= table.length || table[n] == null) {
            // A missing entry gives one empty string, never null.
            return new String[]{""};
        }
        String[] r = new String[table[n].length];
        System.arraycopy(table[n], 0, r, 0, r.length);
        return r;
    }

    public final String getText(String[][] table, int n, int i) {
        // A missing table, entry or column reads as an empty string.
        if (table == null || n < 0 || n >= table.length || table[n] == null || i >= table[n].length) {
            return "";
        }
        return table[n][i];
    }

    public final String replaceTag(String s, String tag, String value) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int at;
        // Every occurrence, left to right; the inserted value is not searched again, so a value
        // holding the tag stays as it is.
        while ((at = s.indexOf(tag, start)) >= 0) {
            out.append(s.substring(start, at)).append(value);
            start = at + tag.length();
        }
        return out.append(s.substring(start)).toString();
    }

    public final String[] replaceTag(String[] lines, String tag, String value) {
        String[] r = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            r[i] = replaceTag(lines[i], tag, value);
        }
        return r;
    }

    // a resource read whole; null where there is none
    public final byte[] loadResource(String name) {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            byte[] buf = new byte[4096];
            int len = 0;
            int n;
            // read gives -1 at the end of the resource.
            while ((n = in.read(buf, len, buf.length - len)) > 0) {
                len += n;
                // A full buffer doubles, so read always has room: 4096, then 8192, then 16384.
                if (len == buf.length) {
                    byte[] bigger = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, bigger, 0, len);
                    buf = bigger;
                }
            }
            in.close();
            // The data is cut to the bytes actually read.
            byte[] data = new byte[len];
            System.arraycopy(buf, 0, data, 0, len);
            return data;
        }
        catch (IOException e) {
            return null;
        }
    }

    // an image by name, without its .png ending
    public final Image loadImage(String name) {
        byte[] png = loadResource(name + ".png");
        return Image.createImage(png, 0, png.length);
    }

    // Recolours a paletted PNG: the colours overwrite the palette from the given offset, and the
    // palette chunk's CRC is computed again.
    public final Image buildSprite(byte[] png, int offset, int[] colours) {
        // A copy, so the same PNG bytes can be coloured again with other colours.
        byte[] data = new byte[png.length];
        System.arraycopy(png, 0, data, 0, png.length);
        for (int i = 0; i < colours.length; i++) {
            // Three bytes per colour, red, green and blue: 0xD01010 writes D0, 10, 10.
            data[offset + i * 3] = (byte) (colours[i] >> 16);
            data[offset + i * 3 + 1] = (byte) (colours[i] >> 8);
            data[offset + i * 3 + 2] = (byte) colours[i];
        }
        // A PNG chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC.
        // offset is where the palette's data starts, so the length sits 8 bytes before it.
        int length = ((data[offset - 8] & 255) << 24) | ((data[offset - 7] & 255) << 16) | ((data[offset - 6] & 255) << 8) | (data[offset - 5] & 255);
        int crc = 0xFFFFFFFF;
        // The CRC covers the chunk's type and data, not its length.
        for (int i = offset - 4; i < offset + length; i++) {
            crc ^= data[i] & 255;
            for (int k = 0; k < 8; k++) {
                // PNG's CRC-32: the reflected polynomial 0xEDB88320, started at all ones and
                // inverted at the end.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
            }
        }
        crc = ~crc;
        for (int k = 0; k < 4; k++) {
            // Stored big-endian, right after the chunk's data.
            data[offset + length + k] = (byte) (crc >> (24 - k * 8));
        }
        return Image.createImage(data, 0, data.length);
    }

    private void tone(int note, int millis) {
        try {
            // A MIDI note number, the length in milliseconds, and volume 60 of 100.
            Manager.playTone(note, millis, 60);
        }
        catch (Exception e) {
            // a phone without a tone generator plays nothing
        }
    }

    // ---------------------------------------------------------------- options and saving

    // the record stores: the options and unlocks, and the running season
    private static final String PROGRESS = "progress";
    private static final String SEASON = "season";

    public final void saveAll() {
        saveProgress();
        // a cup leaves the saved season as it is, as 60 and 101 do
        if (gameType != 4) {
            // Progress is saved first, so a cup still saves the options and unlocks.
            saveSeason();
        }
    }

    // the options, the language, the unlocked difficulty, the cups won and the club game's mark
    public final void saveProgress() {
        // The fields go in the order loadProgress reads them, 12 bytes in all; a change here needs
        // the same change there.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrationOn);
            // One byte each, so only values up to 127 come back unchanged; readByte is signed.
            out.writeByte(langIndex);
            out.writeByte(difficulty);
            out.write(wins);
            out.write(cupOptions);
            out.writeByte(savedModes);
            out.writeBoolean(seasonStarted);
        }
        catch (IOException e) {
            // On failure nothing is stored and the old record stays.
            return;
        }
        store(PROGRESS, bytes.toByteArray());
    }

    // read back at start, before the main menu is built
    private void loadProgress() {
        // With no record, as on the first run, the defaults stay.
        DataInputStream in = load(PROGRESS);
        if (in == null) {
            return;
        }
        try {
            soundOn = in.readBoolean();
            vibrationOn = in.readBoolean();
            langIndex = in.readByte();
            difficulty = in.readByte();
            in.readFully(wins);
            in.readFully(cupOptions);
            savedModes = in.readByte();
            seasonStarted = in.readBoolean();
        }
        catch (IOException e) {
            // a damaged record leaves the rest at its defaults
        }
    }

    // The running season: the game, the user's squad, every squad's players and record, the
    // round and its candidates, the last results, the scorers and the user's players' marks.
    public final void saveSeason() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        BattleSolver s = solver;
        try {
            // The field order is loadSeason's; a field added here needs its read there, in the
            // same place.
            out.writeByte(gameType);
            out.writeByte(tier);
            out.writeInt(coins);
            // Written whole without a length; cardData's length sizes it on both sides.
            out.write(owned);
            out.writeByte(groupIdx);
            out.writeByte(formationIndex);
            out.writeByte(s.currentLevel);
            out.writeByte(s.hero.order);
            // writeUTF stores a 2-byte length; a name over 65535 bytes of UTF-8 throws, and
            // nothing is stored.
            out.writeUTF(s.hero.name);
            out.writeUTF(s.hero.code);
            out.writeInt(s.hero.colors[0]);
            out.writeInt(s.hero.colors[1]);
            out.writeByte(BattleSolver.round);
            out.writeShort(s.turnCount);
            out.writeShort(s.slot);
            out.writeBoolean(s.resolved);
            out.writeBoolean(s.canContinue);
            // Every squad of every level, in the order the draw left them, so loadSeason can put
            // them back.
            for (int l = 0; l < s.tilesByLevel.length; l++) {
                for (int i = 0; i < s.tilesByLevel[l].length; i++) {
                    Squad q = s.tilesByLevel[l][i];
                    out.writeByte(q.order);
                    // size says how many ids follow; loadSeason reads exactly that many.
                    out.writeByte(q.size);
                    for (int k = 0; k < q.size; k++) {
                        out.writeShort(q.ids[k]);
                    }
                    out.writeInt(q.points);
                    out.writeByte(q.played);
                    out.writeByte(q.wins);
                    out.writeByte(q.draws);
                    out.writeByte(q.losses);
                    out.writeShort(q.goalsFor);
                    out.writeShort(q.goalsAgainst);
                    out.writeByte(q.goals);
                    out.writeByte(q.firstLegGoals);
                }
            }
            // Squads are stored as their order byte and found again by it on loading.
            writeSquads(out, s.candidates);
            writeSquads(out, s.resultSquads);
            // No length is written: loadSeason reads as many bytes as resultSquads has squads, so
            // the two lengths must agree, or resultGoals be null with no squads.
            out.write(s.resultGoals == null ? new byte[0] : s.resultGoals);
            // A 2-byte length first, then the bytes.
            out.writeShort(BattleSolver.playerGoals.length);
            out.write(BattleSolver.playerGoals);
            // rankedIds and history are written without a count; loadSeason reads back as many as
            // the arrays hold then.
            for (int i = 0; i < s.rankedIds.length; i++) {
                out.writeShort(s.rankedIds[i]);
            }
            for (int i = 0; i < s.history.length; i++) {
                out.writeInt(s.history[i]);
            }
            // Only columns 7 and 8 of each row belong to the season.
            for (int i = 0; i < BattleSolver.tileStats.length; i++) {
                out.writeInt(BattleSolver.tileStats[i][7]);
                out.writeInt(BattleSolver.tileStats[i][8]);
            }
            // what the tournament's next season makes the user's team from
            out.writeUTF(teamName);
            // Then the kit's colours and the tournament squad's slots.
            out.writeByte(paletteIndex[0]);
            out.writeByte(paletteIndex[1]);
            for (int i = 0; i < pickSlots.length; i++) {
                out.writeShort(pickSlots[i]);
            }
        }
        catch (IOException e) {
            return;
        }
        store(SEASON, bytes.toByteArray());
    }

    private void writeSquads(DataOutputStream out, Squad[] squads) throws IOException {
        // One byte of count, up to 255 squads; null is written as none.
        out.writeByte(squads == null ? 0 : squads.length);
        for (int i = 0; squads != null && i < squads.length; i++) {
            out.writeByte(squads[i].order);
        }
    }

    private Squad[] readSquads(DataInputStream in) throws IOException {
        // Read unsigned, matching the count of up to 255.
        Squad[] squads = new Squad[in.readUnsignedByte()];
        for (int i = 0; i < squads.length; i++) {
            // readByte is signed, so an order above 127 comes back negative.
            squads[i] = solver.findByOrder(in.readByte());
        }
        return squads;
    }

    // Continues the saved season: the teams are loaded afresh, then the season is laid over them
    // and the user's next pair is found again.
    public final void loadSeason() {
        DataInputStream in = load(SEASON);
        if (in == null) {
            return;
        }
        BattleSolver s = solver;
        try {
            gameType = in.readByte();
            s.reset();
            tier = in.readByte();
            coins = in.readInt();
            in.readFully(owned);
            groupIdx = in.readByte();
            formationIndex = in.readByte();
            s.currentLevel = in.readByte();
            // The user's squad is found by its order among the squads reset just now.
            s.hero = s.findByOrder(in.readByte());
            s.hero.name = in.readUTF();
            s.hero.code = in.readUTF();
            s.hero.colors[0] = in.readInt();
            s.hero.colors[1] = in.readInt();
            BattleSolver.round = in.readByte();
            s.turnCount = in.readShort();
            s.slot = in.readShort();
            s.resolved = in.readBoolean();
            s.canContinue = in.readBoolean();
            // A continued season is never over.
            s.finished = false;
            for (int l = 0; l < s.tilesByLevel.length; l++) {
                Squad[] level = s.tilesByLevel[l];
                for (int i = 0; i < level.length; i++) {
                    // Places before i are already set, so the loop below searches from i and swaps
                    // the squad into place i.
                    Squad q = s.findByOrder(in.readByte());
                    // back in its saved place, where the draw had put it
                    for (int j = i; j < level.length; j++) {
                        if (level[j] == q) {
                            level[j] = level[i];
                            level[i] = q;
                        }
                    }
                    q.size = in.readByte();
                    for (int k = 0; k < q.size; k++) {
                        q.ids[k] = in.readShort();
                    }
                    q.points = in.readInt();
                    q.played = in.readByte();
                    q.wins = in.readByte();
                    q.draws = in.readByte();
                    q.losses = in.readByte();
                    q.goalsFor = in.readShort();
                    q.goalsAgainst = in.readShort();
                    q.goals = in.readByte();
                    q.firstLegGoals = in.readByte();
                }
            }
            s.candidates = readSquads(in);
            s.resultSquads = readSquads(in);
            // One byte per result squad, as saveSeason wrote it without a length.
            s.resultGoals = new byte[s.resultSquads.length];
            in.readFully(s.resultGoals);
            BattleSolver.playerGoals = new byte[in.readShort()];
            in.readFully(BattleSolver.playerGoals);
            for (int i = 0; i < s.rankedIds.length; i++) {
                s.rankedIds[i] = in.readShort();
            }
            for (int i = 0; i < s.history.length; i++) {
                s.history[i] = in.readInt();
            }
            // Registering comes before the saved columns 7 and 8 are read, so those saved values
            // are the ones left in tileStats.
            s.registerSquad(s.hero);
            for (int i = 0; i < BattleSolver.tileStats.length; i++) {
                BattleSolver.tileStats[i][7] = in.readInt();
                BattleSolver.tileStats[i][8] = in.readInt();
            }
            teamName = in.readUTF();
            paletteIndex[0] = in.readByte();
            paletteIndex[1] = in.readByte();
            for (int i = 0; i < pickSlots.length; i++) {
                pickSlots[i] = in.readShort();
            }
            // A half-played match is not kept: the pair is found again and starts at 0-0.
            s.findPair();
            s.pairProgress = new int[2];
            memberIdx = s.indexOf(s.hero);
        }
        catch (IOException e) {
            // a damaged record leaves the season as far as it was read
        }
    }

    private void store(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // The store holds one record: the first save adds it, later saves overwrite it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            }
            else {
                // With one record ever added and none deleted, its id is the next id minus one.
                rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (RecordStoreException e) {
            // a phone without room keeps playing unsaved
        }
    }

    // the record store's record, or null where there is none
    private DataInputStream load(String name) {
        try {
            // Opening with create makes an empty store on the first run, which reads as no record.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(rs.getNextRecordID() - 1);
            rs.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        }
        catch (RecordStoreException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- competition

    // Makes that team of the current level the user's squad (-1 keeps the squad) and starts the
    // competition.
    public final void chooseSquad(int member) {
        if (member >= 0) {
            solver.hero = solver.tilesByLevel[solver.currentLevel][member];
        }
        startCompetition();
    }

    // the competition from its draw: the user's players are registered and the first pair is made
    public final void startCompetition() {
        // The players are registered before the stage moves on.
        solver.registerSquad(solver.hero);
        solver.advanceStage();
        // Continue finds the season from its start, never an older one; a cup keeps no record
        if (gameType != 4) {
            saveSeason();
        }
    }

    // ---------------------------------------------------------------- squad builder

    // A player's price, from the rating: a fifth of it, so that 250 coins fill a squad from any
    // group.
    public final int priceOf(int id) {
        // A rating of 83 costs 16 coins; the rest of the division is dropped.
        return BattleSolver.getRating(id) / 5;
    }

    // The players the slots are filled from: those of the group's other teams, best first.
    public final void preparePool(int count) {
        Squad[] group = solver.tilesByLevel[groupIdx];
        int players = 0;
        for (int n = 0; n < group.length; n++) {
            players += group[n].size;
        }
        // At least count entries; unfilled entries stay -1, which ends the list.
        pool = new short[Math.max(count, players)];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = -1;
        }
        for (int n = 0; n < group.length; n++) {
            // The user's own squad gives none of its players.
            for (int k = 0; group[n] != solver.hero && k < group[n].size; k++) {
                solver.insertSorted(pool, group[n].ids[k]);
            }
        }
    }

    // Fills every empty slot with a player of its category (any for the reserves), the best one
    // within an even share of the coins left, or else the cheapest. All or nothing: where the
    // coins cannot fill them all, no slot changes and false is returned. The prices go into cost.
    public final boolean fillEmptySlots() {
        preparePool(pickSlots.length);
        // The picks go into a copy, so contains sees this call's picks too, and the slots stay as
        // they were when the fill fails.
        short[] chosen = new short[pickSlots.length];
        System.arraycopy(pickSlots, 0, chosen, 0, chosen.length);
        // The coins not already spent on chosen players.
        int left = coins - cost;
        int empty = 0;
        for (int i = 0; i < chosen.length; i++) {
            empty += chosen[i] < 0 ? 1 : 0;
        }
        int spent = 0;
        for (int i = 0; i < chosen.length; i++) {
            if (chosen[i] >= 0) {
                continue;
            }
            // countItemsBefore is MenuScreen's, so this works only on a MenuScreen.
            int slot = ((MenuScreen) this).countItemsBefore(i);
            // The coins left are shared evenly over the slots still empty: 100 coins over 4 slots
            // allows 25 a slot.
            int share = (left - spent) / empty;
            int best = -1;
            int cheapest = -1;
            // The pool ends at its first -1.
            for (int k = 0; k < pool.length && pool[k] >= 0; k++) {
                short id = pool[k];
                // The first four slots take one category each, slot s the category 3 - s: slot 0
                // category 3, slot 3 category 0. The reserves take any, and a player already
                // chosen is passed over.
                if ((slot < 4 && 3 - BattleSolver.getCategory(id) != slot) || contains(chosen, id)) {
                    continue;
                }
                // The pool is best first, so the first player within the share is the best one
                // affordable.
                if (best < 0 && priceOf(id) <= share) {
                    best = id;
                }
                // On equal prices the later player in the pool wins.
                if (cheapest < 0 || priceOf(id) <= priceOf(cheapest)) {
                    cheapest = id;
                }
            }
            int pick = best >= 0 ? best : cheapest;
            // Even the cheapest does not fit in what is left: the whole fill fails and nothing is
            // stored.
            if (pick < 0 || spent + priceOf(pick) > left) {
                return false;
            }
            chosen[i] = (short) pick;
            spent += priceOf(pick);
            empty--;
        }
        System.arraycopy(chosen, 0, pickSlots, 0, chosen.length);
        cost += spent;
        return true;
    }

    private static boolean contains(short[] ids, short id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    // The team name, typed in MIDP's own text box; OK keeps it. Either returns to the setup.
    public final void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            teamName = ((TextBox) d).getString();
        }
        Display.getDisplay(midlet).setCurrent(this);
        // A queued left soft key lets the game thread run the setup's left command, for OK and
        // Back alike, instead of running it here on the UI thread.
        keyPressed(SOFT_LEFT);
    }

    // ---------------------------------------------------------------- cards

    // Puts a card into the deck, where it is the one to play, or takes it out. A card that cannot
    // be played now is refused, and the deck keeps what it had.
    public final boolean toggleCard(int deck, short card, boolean on) {
        if (!on) {
            // Taking out a card the deck does not hold changes nothing.
            if (deckCard == card) {
                deckCard = -1;
            }
            return true;
        }
        if (!playable(card)) {
            return false;
        }
        // One card at a time: a new card takes the place of the one held.
        deckCard = card;
        return true;
    }

    private boolean playable(int card) {
        Player[] mine = teams[humanTeam];
        Player holder = ball.holder;
        // Index 10 is the keeper, so a keeper's ball does not count.
        boolean holding = holder != null && holder.team == humanTeam && holder.index < 10;
        switch (card) {
            case 9:
            case 16:
            case 17:
                return holding;
            case 11:
            case 12:
                return selectedPlayer != null && selectedPlayer.team == humanTeam;
            case 14:
            case 15:
                for (int i = 0; i < 11; i++) {
                    // Card 14 needs one of the user's players with a foul, card 15 a downed one.
                    if (card == 14 ? mine[i].foulCount > 0 : mine[i].downed) {
                        return true;
                    }
                }
                return false;
            case 23:
                // From the 75th minute on.
                return matchClock >= 75;
            default:
                return true;
        }
    }

    // Plays the deck's card on the running match, with one of the match's own levers, and uses
    // up its copy. Team-wide switches last to the end of the half.
    public final void playCard() {
        if (deckCard < 0) {
            return;
        }
        int h = humanTeam;
        Player[] mine = teams[h];
        Player p = selectedPlayer;
        switch (deckCard) {
            case 0:
                // Frames at 40 ms: 125 is 5 seconds, 250 is 10 and 500 is 20.
                superTimers[h] = 125;
                break;
            case 4:
                superTimers[h] = 250;
                break;
            case 22:
                superTimers[h] = 500;
                break;
            case 1:
            case 24:
                autoShot[h] = true;
                break;
            case 3:
            case 5:
                handicap = true;
                handicapTeam = 1 - h;
                break;
            case 6:
                frozenTeams[h] = true;
                break;
            case 7:
            case 23:
                boosts[h][1] = 5;
                break;
            case 2:
            case 8:
                favouredTeam = h;
                break;
            case 9:
                wingPass = true;
                break;
            case 10:
                pressTimers[h] = 250;
                mine[0].handleAction((short) 10, null);
                break;
            case 11:
                // 1000 frames, 40 seconds.
                p.boostTimer = 1000;
                break;
            case 20:
                // The outfield players only.
                for (int i = 0; i < 10; i++) {
                    mine[i].boostTimer = 1000;
                }
                break;
            case 12:
                p.bonusTimer = 1000;
                break;
            case 13:
                mine[10].handleAction((short) 14, null);
                break;
            case 14:
            case 15:
                for (int i = 0; i < 11; i++) {
                    mine[i].handleAction((short) (deckCard == 14 ? 17 : 20), null);
                }
                break;
            case 16:
                // playable made sure an outfield player of the user's team holds the ball.
                ball.holder.handleAction((short) 21, null);
                break;
            case 17:
                ball.holder.handleAction((short) 23, null);
                break;
            case 18:
            case 19:
                boostArmed = true;
                boostSingle = deckCard == 18;
                boostKept = true;
                break;
            case 21:
                skipAnimation = true;
                break;
        }
        // One copy is used whatever the card.
        owned[deckCard]--;
        matchMessage = getCardName((short) deckCard);
        // 50 frames show the card's name for two seconds.
        displayTimer = 50;
        deckChanged = false;
    }

    public final String getCardName(short card) {
        return getText(cardTable, card, 0);
    }

    public final String getCardDesc(short card) {
        return getText(cardTable, card, 1);
    }

    // ---------------------------------------------------------------- the match

    // frame time, frames of one match minute, and the minutes of a half
    private static final int FRAME_MILLIS = 40;
    /**
     * At 40 ms a frame, 25 frames make a second, so a match minute lasts one second and a half 45
     * seconds.
     */
    private static final int MINUTE = 25;
    private static final int HALF = 45;
    // the goal mouth between the posts, and the crossbar's height (8.8 fixed point)
    private static final int POST_LEFT = 128;
    private static final int POST_RIGHT = 172;
    /**
     * 24 << 8 is 6144, compared with the ball's height in 8.8 fixed point.
     */
    private static final int CROSSBAR = 24 << 8;
    // Textos entries of the match's messages
    private static final int MATCH_TEXTS = 300;
    private static final int KICK_OFF = 0;
    private static final int GOAL = 1;
    private static final int HALF_TIME = 2;
    private static final int CORNER = 4;
    private static final int THROW_IN = 5;
    private static final int GOAL_KICK = 6;
    private static final int FREE_KICK = 7;
    private static final int PENALTY = 8;
    private static final int OFFSIDE = 9;
    private static final int SENT_OFF = 10;
    private static final int INJURED = 11;
    private static final int BREAKAWAY = 12;
    private static final int SHOOT_OUT = 13;
    // the history's mark for the running match, under the pause and card screens
    private static final int MATCH_SCREEN = -1;

    private boolean inMatch;
    private boolean walkOn;
    private boolean penaltyPending;
    private int half;
    private int halfTicks;
    private int kickOffTeam;
    private int inputDelay;
    private int heldKeys;
    private int[] shootOutGoals = new int[2];
    private boolean[][] wasDowned = new boolean[2][11];
    /**
     * 40 particles; a new one is dropped while all of them are alive.
     */
    private final int[][] particles = new int[40][8];

    public final int randomInt(int n) {
        // Clearing the sign bit makes the number non-negative, so the result is 0 to n - 1; n must
        // be above 0.
        return (rng.nextInt() & 0x7FFFFFFF) % n;
    }

    // the user's control goes to the new holder when the user's team has the ball
    public static final void onPossession() {
        Player holder = instance.ball.holder;
        if (holder != null && holder.team == instance.humanTeam) {
            selectedPlayer = holder;
        }
    }

    // Players still waiting in a set piece (corner or throw-in, goal kick, free kick) go to the
    // given state, and the corner or throw-in is no longer pending.
    public static final void resetSetPiece(int state) {
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 10; i++) {
                Player p = teams[t][i];
                // 6 is the waiting state of corners and throw-ins, 8 the goal kick's and -7 the
                // free kick's; the keepers are left as they are.
                if (p.state == 6 || p.state == 8 || p.state == -7) {
                    p.state = state;
                }
            }
        }
        cornerPending = false;
        throwInPending = false;
    }

    // the user's keys wait these frames
    public static final void setDelay(int frames) {
        instance.inputDelay = frames;
    }

    // the user steers the holder of the user's team, or the user's player nearest the ball
    public final void onBallChange() {
        if (ball.holder != null && ball.holder.team == humanTeam) {
            selectedPlayer = ball.holder;
        }
        else if (ball.nearestUserPlayer != null && ball.nearestUserPlayer.state != -3) {
            // A sent-off player, in state -3, never takes the control.
            selectedPlayer = ball.nearestUserPlayer;
        }
    }

    // a runner clear of every defender gets a burst of pace
    public final void onBreakaway(Player runner) {
        runner.breakaway = false;
        runner.boostTimer = 60;
        say(BREAKAWAY);
    }

    // vibration and a tone for the user's team, or for everyone where always is set
    public final void playFeedback(int team, byte vibration, byte sound, boolean always) {
        if (team != humanTeam && !always) {
            return;
        }
        if (vibrationOn && vibration > 0) {
            // vibrate takes milliseconds: 30 gives 300 ms.
            Display.getDisplay(midlet).vibrate(vibration * 10);
        }
        if (soundOn && sound > 0) {
            // Note 48 plus the sound value, 40 ms long.
            tone(48 + sound, 40);
        }
    }

    // A spark or clod: position and speed in 8.8 fixed point, a height that rises with a negative
    // vz, its colour, and its size (-1 a dot).
    public final void spawnParticle(int x, int y, int z, int vx, int vy, int vz, int colour, int size) {
        for (int i = 0; i < particles.length; i++) {
            // A slot is free once its life, at index 7, has run out.
            if (particles[i][7] <= 0) {
                // A life of 12 frames, about half a second. The row is replaced, not filled,
                // because the first rows have no index 8 for the size.
                particles[i] = new int[]{x, y, z, vx, vy, vz, colour, 12, size};
                return;
            }
        }
    }

    // A foul: the ball is placed where it happened. A free kick sends every outfield player to
    // the set piece (-7, the fouled player walks to the ball); a penalty lines everyone up (10).
    public final void awardFreeKick(Player[] team, boolean penalty) {
        attackingTeam = team;
        lastAttackingTeam = team;
        Player taker = fouledPlayer;
        if (penalty) {
            // A penalty is taken from the middle of the goal's width.
            ball.setPosition(150, taker.mirrorY(361));
        }
        else {
            ball.setPosition(taker.posX, taker.posY);
        }
        ballSpotX = ball.posX;
        ballSpotY = ball.posY;
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 10; i++) {
                // Sent-off players, in state -3, take no part.
                if (teams[t][i].state != -3) {
                    // Outfield players get the new state as pending, while the keepers below are
                    // set at once.
                    teams[t][i].pendingState = penalty ? 10 : -7;
                }
            }
            if (penalty) {
                teams[t][10].state = 10;
            }
        }
        // Keeps chase off and lets rules start the kick once taker and keeper are ready.
        penaltyPending = penalty;
        say(penalty ? PENALTY : FREE_KICK);
    }

    // After each kick of the shoot-out: the other team kicks next, until one team is ahead once
    // both have had five, or cannot be caught.
    public final void finishPenalty() {
        // Counts the kick of the team that just took it.
        int taken = attackingTeam == teams[0] ? ++homeKicks : ++awayKicks;
        int left0 = Math.max(0, 5 - homeKicks);
        int left1 = Math.max(0, 5 - awayKicks);
        // A side still behind when it scores all its kicks left has lost: after 3 kicks each at
        // 3-0, the away side can reach 2 at most.
        boolean decided = shootOutGoals[0] + left0 < shootOutGoals[1] || shootOutGoals[1] + left1 < shootOutGoals[0];
        // Past five each the kicks go in pairs; once both have taken as many and the scores
        // differ, it is over.
        if (homeKicks == awayKicks && homeKicks >= 5 && shootOutGoals[0] != shootOutGoals[1]) {
            decided = true;
        }
        if (decided) {
            fullTime = 1;
            return;
        }
        // Otherwise the other team takes the next kick.
        shootOutKick(attackingTeam == teams[0] ? 1 : 0, taken);
    }

    // a penalty for the team, as a foul on its player with the ball in the box gives
    public final void startPenalty(int team, boolean flag) {
        // The user's steered player takes it where it belongs to that team; otherwise the team's
        // penalty taker.
        Player taker = selectedPlayer != null && selectedPlayer.team == team ? selectedPlayer : teams[team][setPieceTakers[team][0]];
        fouledPlayer = taker;
        awardFreeKick(teams[team], true);
        // An index into the attacking team, read by rules when the kick starts.
        penaltyTaker = taker.index;
    }

    // The player with the ball is offside: the other team's nearest player takes a free kick
    // from the spot.
    public final void awardOffside(Player offside) {
        Player[] other = teams[1 - offside.team];
        Player nearest = other[0];
        // The loop starts at 1 and stops before 10, so the keeper is never chosen.
        for (int i = 1; i < 10; i++) {
            if (other[i].state != -3 && other[i].distanceSquared(offside) < nearest.distanceSquared(offside)) {
                nearest = other[i];
            }
        }
        ball.setPosition(offside.posX, offside.posY);
        // The taker stands 8 above the spot before the free kick is set up.
        nearest.setPos(offside.posX, offside.posY - 8);
        fouledPlayer = nearest;
        awardFreeKick(other, false);
        say(OFFSIDE);
    }

    // a throw-in for the team from the cursor's spot on the side line
    public final void awardThrowIn(int team, boolean flag) {
        throwIn(team, throwInX, throwInY);
    }

    // A goal of the user's pair: the scorer is counted, and the goal joins the list that the
    // result screen shows, with the score after it. During the match it also counts the pair's
    // progress; resolvePairs counts its own plays.
    public final void recordGoal(int playerId, int side) {
        // The score after this goal: from 1-0 a goal on side 1 gives 1-1.
        int[] score = {solver.pairProgress[0], solver.pairProgress[1]};
        score[side]++;
        // Only the running match moves the pair's progress; otherwise the goal is listed without
        // moving it.
        if (mode == 0) {
            solver.pairProgress[side] = score[side];
        }
        solver.addGoal(playerId);
        // Past 32 goals the scorer is still counted but no longer listed.
        if (goalCount < scorerNames.length) {
            scorerNames[goalCount] = BattleSolver.getName(playerId);
            goalScores[goalCount][0] = score[0];
            goalScores[goalCount][1] = score[1];
            // Marks the goals of the user's own side.
            userGoals[goalCount] = solver.pairSlots[side] == solver.hero;
            goalCount++;
        }
    }

    // the match's phase: 1 the shoot-out; 0 ends it
    public final void setPhase(int phase) {
        matchPhase = phase;
        penaltyShootout = phase == 1;
    }

    // Leaves the menus for the match: a new one from the standings, or the running one again.
    private void enterMatch() {
        if (!inMatch) {
            kickOffMatch();
            return;
        }
        // back from the pause or card screens: the screens above the match's mark are dropped
        while (!history.isEmpty()) {
            int[] top = (int[]) history.lastElement();
            history.removeElementAt(history.size() - 1);
            if (top[0] == MATCH_SCREEN) {
                break;
            }
        }
        // swaps made on the lineup come on to the pitch
        fillTeam(humanTeam);
        // Arrows held or let go in the menus do not steer.
        mode = 0;
        heldKeys = 0;
    }

    // The user's match between pairSlots[0] (team 0) and pairSlots[1] (team 1).
    private void kickOffMatch() {
        fullTime = 0;
        half = 0;
        halfTicks = 0;
        matchClock = 0;
        addedTicks = 0;
        homeGoals = awayGoals = 0;
        goalCount = 0;
        swapCount = 0;
        heldKeys = 0;
        quitRequested = false;
        resultKind = 0;
        homeKicks = awayKicks = 0;
        shootOutGoals = new int[2];
        setPhase(0);
        solver.pairProgress = new int[2];
        // each match records its own score, unless its own result is forced
        solver.resultForced = false;
        // a cup's win and a season's final won are a cup won: the result screen hands them on
        // to its own screen
        solver.autoPlay = gameType == 4 || solver.roundStage() == 3;
        // The user plays as team 0 where the squad is the pair's first, otherwise as team 1.
        humanTeam = solver.pairSlots[0] == solver.hero ? 0 : 1;
        bottomTeam = humanTeam;
        playerSide = 0;
        // Cup option 2 makes the pitch muddy.
        muddyPitch = cupOptions[2] != 0;
        // the other two cup options' cards, as the shop offers them
        cardData[24][0] = cupOptions[0];
        // The shop's on-sale flag for cards 24 and 22 comes from cup options 0 and 1.
        cardData[22][0] = cupOptions[1];
        clearCardEffects();

        // New players each match, so nothing of the last match stays on them.
        teams = new Player[2][11];
        ball.lastHolder = null;
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                teams[t][i] = new Player(this, i);
                teams[t][i].ball = ball;
                teams[t][i].animator = new Animator();
            }
        }
        // each player's marker and nearest mate until the players look around for themselves
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                teams[t][i].nearestOpponent = teams[1 - t][i];
                // (i + 1) % 10 keeps the keeper out: player 9's mate is player 0, and the keeper's
                // is player 1.
                teams[t][i].nearestMate = teams[t][(i + 1) % 10];
            }
        }
        for (int t = 0; t < 2; t++) {
            // the user's formation, and one by squad for the other side
            int[][] groups = formations[t == humanTeam ? formationIndex : solver.pairSlots[t].order % formations.length];
            int i = 0;
            // The keeper's group, the last, is skipped, and the other side's formation is its
            // order modulo four. Outfield players are numbered from the defenders forward: in the
            // first formation 0-3 defend, 4-7 play midfield, and 8 and 9 lead the attack.
            for (int j = groups.length - 2; j >= 0; j--) {
                for (int k = 0; k + 1 < groups[j].length && i < 10; k += 2) {
                    // forwards never drop behind halfway; the wide midfielders take wing passes
                    byte role = (byte) (j == 0 ? 0 : (j == 1 && k == 0 ? 1 : (j == 1 && k + 2 >= groups[j].length ? 2 : 4)));
                    // Role 0 for forwards, 1 for the first midfielder, 2 for the last, 4 for the
                    // rest.
                    teams[t][i].reset(groups[j][k], groups[j][k + 1], role, t, true);
                    i++;
                }
                // the last midfielder takes corners and throw-ins
                if (j == 1) {
                    // The last midfielder's index, 7 in the first formation.
                    setPieceTakers[t][3] = i - 1;
                }
            }
            teams[t][10].placeOnField(t);
            // Penalties by player 9 and the kick-off by player 8, both forwards in every
            // formation; goal kicks by the keeper.
            setPieceTakers[t][0] = 9;
            setPieceTakers[t][1] = 8;
            setPieceTakers[t][2] = 10;
            fillTeam(t);
            // The other side plays one of four tactics at random.
            tactics[t] = t == humanTeam ? 0 : randomInt(4);
            attackBias[t] = defenceBias[t] = 0;
            formationSpread[t] = 100;
            sendOffs[t] = 0;
            sentOffPlayer[t] = -1;
        }
        // Either team may kick off; the other one kicks off the second half.
        kickOffTeam = randomInt(2);
        startKickOff(kickOffTeam, true);
        inMatch = true;
        mode = 0;
    }

    // the squad's players on the team: ids 1-10 outfield, id 0 in goal
    private void fillTeam(int t) {
        Squad squad = solver.pairSlots[t];
        for (int i = 0; i < 11; i++) {
            // Squad id 0 is the keeper, on player 10; ids 1 to 10 fill players 0 to 9.
            short id = squad.ids[i == 10 ? 0 : i + 1];
            int[] stats = new int[7];
            for (int s = 0; s < 6; s++) {
                stats[s] = BattleSolver.getStat(id, s);
            }
            // The id rides along as the seventh stat.
            stats[6] = id;
            teams[t][i].setPlayer(BattleSolver.getName(id), stats, t);
        }
    }

    // Both teams walk to their places (from off the pitch after a break) for the team's kick-off.
    private void startKickOff(int team, boolean fromOutside) {
        attackingTeam = teams[team];
        lastAttackingTeam = attackingTeam;
        // The centre spot of the 300 by 440 pitch.
        ball.setPosition(150, 220);
        freeKick = cornerPending = goalKickPending = throwInPending = wallActive = false;
        penaltyPending = false;
        wallMask = 0;
        for (int t = 0; t < 2; t++) {
            formationX[t] = t == bottomTeam ? 300 : 0;
            for (int i = 0; i < 10; i++) {
                Player p = teams[t][i];
                p.reset(p.homeX, p.homeY, p.role, t, fromOutside);
                // After a goal the players walk from where they stand.
                if (!fromOutside && p.state != -3) {
                    p.state = 4;
                    p.atTarget = false;
                }
            }
            teams[t][10].placeOnField(t);
        }
        // While walkOn holds, the clock, steering and chase wait; rules hands over the ball once
        // everyone is placed.
        walkOn = true;
        matchMessage = matchText(KICK_OFF);
        // At 0 the message set here stays up instead of timing out.
        displayTimer = 0;
    }

    // one frame of the match
    private void matchFrame() {
        if (inputDelay > 0) {
            inputDelay--;
        }
        Player steered = selectedPlayer;
        // Read before the players move, so steer places the steered player from where it was and
        // undoes its own run of this frame.
        int fromX = steered == null ? 0 : steered.fixX;
        int fromY = steered == null ? 0 : steered.fixY;
        for (int t = 0; t < 2; t++) {
            if (superTimers[t] > 0) {
                superTimers[t]--;
            }
            // When pressing ends, the user's players chasing in state 2 stop.
            if (pressTimers[t] > 0 && --pressTimers[t] == 0) {
                for (int i = 0; i < 10; i++) {
                    if (t == humanTeam && teams[t][i].state == 2) {
                        teams[t][i].state = 0;
                    }
                }
            }
            for (int i = 0; i < 10; i++) {
                teams[t][i].update();
            }
            teams[t][10].updateKeeper(ball);
        }
        steer(steered, fromX, fromY);
        ball.updatePhysics();
        chase();
        rules();
        for (int t = 0; t < 2; t++) {
            // the team's shape follows the ball up and down the pitch
            int shift = (ball.posY - 220) * 3 / 4;
            // Ball at y 420 gives a shift of 150: the bottom team's shape sits at 460, its most,
            // and the top team's at 150.
            formationY[t] = t == bottomTeam ? 440 + Math.max(-160, Math.min(20, shift)) : Math.max(-20, Math.min(160, shift));
        }
        for (int i = 0; i < particles.length; i++) {
            int[] p = particles[i];
            if (p[7] > 0) {
                p[0] += p[3];
                p[1] += p[4];
                // Height moves by -vz each frame, and vz falls by 64, a quarter of a pixel.
                p[2] -= p[5];
                p[5] -= 64;
                p[7]--;
            }
        }
        // During the walk on the message stays.
        if (displayTimer > 0 && --displayTimer == 0 && !walkOn) {
            matchMessage = null;
        }
        clock();
        if (fullTime == 1) {
            endMatch();
        }
    }

    // The arrows move the steered player in place of its own run.
    private void steer(Player p, int fromX, int fromY) {
        // 1 right, -1 left, 0 with both or neither held.
        int dx = ((heldKeys >> RIGHT) & 1) - ((heldKeys >> LEFT) & 1);
        int dy = ((heldKeys >> DOWN) & 1) - ((heldKeys >> UP) & 1);
        if (p == null || (dx == 0 && dy == 0) || walkOn || inputDelay > 0) {
            return;
        }
        // Only states 0, 1 (holding), 2 (chasing) and -2 are steered.
        if (p.state != 0 && p.state != 1 && p.state != 2 && p.state != -2) {
            return;
        }
        // Diagonals move at 7/10 of the speed, near 1/√2, so they are no faster: speed 256 gives
        // 179.
        int step = dx != 0 && dy != 0 ? p.speed * 7 / 10 : p.speed;
        // Kept on the pitch, 0 to 300 by 0 to 440, in 8.8 fixed point.
        p.fixX = Math.max(0, Math.min(300 << 8, fromX + dx * step));
        p.fixY = Math.max(0, Math.min(440 << 8, fromY + dy * step));
        p.posX = p.fixX >> 8;
        p.posY = p.fixY >> 8;
        p.dir = p.computeDirection(p.dir, 0, 0, dx, dy);
        if (dy == 0) {
            // A sideways move faces straight right (2) or left (6) of the eight directions.
            p.dir = dx > 0 ? 2 : 6;
        }
    }

    // the other side's nearest player goes for a loose ball or the user's holder
    private void chase() {
        int t = 1 - humanTeam;
        // No chase while the other side holds the ball, during the walk on, or before a penalty.
        if (walkOn || penaltyPending || (ball.holder != null && ball.holder.team == t)) {
            return;
        }
        Player nearest = null;
        for (int i = 0; i < 10; i++) {
            Player p = teams[t][i];
            if (p.state == 2) {
                // One chaser at a time: one already in state 2 keeps the chase.
                return;
            }
            // Players in a wall stay in it.
            if (p.state == 0 && p.wallBit == 0 && (nearest == null || p.distanceSquared(ball) < nearest.distanceSquared(ball))) {
                nearest = p;
            }
        }
        // No chase before a set piece is taken.
        if (nearest != null && !freeKick && !cornerPending && !throwInPending && !goalKickPending) {
            nearest.state = 2;
        }
    }

    // The game's own rules: the kick-off, the penalty's kick, goals, balls out of play,
    // sending-offs and injuries.
    private void rules() {
        if (walkOn) {
            boolean placed = true;
            for (int t = 0; t < 2; t++) {
                for (int i = 0; i < 10; i++) {
                    Player p = teams[t][i];
                    // Sent-off players count as placed.
                    placed &= p.atTarget || p.state == -3;
                }
            }
            if (placed) {
                walkOn = false;
                for (int t = 0; t < 2; t++) {
                    for (int i = 0; i < 10; i++) {
                        if (teams[t][i].state == 4) {
                            teams[t][i].state = 0;
                        }
                    }
                }
                // The attacking team's kick-off holder, setPieceTakers [1].
                Player holder = attackingTeam[setPieceTakers[attackingTeam[0].team][1]];
                ball.holder = holder;
                holder.state = 1;
                kickoffPass = true;
            }
            return;
        }
        if (penaltyPending) {
            Player taker = attackingTeam[penaltyTaker];
            Player keeper = teams[1 - taker.team][10];
            if (taker.state == 10 && taker.atTarget && (keeper.state != 10 || keeper.timer == -10)) {
                penaltyPending = false;
                // the user aims with left and right; the other side picks a corner
                int aim = ((heldKeys >> RIGHT) & 1) - ((heldKeys >> LEFT) & 1);
                // The user's aim is 135, 150 or 165, and the other side's any of 135 to 165, all
                // inside the posts at 128 and 172.
                aimX = taker.team == humanTeam ? 150 + aim * 15 : 135 + randomInt(31);
                taker.state = 11;
            }
        }
        // Tested first, so a ball past a corner counts as over the goal line.
        if (ball.posY < 0 || ball.posY > 440) {
            goalLine();
        }
        else if ((ball.posX < 0 || ball.posX > 300) && !penaltyShootout && !throwInPending && !cornerPending) {
            Player last = ball.lastHolder;
            // To the side that did not touch it last, or team 0 where nobody has.
            int team = last == null ? 0 : 1 - last.team;
            // Placed on the touch line itself, which is in play, so it is not out again next
            // frame.
            throwIn(team, ball.posX < 0 ? 0 : 300, ball.posY);
        }
        for (int t = 0; t < 2; t++) {
            // A sending-off is counted and announced once.
            if (sentOffPlayer[t] >= 0) {
                sendOffs[t]++;
                sentOffPlayer[t] = -1;
                say(SENT_OFF);
            }
            for (int i = 0; i < 11; i++) {
                // Said when a player goes down, not on every frame while down.
                if (teams[t][i].downed && !wasDowned[t][i]) {
                    say(INJURED);
                }
                wasDowned[t][i] = teams[t][i].downed;
            }
        }
    }

    // The ball is over a goal line: a goal between the posts and under the bar; otherwise a
    // corner where the defending side touched it last, or a goal kick.
    private void goalLine() {
        // the goal at y 0 is defended by the team that does not play towards the bottom
        int defending = ball.posY < 0 ? 1 - bottomTeam : bottomTeam;
        int scoring = 1 - defending;
        // Strictly between the posts, x 129 to 171, and lower than the bar.
        if (ball.posX > POST_LEFT && ball.posX < POST_RIGHT && ball.height < CROSSBAR) {
            if (scoring == 0) {
                homeGoals++;
            }
            else {
                awayGoals++;
            }
            scoringTeam = scoring;
            recordGoal(ball.playerId, scoring);
            playFeedback(scoring, (byte) 30, (byte) 30, true);
            if (penaltyShootout) {
                shootOutGoals[scoring]++;
                // In the shoot-out a goal only counts; the ball is set behind the line and no
                // kick-off follows.
                ball.setPosition(150, ball.posY < 0 ? -20 : 460);
                return;
            }
            // The team that conceded kicks off.
            startKickOff(defending, false);
            matchMessage = matchText(GOAL);
            return;
        }
        if (penaltyShootout) {
            ball.setPosition(150, ball.posY < 0 ? -20 : 460);
            return;
        }
        Player last = ball.lastHolder;
        if (last != null && last.team == defending) {
            // Corners at x 0 or 299 and y 1 or 439, just inside the lines, so the ball is not out
            // again next frame.
            corner(scoring, ball.posX < 150 ? 0 : 299, ball.posY < 0 ? 1 : 439);
        }
        else {
            // y 20 or 420, inside the pitch.
            goalKick(defending, ball.posY < 0 ? 20 : 420);
        }
    }

    private void corner(int team, int x, int y) {
        // Corners and throw-ins share waiting state 6.
        setPiece(team, x, y, 6);
        cornerPending = true;
        say(CORNER);
    }

    private void throwIn(int team, int x, int y) {
        setPiece(team, x, y, 6);
        throwInPending = true;
        say(THROW_IN);
    }

    // the keeper takes the goal kick from the goal area, the others wait in state 8
    private void goalKick(int team, int y) {
        // From x 120 or 180 at random.
        setPiece(team, 150 + (randomInt(2) == 0 ? -30 : 30), y, 8);
        goalKickPending = true;
        if (setPieceTakers[team][2] == 10) {
            // The keeper, as taker, goes to state -6 to take it.
            teams[team][10].state = -6;
        }
        say(GOAL_KICK);
    }

    // the ball on its spot, and every outfield player to the set piece's state
    private void setPiece(int team, int x, int y, int state) {
        ball.setPosition(x, y);
        ballSpotX = x;
        ballSpotY = y;
        attackingTeam = teams[team];
        lastAttackingTeam = attackingTeam;
        // A set piece ends any free kick still waiting.
        freeKick = false;
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 10; i++) {
                if (teams[t][i].state != -3) {
                    // Set at once, where a free kick only leaves it pending.
                    teams[t][i].state = state;
                }
            }
        }
    }

    // The clock runs on the half's frames and on addedTicks; at the end of a half the teams
    // change ends, at the end of the match a shoot-out follows where the match needs a winner.
    private void clock() {
        // The clock stops during the walk on and the shoot-out.
        if (walkOn || penaltyShootout) {
            return;
        }
        halfTicks++;
        int ticks = halfTicks + addedTicks;
        // Capped at 45 a half, so the second half shows 45 to 90.
        matchClock = half * HALF + Math.min(HALF, ticks / MINUTE);
        // 1125 frames, 45 seconds, with addedTicks counted towards it.
        if (ticks < HALF * MINUTE) {
            return;
        }
        addedTicks = 0;
        halfTicks = 0;
        if (half == 0) {
            half = 1;
            // the cards' switches end with the half
            clearCardEffects();
            // The teams change ends; playerSide follows the user's end, 0 at the bottom and 4 at
            // the top.
            bottomTeam = 1 - bottomTeam;
            playerSide = humanTeam == bottomTeam ? 0 : 4;
            startKickOff(1 - kickOffTeam, true);
            matchMessage = matchText(HALF_TIME);
            return;
        }
        // A cup match and round 14 need a winner.
        boolean needsWinner = gameType == 4 || BattleSolver.round == 14;
        if (needsWinner && homeGoals == awayGoals) {
            setPhase(1);
            matchMessage = matchText(SHOOT_OUT);
            // Team 0 kicks first.
            shootOutKick(0, 0);
            return;
        }
        fullTime = 1;
    }

    // the cards' switches off: no team favoured, frozen, handicapped or shooting on its own
    private void clearCardEffects() {
        favouredTeam = handicapTeam = -1;
        handicap = wingPass = skipAnimation = boostArmed = boostKept = false;
        for (int t = 0; t < 2; t++) {
            frozenTeams[t] = autoShot[t] = false;
            superTimers[t] = pressTimers[t] = 0;
            boosts[t] = new int[4];
        }
    }

    // the team's next kick of the shoot-out, from its players in turn
    private void shootOutKick(int team, int taken) {
        attackingTeam = teams[team];
        // Players 9, 8, down to 0 in turn, then 9 again, so the keeper never takes one.
        Player taker = attackingTeam[9 - (team == 0 ? homeKicks : awayKicks) % 10];
        fouledPlayer = taker;
        awardFreeKick(attackingTeam, true);
        penaltyTaker = taker.index;
        teams[team][10].state = 10;
    }

    // The final whistle: the goals are the pair's result, unless a result was forced.
    private void endMatch() {
        // A forced result keeps the goals already set.
        if (!solver.resultForced) {
            solver.pairSlots[0].goals = homeGoals;
            solver.pairSlots[1].goals = awayGoals;
        }
        inMatch = false;
        setPhase(0);
        matchMessage = null;
        // Mode 1 stops the match frames; screen 502 shows the result.
        mode = 1;
        changeScreen(502);
    }

    // a key during the match
    private void matchKey(int key) {
        if (key == SOFT_LEFT || key == KEY_STAR) {
            // the pause menu, or the cards; either returns to the match
            mode = 1;
            // The mark under the menu lets popState and enterMatch find the way back to the match.
            history.addElement(new int[]{MATCH_SCREEN, 0});
            changeScreen(key == SOFT_LEFT ? 500 : 501);
            return;
        }
        Player p = selectedPlayer;
        if (p == null || walkOn || inputDelay > 0 || p.state == -3) {
            return;
        }
        boolean holding = ball.holder == p;
        int action = actionOf(key);
        short code = -1;
        Player receiver = null;
        if (action == FIRE) {
            if (holding) {
                // Fire with the ball: action 6 before progress 110, 0 from then on.
                code = p.getProgress() < 110 ? (short) 6 : 0;
                receiver = p.bestPass;
            }
            else {
                // Without the ball: 12 within 24 pixels of a ball the other side holds (576 is 24
                // squared), else 10.
                code = ball.holder != null && ball.holder.team != p.team && p.distanceSquared(ball) < 576 ? (short) 12 : 10;
            }
        }
        else if (key == KEY_NUM1) {
            code = holding ? (short) 2 : 11;
            receiver = p.bestPass;
        }
        else if (key == KEY_NUM3) {
            code = holding ? (short) 3 : 10;
        }
        else if (key == KEY_NUM7) {
            code = holding ? (short) 1 : 7;
            receiver = p.bestPass;
        }
        else if (key == KEY_NUM9) {
            code = holding ? (short) 5 : 8;
        }
        else if (key == KEY_NUM0 && holding) {
            code = 13;
        }
        else if (key == KEY_POUND && holding) {
            code = 9;
        }
        // Codes below 7 need the ball; 7 and up also work for a player without it.
        if (code >= 0 && (holding || code >= 7)) {
            p.handleAction(code, receiver);
        }
    }

    private String matchText(int n) {
        return getText(textTable, MATCH_TEXTS + n, 0);
    }

    // a message over the match for two seconds
    private void say(int n) {
        matchMessage = matchText(n);
        // 50 frames at 40 ms make the two seconds.
        displayTimer = 50;
    }

    // Draws the pitch around the ball, the players in their kits, the ball and its shadow, the
    // particles, the score, the clock and the message.
    private void drawMatch(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        // The camera follows the ball but shows at most 20 pixels beyond the sides and 30 beyond
        // the goal lines: on a 176-wide screen the left edge stays within -20 and 144.
        int camX = Math.max(-20, Math.min(320 - w, ball.posX - w / 2));
        int camY = Math.max(-30, Math.min(470 - h, ball.posY - h / 2));
        g.setColor(muddyPitch ? 0x5A6B2A : 0x2E8B3A);
        g.fillRect(0, 0, w, h);
        g.setColor(muddyPitch ? 0x6B7A34 : 0x34994A);
        // Stripes 40 high, every 80.
        for (int y = 0; y < 440; y += 80) {
            g.fillRect(-camX, y - camY, 300, 40);
        }
        g.setColor(0xFFFFFF);
        g.drawRect(-camX, -camY, 300, 440);
        g.drawLine(-camX, 220 - camY, 300 - camX, 220 - camY);
        g.drawArc(150 - 30 - camX, 220 - 30 - camY, 60, 60, 0, 360);
        for (int end = 0; end < 2; end++) {
            int line = end == 0 ? 0 : 440;
            int dir = end == 0 ? 1 : -1;
            // Math.min gives the top of a box that reaches into the pitch from either goal line:
            // the penalty area 180 by 90, the goal area 80 by 30.
            g.drawRect(60 - camX, Math.min(line, line + dir * 90) - camY, 180, 90);
            g.drawRect(110 - camX, Math.min(line, line + dir * 30) - camY, 80, 30);
            // The goal, 8 deep behind the line, between the posts.
            g.drawRect(POST_LEFT - camX, Math.min(line, line - dir * 8) - camY, POST_RIGHT - POST_LEFT, 8);
            // The penalty spot, 79 from the line.
            g.fillRect(150 - 1 - camX, line + dir * 79 - camY, 2, 2);
        }
        int homeKit = 0;
        for (int t = 0; t < 2; t++) {
            Squad squad = solver.pairSlots[t];
            // A squad with two colours of its own wears the first; otherwise team 0 wears its home
            // colour and team 1 its away one.
            int kit = squad.colors[0] != squad.colors[1] ? squad.colors[0] : (t == 0 ? squad.homeColors[0] : squad.awayColors[0]);
            if (t == 1 && looksLike(kit, homeKit)) {
                // the away team changes to its other kit, or to white or black where that clashes
                // too, so that the two teams are told apart
                kit = squad.colors[0] != squad.colors[1] ? squad.colors[1] : squad.homeColors[0];
                // Where the other kit clashes too, white, or black against a white home kit.
                if (looksLike(kit, homeKit)) {
                    kit = looksLike(homeKit, 0xFFFFFF) ? 0x000000 : 0xFFFFFF;
                }
            }
            homeKit = kit;
            for (int i = 0; i < 11; i++) {
                Player p = teams[t][i];
                int x = p.posX - camX;
                // Players in the air are drawn higher by their height.
                int y = p.posY - camY - (p.height >> 8);
                // Keepers wear keeperColors, indexed by team.
                g.setColor(i == 10 ? squad.keeperColors[t] : kit);
                g.fillArc(x - 3, y - 6, 7, 7, 0, 360);
                g.setColor(p.downed ? 0xFF0000 : 0x000000);
                g.drawArc(x - 3, y - 6, 7, 7, 0, 360);
                g.setColor(0xF0C8A0);
                g.fillRect(x - 1, y - 9, 3, 3);
                if (p == selectedPlayer && t == humanTeam) {
                    g.setColor(0xFFFF00);
                    g.drawLine(x - 3, y - 12, x + 3, y - 12);
                    g.drawLine(x, y - 12, x, y - 10);
                }
            }
        }
        int bx = ball.posX - camX;
        int by = ball.posY - camY;
        g.setColor(0x1E5A28);
        // The shadow stays on the ground; the ball rises above it by its height.
        g.fillArc(bx - 2, by - 1, 4, 3, 0, 360);
        g.setColor(0xFFFFFF);
        g.fillArc(bx - 2, by - 2 - (ball.height >> 8), 4, 4, 0, 360);
        for (int i = 0; i < particles.length; i++) {
            int[] p = particles[i];
            if (p[7] > 0) {
                g.setColor(p[6]);
                // Size -1 draws a dot of one pixel, others two.
                int size = p[8] > 0 ? 2 : 1;
                g.fillRect((p[0] >> 8) - camX, (p[1] >> 8) - camY - (p[2] >> 8), size, size);
            }
        }

        g.setFont(FONT);
        int lineH = FONT.getHeight() + 2;
        g.setColor(0x000000);
        g.fillRect(0, 0, w, lineH);
        g.setColor(0xFFFFFF);
        g.drawString(solver.pairSlots[0].code + " " + homeGoals + " - " + awayGoals + " " + solver.pairSlots[1].code, 2, 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(matchClock + "'", w - 2, 1, Graphics.RIGHT | Graphics.TOP);
        if (matchMessage != null) {
            g.setFont(BOLD);
            g.setColor(0x000000);
            // Drawn twice, one pixel apart, for a shadow under the gold.
            g.drawString(matchMessage, w / 2 + 1, h / 3 + 1, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xFFD040);
            g.drawString(matchMessage, w / 2, h / 3, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // two kits look the same where their colours differ by less than 100 over the three channels
    private static boolean looksLike(int a, int b) {
        int d = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            d += Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF));
        }
        // 0xD01010 against 0xC01818 differs by 16 + 8 + 8 = 32, so the two look the same.
        return d < 100;
    }

    // ---------------------------------------------------------------- drawing

    protected final void paint(Graphics g) {
        if (mode == 0 && inMatch) {
            drawMatch(g);
            return;
        }
        int w = getWidth();
        int h = getHeight();
        g.setColor(bgColor);
        g.fillRect(0, 0, w, h);
        g.setFont(FONT);
        int lineH = FONT.getHeight() + 2;

        if (loading) {
            g.setColor(0xFFFFFF);
            g.drawString(getText(textTable, LOADING_TEXT, 0), w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
            return;
        }

        // header
        int y = 2;
        if (headers != null) {
            g.setColor(0x000000);
            // The header band fits the bold title and a line under it.
            g.fillRect(0, 0, w, BOLD.getHeight() + lineH + 4);
            g.setFont(BOLD);
            g.setColor(0xFFD040);
            g.drawString(headers[0], w / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += BOLD.getHeight();
            g.setFont(FONT);
            if (headers.length > 1) {
                g.setColor(0xFFFFFF);
                g.drawString(headers[1], w / 2, y, Graphics.HCENTER | Graphics.TOP);
            }
            y += lineH + 4;
        }
        g.setColor(0xC0E0FF);
        if (statusLines != null) {
            g.drawString(statusLines[0], w / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += lineH;
        }
        if (infoLines != null) {
            g.drawString(infoLines[0] + infoLines[1], 4, y, Graphics.LEFT | Graphics.TOP);
            y += lineH;
        }
        if (teamLabels != null) {
            // the two teams either side of the centred middle label, or one under the other where
            // either side would reach it
            g.setColor(0xFFFFFF);
            // Both sides take the wider one's width, so the middle stays centred: sides of 50 and
            // 40 with a middle of 30 need 146 pixels.
            if (2 * Math.max(FONT.stringWidth(teamLabels[0]), FONT.stringWidth(teamLabels[2])) + FONT.stringWidth(teamLabels[1]) + 16 <= w) {
                g.drawString(teamLabels[0], 4, y, Graphics.LEFT | Graphics.TOP);
                g.drawString(teamLabels[1], w / 2, y, Graphics.HCENTER | Graphics.TOP);
                g.drawString(teamLabels[2], w - 4, y, Graphics.RIGHT | Graphics.TOP);
                y += lineH;
            }
            else {
                for (int i = 0; i < 3; i++) {
                    g.drawString(teamLabels[i], w / 2, y, Graphics.HCENTER | Graphics.TOP);
                    y += lineH;
                }
            }
        }
        if (resultText != null) {
            g.setColor(0xFFD040);
            g.drawString(resultText, w / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += lineH;
        }

        int bottom = h - lineH - 2;
        if (footerLines != null) {
            bottom -= lineH;
            g.setColor(0xC0E0FF);
            // a footer held visible shows the price of the player in the highlighted squad slot
            int slot = itemIndex - 1;
            // Item 0 comes before the slots, so item 3 shows slot 2; an empty slot shows no price.
            String value = !footerShowsPrice ? footerLines[1] : slot >= 0 && pickSlots[slot] >= 0 ? "" + priceOf(pickSlots[slot]) : "";
            g.drawString(footerLines[0] + " " + value, 4, bottom, Graphics.LEFT | Graphics.TOP);
        }
        if (shirtImage != null) {
            g.drawImage(shirtImage, w / 2, bottom - 4, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (viewMode == 5) {
            drawLineup(g, y, bottom, lineH);
        }
        else if (viewMode != 0 && viewMode != 4 && choices != null) {
            drawItems(g, y, bottom, lineH);
        }

        // soft keys
        g.setColor(0x000000);
        g.fillRect(0, h - lineH, w, lineH);
        g.setColor(0xFFFFFF);
        // An open message box shows its own soft-key labels.
        int left = messageLines != null ? messageLeft : leftLabel;
        int right = messageLines != null ? messageRight : rightLabel;
        g.drawString(getText(textTable, LABELS + left, 0), 2, h - 1, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(getText(textTable, LABELS + right, 0), w - 2, h - 1, Graphics.RIGHT | Graphics.BOTTOM);

        if (messageLines != null) {
            drawMessage(g, w, h, lineH);
        }
    }

    // the rows of the items; the list scrolls to keep the current item in view
    private void drawItems(Graphics g, int top, int bottom, int lineH) {
        // the game thread may build the next screen meanwhile: this draws the arrays it read first
        int[][] choices = this.choices;
        String[][] optionLists = this.optionLists;
        int[] kinds = this.kinds;
        if (choices == null || optionLists == null || kinds == null) {
            return;
        }
        // The shortest of the three, in case they were read across a change.
        int count = Math.min(choices.length, Math.min(optionLists.length, kinds.length));
        int w = getWidth();
        Vector rows = new Vector();
        int first = 0;
        for (int i = 0; i < count; i++) {
            // The current item's first row.
            if (i == itemIndex) {
                first = rows.size();
            }
            String[] labels = optionLists[i];
            if (kinds[i] == TEXT || (kinds[i] == ROW && labels.length == 1 && FONT.stringWidth(labels[0]) > w - 8)) {
                // lines of text, and a single label too long for one row, are wrapped
                for (int k = 0; k < labels.length; k++) {
                    wrap(rows, i, labels[k], w - 8);
                }
            }
            else {
                // No text: the row is drawn from the item's labels.
                rows.addElement(new Object[]{new Integer(i), null});
            }
        }
        // At least one row, even on a very short screen.
        int visible = Math.max(1, (bottom - top) / lineH);
        boolean select = viewMode == 1 || viewMode == 3 || viewMode == 5;
        int from;
        if (select) {
            // The current item is kept near the middle: with 20 rows, 7 visible and the current at
            // row 15, rows 12 to 18 are shown.
            from = Math.max(0, Math.min(first - visible / 2, rows.size() - visible));
        }
        else {
            // Clamped here, where the row count is known, so scrolling down stops at the last
            // page.
            scrollRow = Math.min(scrollRow, Math.max(0, rows.size() - visible));
            from = scrollRow;
        }
        int y = top;
        for (int r = from; r < rows.size() && r < from + visible; r++) {
            Object[] row = (Object[]) rows.elementAt(r);
            int i = ((Integer) row[0]).intValue();
            int flags = choices[i][0];
            if (select && i == itemIndex) {
                g.setColor(0x3060A0);
                g.fillRect(2, y - 1, w - 4, lineH);
            }
            int colour = 0xFFFFFF;
            // Both bits set grey the item; otherwise bit 32 makes it gold.
            if ((flags & 0x28000000) == 0x28000000) {
                colour = 0x808080;
            }
            else if ((flags & 32) != 0) {
                colour = 0xFFD040;
            }
            g.setColor(colour);
            String[] labels = optionLists[i];
            if (row[1] != null) {
                // text lines are a page's paragraphs, or a list's single-line items
                g.drawString((String) row[1], select ? w / 2 : 4, y, (select ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
            }
            else if (kinds[i] == PICKER) {
                g.drawString("< " + labels[choices[i][2]] + " >", w / 2, y, Graphics.HCENTER | Graphics.TOP);
            }
            else if (labels.length == 1) {
                g.drawString(labels[0], select ? w / 2 : 4, y, (select ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
            }
            else if (labels.length == 2) {
                g.drawString(labels[0], 4, y, Graphics.LEFT | Graphics.TOP);
                g.drawString(labels[1], w - 4, y, Graphics.RIGHT | Graphics.TOP);
            }
            else {
                // the side columns are cut short of the middle one
                int side = (w - FONT.stringWidth(labels[1])) / 2 - 8;
                // Each side gets half of what the middle leaves, less 8 pixels of gap.
                g.drawString(fit(labels[0], side), 4, y, Graphics.LEFT | Graphics.TOP);
                g.drawString(labels[1], w / 2, y, Graphics.HCENTER | Graphics.TOP);
                g.drawString(fit(labels[2], side), w - 4, y, Graphics.RIGHT | Graphics.TOP);
            }
            // a ticked option
            if ((flags & 0x1C) == 0x1C) {
                // Ticked means bits 4, 8 and 16 all set.
                g.fillRect(w - 10, y + 3, 6, 6);
            }
            y += lineH;
        }
    }

    // The user's players over the formation: the first eleven on their spots, from the keeper
    // forward, the others listed below; the cursor's player is framed, the inspected one's stats
    // shown.
    private void drawLineup(Graphics g, int top, int bottom, int lineH) {
        int w = getWidth();
        Squad hero = solver.hero;
        // Two rows under the pitch: the reserves, then the name.
        int subsTop = bottom - lineH * 2;
        g.setColor(0x2E7D32);
        g.fillRect(0, top, w, subsTop - top);
        g.setColor(0xFFFFFF);
        g.drawRect(4, top + 2, w - 9, subsTop - top - 5);
        int[][] groups = formations[formationIndex];
        int slot = 0;
        // From the last group, the keeper, forward, so slot 0 is the keeper.
        for (int j = groups.length - 1; j >= 0; j--) {
            for (int k = 0; k + 1 < groups[j].length && slot < hero.size; k += 2) {
                // spots are 0..300 across and 0..220 from the own goal, which is at the bottom
                int x = 4 + groups[j][k] * (w - 8) / 300;
                // Spots are turned over so the own goal, y 0, is at the bottom; across, x 150 on a
                // 176-wide screen comes to 88.
                int y = subsTop - 8 - groups[j][k + 1] * (subsTop - top - 16) / 220;
                drawLineupPlayer(g, slot, x, y);
                slot++;
            }
        }
        int x = 4;
        for (; slot < hero.size; slot++) {
            drawLineupPlayer(g, slot, x + 4, subsTop + lineH / 2);
            // The reserves are spread over the width; max keeps a squad of 11 or fewer from
            // dividing by 0.
            x += (w - 8) / Math.max(1, hero.size - 11);
        }
        // the name of the player under the cursor
        g.setColor(0xFFD040);
        // itemIndex counts players here.
        g.drawString(BattleSolver.getName(hero.ids[itemIndex]), w / 2, subsTop + lineH, Graphics.HCENTER | Graphics.TOP);
        if (detailShown && detailIndex >= 0 && detailLines != null) {
            int boxH = lineH * 3 + 4;
            g.setColor(0x000000);
            g.fillRect(2, top, w - 4, boxH);
            g.setColor(0xFFD040);
            g.drawString(detailTitle, w / 2, top + 1, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xFFFFFF);
            g.drawString(spacer, w / 2, top + 1 + lineH, Graphics.HCENTER | Graphics.TOP);
            StringBuffer stats = new StringBuffer();
            for (int i = 0; i < detailLines.length; i++) {
                stats.append(detailLines[i]).append(i < detailLines.length - 1 ? "  " : "");
            }
            g.drawString(stats.toString(), w / 2, top + 1 + lineH * 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawLineupPlayer(Graphics g, int slot, int x, int y) {
        short id = solver.hero.ids[slot];
        g.setColor(slot == detailIndex ? 0xFFD040 : (solver.isFrozen(id) ? 0x808080 : 0xFFFFFF));
        g.fillArc(x - 3, y - 3, 7, 7, 0, 360);
        // Only the first eleven are named; the reserves sit too close together.
        if (slot < 11) {
            String name = BattleSolver.getName(id);
            // The last word of the name; a name without a space shows whole.
            g.drawString(name.substring(name.lastIndexOf(' ') + 1), x, y + 4, Graphics.HCENTER | Graphics.TOP);
        }
        if (slot == itemIndex) {
            g.setColor(0xFFD040);
            g.drawRect(x - 6, y - 6, 13, 13);
        }
    }

    // the text, cut to fit the width
    private static String fit(String text, int width) {
        // One character is always kept.
        while (text.length() > 1 && FONT.stringWidth(text) > width) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    // splits a line into rows that fit the width
    private void wrap(Vector rows, int item, String text, int width) {
        Integer owner = new Integer(item);
        while (FONT.stringWidth(text) > width) {
            int cut = text.length();
            // The longest prefix that fits, one character at least, so the loop always moves on.
            while (cut > 1 && FONT.stringWidth(text.substring(0, cut)) > width) {
                cut--;
            }
            // Back to the last space within it; a word wider than the row is cut inside.
            int space = text.lastIndexOf(' ', cut);
            if (space > 0) {
                cut = space;
            }
            rows.addElement(new Object[]{owner, text.substring(0, cut)});
            // Spaces at the cut are dropped.
            text = text.substring(cut).trim();
        }
        rows.addElement(new Object[]{owner, text});
    }

    private void drawMessage(Graphics g, int w, int h, int lineH) {
        Vector rows = new Vector();
        for (int i = 0; i < messageLines.length; i++) {
            wrap(rows, 0, messageLines[i], w - 20);
        }
        int boxH = rows.size() * lineH + 12;
        // Centred on the screen, as tall as its rows plus 12.
        int top = (h - boxH) / 2;
        g.setColor(0x000000);
        g.fillRect(4, top, w - 8, boxH);
        g.setColor(0xFFD040);
        g.drawRect(4, top, w - 9, boxH - 1);
        g.setColor(0xFFFFFF);
        for (int r = 0; r < rows.size(); r++) {
            g.drawString((String) ((Object[]) rows.elementAt(r))[1], w / 2, top + 6 + r * lineH, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
