/*
 * Simulates a multi-stage competition among squads that are loaded from packed resources, and
 * keeps per-player goal and stat tables alongside it. loadData fills tilesByLevel, tileInfo,
 * nameBytes and playerGoals, and reset calls it; hero must be set before beginRound, which draws
 * 64 candidates through buildCandidates. Each matchday, advance and findPair locate the hero's
 * pairing, resolvePairs rolls the other pairs with rollOutcome and credits scorers through
 * addGoal, and endMatchday lets advanceRound move candidates on by round number. Player ids that
 * hold a row in the static tileStats table use that row's values; other ids fall back to the base
 * values in tileInfo.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class BattleSolver {
    public GameCanvas canvas;
    /**
     * Scorer table of player ids, kept in descending goal order by addGoal and sortTopIds.
     */
    public short[] rankedIds = new short[40];
    public static byte[] playerGoals;
    public static int[] levelSizes = null;
    /**
     * Per-category multipliers used by pickScorer; loadData allocates the array but fills no
     * values.
     */
    public static int[] scorerWeights = null;
    public Squad[][] tilesByLevel;
    public int currentLevel;
    public Squad hero;
    public byte phase;
    /**
     * Indexed by slot; endMatchday stores the hero's position within its level here.
     */
    public int[] history = new int[40];
    /**
     * Key/value rows of {key, val}, grown one row at a time by putPair.
     */
    public static int[][] pairs = new int[0][];
    public static byte[] nameBytes;
    // three bytes per id: name length, category, rating
    public static byte[] tileInfo;
    public int turnCount;
    public int slot;
    public int pendingCount;
    /**
     * One row per category (0..3) and one column per stat (0..5); getStat scales a rating by these
     * percentages, and getRating divides by a row's sum.
     */
    public static final int[][] weights = {
        {50, 30, 45, 5, 50, 10},
        {30, 50, 25, 30, 40, 20},
        {10, 25, 20, 50, 40, 35},
        {10, 10, 30, 60, 20, 50}
    };
    public Squad[] currentPairs;
    public Squad[] resultSquads;
    public byte[] resultGoals;
    public Squad[] spareTiles;
    public byte[] rawBytes;
    public Squad[] pairSlots = new Squad[2];
    public boolean autoPlay = true;
    public static Random random = null;
    /**
     * Counts the calls to beginRound since the last reset.
     */
    public static int generation = 0;
    public boolean suppressEffects;
    public int bonusSteps;
    public int penaltyCount;
    /**
     * Thirty registered-player rows: columns 0..5 hold stats, column 6 the player id or -1 when
     * the row is free, column 7 is tested by isFrozen and column 8 by isInjured.
     */
    public static int[][] tileStats = new int[30][9];
    public static String[] tileNames = new String[30];
    /**
     * Plays already made by side 0 and side 1 of the hero's pair, compared against each side's
     * goals in resolvePairs.
     */
    public int[] pairProgress = new int[2];
    public boolean canContinue = true;
    public boolean finished;
    public Squad[] candidates;
    public static int round;
    /**
     * Squads drawn from levels 0..5 in buildCandidates; only the first five entries are read
     * there, since level 5 squads all join without a draw.
     */
    public static final int[] levelQuotas = {12, 12, 12, 12, 11, 5};
    public boolean resolved;
    public boolean heroSelected = false;
    public Squad[] nextCandidates;
    /**
     * Positions, after the alphabetical sort, of the level-5 squads that loadData keeps; level 5
     * must therefore hold at least 15 squads.
     */
    public int[] levelOrder = {0, 4, 9, 1, 14};
    // 1 where the squad builder's players make the user's squad (tournament); 0 otherwise
    public static int matchMode;
    // set where the user's result was forced rather than played
    public boolean resultForced;

    public static final int getGoals(int id) {
        // Counts are stored as bytes, so getGoals returns values in -128..127.
        return playerGoals[id];
    }

    public static final void setGoals(int id, int val) {
        playerGoals[id] = (byte)val;
    }

    /**
     * Keeps rankedIds as the 40 ids with the most goals, in descending order. A new id enters
     * only by replacing the last entry, when that entry is empty (-1) or has a lower count. Counts
     * are bytes, so they wrap past 127.
     */
    public final void addGoal(int id) {
        int i;
        // The count is raised before any comparison, so the comparisons below see the new value.
        setGoals(id, getGoals(id) + 1);
        // An id already in the table only needs re-sorting, because its higher count may move it
        // up.
        for (i = 0; i < rankedIds.length; i++)
            if (rankedIds[i] == id) {
                sortTopIds();
                return;
            }
        if (rankedIds[39] == -1) {
            rankedIds[39] = (short)id;
            sortTopIds();
            return;
        }
        // Only the last entry is challenged; since the table is sorted, that entry has the lowest
        // count.
        if (getGoals(rankedIds[39]) < getGoals(id)) {
            rankedIds[39] = (short)id;
            sortTopIds();
        }
    }

    /**
     * Swap sort over all 40 entries, descending by goal count.
     */
    private void sortTopIds() {
        for (int i = 0; i < rankedIds.length; i++)
            for (int j = i; j < rankedIds.length; j++) {
                // Entries of -1 are given a count of -9999, so they sink below every real count.
                int ci = (rankedIds[i] == -1) ? -9999 : getGoals(rankedIds[i]);
                int cj = (rankedIds[j] == -1) ? -9999 : getGoals(rankedIds[j]);
                if (ci < cj) {
                    short t = rankedIds[j];
                    rankedIds[j] = rankedIds[i];
                    rankedIds[i] = t;
                }
            }

    }

    public BattleSolver(GameCanvas c, byte[] data) {
        canvas = c;
    }

    public final void loadData() {
        nameBytes = null;
        tileInfo = null;
        tilesByLevel = null;
        // The old tables are released before the new resources load, so both copies are not held
        // at once.
        System.gc();
        ByteArrayInputStream constStream = new ByteArrayInputStream(canvas.loadResource("/const"));
        DataInputStream constData = new DataInputStream(constStream);
        try {
            levelSizes = new int[6];
            for (int i = 0; i < levelSizes.length; i++)
                levelSizes[i] = constData.readByte();

            scorerWeights = new int[4];

            constData.close();
            constStream.close();
        } catch (IOException ioException) {}
        nameBytes = canvas.loadResource("/plyn");
        tileInfo = canvas.loadResource("/plys");
        // Turns each stored category byte v into 3 - v, so a stored 0 becomes category 3; loadData
        // must run only once per loaded tileInfo, because a second pass would undo the mapping.
        for (int i = 1; i < tileInfo.length; i += 3)
            tileInfo[i] = (byte)(3 - tileInfo[i]);

        byte[] tmsBytes = canvas.loadResource(canvas.langPrefix + "tms");
        tilesByLevel = new Squad[levelSizes.length][];
        // Next free index within each level, advanced as squads are read.
        int[] filled = new int[levelSizes.length];
        for (int i = 0; i < levelSizes.length; i++) {
            tilesByLevel[i] = new Squad[levelSizes[i]];
        }

        int totalTiles = 0, seqId = 0;
        Squad[] allTiles = null;
        int totalPlayers = 0;
        ByteArrayInputStream tmsStream = new ByteArrayInputStream(tmsBytes);
        DataInputStream tmsData = new DataInputStream(tmsStream);
        byte[] nameBuf;
        String name;
        byte[] code;
        try {
            for (int i = 0; i < levelSizes.length; i++)
                totalTiles += levelSizes[i];

            // The first byte of the squad resource is skipped.
            tmsData.readByte();
            allTiles = new Squad[totalTiles];
            for (int i = 0; i < totalTiles; i++) {
                // Each record is a one-byte name length, the name bytes, a three-byte code, then
                // one byte each for player count, level and count.
                nameBuf = new byte[tmsData.readUnsignedByte()];
                tmsData.readFully(nameBuf);
                name = new String(nameBuf);
                code = new byte[3];
                tmsData.readFully(code);
                String s = new String(code);
                int players = tmsData.readByte() & 255;
                int lv = tmsData.readUnsignedByte();
                int count = tmsData.readUnsignedByte();
                Squad t = new Squad();
                allTiles[i] = t;
                // totalPlayers is the running sum of the squads' player counts, passed as each squad's
                // first id; the final sum sizes playerGoals.
                t.init(name, s, players, totalPlayers, count);
                t.level = (byte)lv;
                t.order = (byte)seqId;
                // A squad is filed under the level byte in its record; more records for a level
                // than levelSizes allows would overrun that level's array.
                tilesByLevel[lv][filled[lv]] = t;
                filled[lv]++;
                totalPlayers += players;
                seqId++;
            }

            tmsData.close();
            tmsStream.close();
        } catch (Exception exception) {}
        for (int i = 0; i < tilesByLevel.length; i++)
            sortGroup(tilesByLevel[i], false);

        ByteArrayInputStream tcolStream = new ByteArrayInputStream(canvas.loadResource("/tcol"));
        DataInputStream tcolData = new DataInputStream(tcolStream);
        try {
            // Ten ints per squad follow a skipped first byte, in load order: four home colours,
            // the first keeper colour, four away colours, then the second keeper colour.
            tcolData.readByte();
            for (int i = 0; i < totalTiles; i++) {
                Squad t = allTiles[i];
                t.homeColors[0] = tcolData.readInt();
                t.homeColors[1] = tcolData.readInt();
                t.homeColors[2] = tcolData.readInt();
                t.homeColors[3] = tcolData.readInt();
                t.keeperColors[0] = tcolData.readInt();
                t.awayColors[0] = tcolData.readInt();
                t.awayColors[1] = tcolData.readInt();
                t.awayColors[2] = tcolData.readInt();
                t.awayColors[3] = tcolData.readInt();
                t.keeperColors[1] = tcolData.readInt();
            }

            tcolData.close();
            tcolStream.close();
        } catch (IOException ioException) {}
        // One goal counter per player id across all squads, sized by the running total summed
        // above.
        playerGoals = new byte[totalPlayers];
        System.gc();
        Squad[] selected = new Squad[levelOrder.length];
        for (int i = 0; i < selected.length; i++)
            selected[i] = tilesByLevel[5][levelOrder[i]];

        // Level 5 is cut down to the squads at the levelOrder positions, e.g. positions 0, 4, 9, 1
        // and 14 of the sorted list.
        tilesByLevel[5] = selected;
    }

    private void shuffle(Squad[] a) {
        // Each position is swapped with a randomly chosen position anywhere in the array.
        for (int i = 0; i < a.length; i++) {
            int j = nextRandom() % a.length;
            Squad t = a[j];
            a[j] = a[i];
            a[i] = t;
        }

    }

    public final void reset() {
        // gameType 1 sets matchMode 1; every other value sets 0.
        matchMode = canvas.gameType == 1 ? 1 : 0;
        loadData();
        generation = 0;
        // The pairs map is emptied at every reset.
        pairs = new int[0][];
    }

    public final void beginRound() {
        turnCount = 0;
        slot = 0;
        resolved = false;
        generation++;
        // buildCandidates runs before every squad's resetState and before goals are cleared, so
        // the draw works on the marks left from before.
        buildCandidates();
        for (int i = 0; i < tilesByLevel.length; i++)
            for (int j = 0; j < tilesByLevel[i].length; j++)
                tilesByLevel[i][j].resetState();

        for (int i = 0; i < playerGoals.length; i++)
            playerGoals[i] = 0;

        // Only the hero's level is shuffled, which moves the hero's index within that level.
        shuffle(tilesByLevel[currentLevel]);
    }

    public static final void setName(int id, String s) {
        int idx;
        // Names can only be set for ids holding a tileStats row; other calls are ignored.
        if ((idx = findSlot(id)) == -1)
            return;

        tileNames[idx] = s;
    }

    public static final String getName(int id) {
        int idx;
        if ((idx = findSlot(id)) == -1) {
            // An unregistered name is cut out of nameBytes: its offset is the sum of the name
            // lengths of all lower ids; lengths 5 and 7 for ids 0 and 1 place id 2 at offset 12.
            byte n = tileInfo[id * 3];
            int i;
            int offset = 0;
            for (i = 0; i < id; i++)
                offset += tileInfo[i * 3];

            return new String(nameBytes, offset, n);
        }
        return tileNames[idx];
    }

    public static final int getCategory(int id) {
        return tileInfo[id * 3 + 1];
    }

    public static final int getRating(int id) {
        // A registered id is rated from its current stats: the six stats times 100 divided by the
        // sum of the category's weights; in category 0 the weights sum to 190, so stats summing to
        // 95 rate 50.
        if (findSlot(id) != -1) {
            int sum = 0, total = 0, category = getCategory(id);
            for (int i = 0; i < 6; i++) {
                sum += getStat(id, i);
                total += weights[category][i];
            }

            return sum * 100 / total;
        }
        return tileInfo[id * 3 + 2];
    }

    public static final int getStat(int id, int idx) {
        int idx2;
        if ((idx2 = findSlot(id)) == -1) {
            byte category = tileInfo[id * 3 + 1];
            // Base stat is the rating scaled by the category weight; rating 80 in category 1 gives
            // stat 0 as 80*30/100 = 24.
            return tileInfo[id * 3 + 2] * weights[category][idx] / 100;
        }
        return tileStats[idx2][idx];
    }

    public static final int getWeightedStat(int id, int idx) {
        int idx2 = findSlot(id);
        byte category = tileInfo[id * 3 + 1];
        if (idx2 == -1)
            return tileInfo[id * 3 + 2] * weights[category][idx] / 100;

        int val = tileStats[idx2][idx];
        // Only the value in row 0 is halved, and only when the id's category is not 0; 41 becomes
        // 20.
        if (category != 0 && idx2 == 0)
            val >>= 1;

        return val;
    }

    public static final void setStat(int id, int idx, int v) {
        int idx2;
        // Unregistered ids are silently ignored.
        if ((idx2 = findSlot(id)) != -1)
            tileStats[idx2][idx] = v;
    }

    public final void advance() {
        // turnCount advances twice per matchday (once here, once in endMatchday), so slot steps by
        // one: turnCount 0 gives slot 0, then endMatchday raises it to 2 and the next advance
        // gives slot 1.
        slot = turnCount / 2;
        pairProgress = new int[2];
        currentPairs = candidates;
        findPair();
        turnCount++;
    }

    public final void findPair() {
        currentPairs = candidates;
        // Candidates are paired as consecutive entries (0,1), (2,3) and so on; when the hero is in
        // no pair, pairSlots keeps its previous contents.
        for (int i = 0; i < currentPairs.length >> 1; i++) {
            Squad a = currentPairs[i * 2];
            Squad b = currentPairs[i * 2 + 1];
            if (a == hero || b == hero) {
                pairSlots[0] = a;
                pairSlots[1] = b;
                return;
            }
        }

    }

    public final int pickScorer(Squad s) {
        short best = 0;
        int pick = 0;
        // Index 0 of the squad's ids is never picked; only ids 1..10 compete.
        for (int i = 1; i < 11; i++) {
            short id = s.ids[i];
            int v = scorerWeights[getCategory(id)] * getStat(id, 0);
            // The score is a random value from 0 to v, so stronger weighted stats tend to win;
            // with v = 30, score lies in 0..30.
            int score = v - nextRandom() % (v + 1);
            // Since pick starts at 0, the first id always qualifies, and >= lets later ids win
            // ties; when every v is 0 the last id, s.ids[10], is returned.
            if (score >= pick) {
                pick = score;
                best = id;
            }
        }

        return best;
    }

    public final void resolvePairs() {
        resultSquads = new Squad[currentPairs.length];
        resultGoals = new byte[currentPairs.length];
        // resultSquads and resultGoals keep a snapshot of this matchday's pairing and scores.
        System.arraycopy(currentPairs, 0, resultSquads, 0, currentPairs.length);
        for (int i = 0; i < currentPairs.length >> 1; i++) {
            Squad a = currentPairs[i * 2];
            Squad b = currentPairs[i * 2 + 1];
            // The hero's pair is not rolled here; its goals must already be set, for example by
            // setOutcome.
            if (a != hero && b != hero)
                rollOutcome(a, b);

            resultGoals[i * 2] = a.goals;
            resultGoals[i * 2 + 1] = b.goals;
            if (a != hero && b != hero) {
                for (int k = 0; k < 2; k++) {
                    Squad cur = currentPairs[i * 2 + k];
                    for (int j = 0; j < cur.goals; j++)
                        addGoal(pickScorer(cur));
                }
            } else if (autoPlay) {
                boolean done = false;
                // one play per step, on a randomly chosen side
                while (!done) {
                    // Sides are picked at random until both have made as many plays as their
                    // goals, so the plays of the two sides interleave. A count of zero or
                    // less on both sides ends the loop after one pass.
                    int side = nextRandom() & 1;
                    Squad sq = pairSlots[side];
                    if (pairProgress[side] < sq.goals) {
                        canvas.recordGoal(pickScorer(sq), side);
                        pairProgress[side]++;
                    }

                    done = pairProgress[0] >= pairSlots[0].goals && pairProgress[1] >= pairSlots[1].goals;
                }

            }
        }

        if (!resolved && round >= 14) {
            canContinue = false;
            resolved = true;
            finished = true;
        }
        // A false autoPlay lasts for one call, since it is restored here.
        autoPlay = true;
        canvas.displayTimer = canvas.displayStep = 0;
    }

    // The matchday after the user's match: the other pairs are rolled, then the next round is
    // drawn, so finished tells at once whether the user is out or the final is played.
    public final void playRound() {
        resolvePairs();
        endMatchday();
    }

    // The competition is drawn, at the start and after a run is over, so the club's career goes
    // on. The draw shuffles the level's teams: the user's squad is put back in its place, where
    // the club's index and the tournament team's last slot of the group find it again.
    public final void advanceStage() {
        Squad[] level = tilesByLevel[currentLevel];
        // The hero's index is read before beginRound shuffles the level.
        int at = indexOf(hero);
        beginRound();
        if (at >= 0) {
            // level is the same array that was shuffled, so the squad now standing where the hero
            // was moves to the hero's new index and the hero goes back to its old one.
            level[indexOf(hero)] = level[at];
            level[at] = hero;
        }
        advance();
    }

    // the next match is played, not forced
    public final void finishDay() {
        resultForced = false;
    }

    public final void endMatchday() {
        // advanceRound runs first, so turnCount and candidates reflect the finished round before
        // advance looks for the next pair.
        advanceRound();
        int pos = 0;
        // The last index holding the hero wins; if the hero is absent from its level, 0 is stored.
        for (int i = 0; i < tilesByLevel[currentLevel].length; i++)
            if (tilesByLevel[currentLevel][i] == hero)
                pos = i;

        history[slot] = pos;
        for (int i = 0; i < hero.size; i++) {
            int idx = findSlot(hero.ids[i]);
            // Columns 7 and 8 of every hero player are cleared after each matchday; findSlot must
            // find a row for each id.
            tileStats[idx][7] = 0;
            tileStats[idx][8] = 0;
        }

        turnCount++;
        advance();
    }

    public final int nextRandom() {
        // The generator is created once, seeded with the clock, and shared by every instance.
        if (random == null)
            random = new Random(System.currentTimeMillis());

        int v;
        // Negative draws are negated; callers reduce the result with % or & 1.
        if ((v = random.nextInt()) < 0)
            return -v;

        return v;
    }

    public final void sortGroup(Squad[] arr, boolean byRank) {
        for (int i = 0; i < arr.length; i++)
            for (int j = i; j < arr.length; j++) {
                boolean swap;
                if (byRank) {
                    // In rank mode, compareWith returning 1 moves arr[j] ahead of arr[i].
                    swap = arr[j].compareWith(arr[i]) == 1;
                } else {
                    // In name mode the order is ascending by String.compareTo.
                    swap = arr[i].name.compareTo(arr[j].name) > 0;
                }
                if (swap) {
                    Squad t = arr[j];
                    arr[j] = arr[i];
                    arr[i] = t;
                }
            }

    }

    public final int randomBonus(int ups, int downs, int cap) {
        int v = 0;
        // Each up is a coin flip adding 0 or 1 and each down a flip subtracting 0 or 1; the sum is
        // then clamped to 0..cap, so 2 ups won and 3 downs lost gives -1, which becomes 0.
        for (int i = 0; i < ups; i++)
            v += nextRandom() & 1;

        for (int i = 0; i < downs; i++)
            v -= nextRandom() & 1;

        if (v > cap)
            v = cap;

        if (v < 0)
            v = 0;

        return v;
    }

    public final boolean isFrozen(int id) {
        int idx;
        if ((idx = findSlot(id)) != -1) {
            // Column 7 above zero marks the id as frozen.
            if (tileStats[idx][7] > 0)
                return true;

            return false;
        }
        // An id with no slot counts as frozen, as injured and as free at the same time.
        return true;
    }

    public final boolean isInjured(int id) {
        int idx;
        if ((idx = findSlot(id)) != -1) {
            // Column 8 above zero marks the id as injured.
            if (tileStats[idx][8] > 0)
                return true;

            return false;
        }
        return true;
    }

    public final boolean isFree(int id) {
        int idx;
        if ((idx = findSlot(id)) != -1) {
            // Free means both counters are zero.
            if (tileStats[idx][7] == 0 && tileStats[idx][8] == 0)
                return true;

            return false;
        }
        return true;
    }

    public final void setOutcome(Squad a, Squad b, int c, int llv, int blv) {
        // The flag skips the random effects in rollOutcome. The given goals then act as a
        // floor on the rolled values.
        suppressEffects = true;
        rollOutcome(a, b);
        // The final goals are the larger of the given and the rolled value: llv 2 with a rolled 1
        // gives 2.
        a.goals = (byte)Math.max(llv, a.goals);
        b.goals = (byte)Math.max(blv, b.goals);
        suppressEffects = false;
    }

    public final void rollOutcome(Squad aSquad, Squad bSquad) {
        int aTotal = 0, bTotal = 0;
        int aPower = aSquad.power();
        int bPower = bSquad.power();
        if (!suppressEffects && (aSquad.isUserSquad() || bSquad.isUserSquad())) {
            // Bonus steps come from 2 + bonusLevel ups against 4 downs, and penalties from 5 ups
            // against 9 downs, each clamped to 0..2; the fields keep the values for other code to
            // read.
            bonusSteps = randomBonus(2 + canvas.bonusLevel, 4, 2);
            penaltyCount = randomBonus(5, 9, 2);
            for (int i = 0; i < penaltyCount; i++) {
                int idx;
                do {
                    // A row from 1 to 10 is drawn until the player id in its column 6 is free,
                    // once per penalty.
                    idx = 1 + nextRandom() % 10;
                } while (!isFree(tileStats[idx][6]));
            }

            for (int i = 0; i < bonusSteps; i++) {
                int idx;
                do
                    idx = 1 + nextRandom() % 10;
                while (!isFree(tileStats[idx][6]));
            }

        }
        // Each total is three rolls of the squad's own power minus one roll of the opponent's.
        // After the stronger side's bonus, both totals are shifted right by 2 and divided by 10,
        // then kept within 0 to 6. A total of 180, for example, gives 180>>2=45, and 45/10 gives
        // 4 goals.
        aTotal = nextRandom() % aPower + nextRandom() % aPower + nextRandom() % aPower - nextRandom() % bPower;
        bTotal = nextRandom() % bPower + nextRandom() % bPower + nextRandom() % bPower - nextRandom() % aPower;
        if (aPower > bPower)
            aTotal += nextRandom() % aPower + 50;

        if (bPower > aPower)
            bTotal += nextRandom() % bPower + 50;

        // The arithmetic shift rounds negative totals down, e.g. -30 becomes -8, and the clamp
        // below then makes that 0 goals.
        aTotal >>= 2;
        bTotal >>= 2;
        aSquad.goals = (byte)(aTotal / 10);
        bSquad.goals = (byte)(bTotal / 10);
        if (aSquad.goals > 6)
            aSquad.goals = 6;

        if (bSquad.goals > 6)
            bSquad.goals = 6;

        // a side scores no fewer than no goals
        aSquad.goals = (byte)Math.max(0, aSquad.goals);
        bSquad.goals = (byte)Math.max(0, bSquad.goals);
    }

    public final void registerSquad(Squad s) {
        for (int i = 0; i < tileStats.length; i++) {
            // Every one of the 30 rows is freed and its counters cleared before the squad is
            // loaded.
            tileStats[i][6] = -1;
            tileStats[i][7] = 0;
            tileStats[i][8] = 0;
        }
        for (int i = 0; i < s.size; i++) {
            tileStats[i][0] = getStat(s.ids[i], 0);
            tileStats[i][1] = getStat(s.ids[i], 1);
            tileStats[i][2] = getStat(s.ids[i], 2);
            tileStats[i][3] = getStat(s.ids[i], 3);
            tileStats[i][4] = getStat(s.ids[i], 4);
            tileStats[i][5] = getStat(s.ids[i], 5);
            tileNames[i] = getName(s.ids[i]);
        }

        for (int i = 0; i < s.size; i++)
            tileStats[i][6] = s.ids[i];

    }

    public static final boolean registerPlayer(int id) {
        for (int i = 0; i < tileStats.length; i++)
            if (tileStats[i][6] == id)
                return false;

        for (int i = 0; i < tileStats.length; i++)
            if (tileStats[i][6] == -1) {
                // The id has no row yet, so these reads return its base values.
                tileStats[i][0] = getStat(id, 0);
                tileStats[i][1] = getStat(id, 1);
                tileStats[i][2] = getStat(id, 2);
                tileStats[i][3] = getStat(id, 3);
                tileStats[i][4] = getStat(id, 4);
                tileStats[i][5] = getStat(id, 5);
                tileNames[i] = getName(id);
                tileStats[i][6] = id;
                return true;
            }

        // false when all 30 rows are taken.
        return false;
    }

    public static final boolean unregisterPlayer(int id) {
        for (int i = 0; i < tileStats.length; i++)
            if (tileStats[i][6] == id) {
                // Only the id column is freed; the row's stats stay until the row is reused.
                tileStats[i][6] = -1;
                return true;
            }

        return false;
    }

    public static final int findSlot(int id) {
        // Linear scan of the 30 rows; the first match is returned.
        for (int i = 0; i < tileStats.length; i++)
            if (tileStats[i][6] == id)
                return i;

        return -1;
    }

    public final int indexOf(Squad s) {
        int pos = -1;
        // The last match in the hero's current level is returned, or -1.
        for (int i = 0; i < tilesByLevel[currentLevel].length; i++)
            if (tilesByLevel[currentLevel][i] == s)
                pos = i;

        return pos;
    }

    public final Squad findByOrder(int ord) {
        for (int i = 0; i < tilesByLevel.length; i++)
            for (int j = 0; j < tilesByLevel[i].length; j++) {
                Squad s;
                // order is the squad's position in load order, set from seqId in loadData.
                if ((s = tilesByLevel[i][j]).order == ord)
                    return s;

            }

        return null;
    }

    public final Squad findSquadOf(short id) {
        // Levels are searched in order, and the first squad listing the id is returned.
        for (int i = 0; i < tilesByLevel.length; i++)
            for (int j = 0; j < tilesByLevel[i].length; j++) {
                Squad t = tilesByLevel[i][j];
                for (int k = 0; k < t.size; k++)
                    if (t.ids[k] == id)
                        return t;

            }

        return null;
    }

    public static final void putPair(short key, byte val) {
        for (int i = 0; i < pairs.length; i++)
            if (pairs[i][0] == key) {
                pairs[i][1] = val;
                return;
            }

        // A new key adds one row to a copied array.
        int[][] next = new int[pairs.length + 1][2];
        System.arraycopy(pairs, 0, next, 0, pairs.length);
        next[pairs.length] = new int[] {key, val};
        pairs = next;
    }

    public final boolean injure(int id) {
        int used = 0;
        // Ids without a row count as free here, since isFree returns true for them.
        for (int i = 0; i < hero.size; i++)
            if (!isFree(hero.ids[i]))
                used++;

        // An injury is allowed only while at least 15 of the hero's ids are neither frozen nor
        // injured.
        if (hero.size - used < 15)
            return false;

        int idx;
        if ((idx = findSlot(id)) >= 0) {
            // The injury lasts a random 2..5, assuming randomInt(4) returns 0..3.
            tileStats[idx][8] = 2 + canvas.randomInt(4);
            return true;
        }
        return false;
    }

    public final boolean heal(int id) {
        int idx;
        if ((idx = findSlot(id)) >= 0) {
            // Only the injury counter is cleared; column 7 is left as it is.
            tileStats[idx][8] = 0;
            return true;
        }
        return false;
    }

    public final void buildCandidates() {
        round = 0;
        int cnt = 0;
        canContinue = true;
        // 64 entries are expected: the hero, the level-5 squads, then 12+12+12+12+11 drawn squads
        // minus one for the hero's level, which gives 1 + 5 + 58 = 64 when the hero's level is
        // 0..4.
        candidates = new Squad[64];
        candidates[cnt++] = hero;
        // points of -1 marks a squad as already drawn; the hero is marked first so the draw from
        // its level never picks it again.
        hero.points = -1;
        for (int i = 0; i < tilesByLevel[5].length; i++)
            if (tilesByLevel[5][i].points != -1)
                candidates[cnt++] = tilesByLevel[5][i];

        for (int lv = 0; lv < 5; lv++) {
            int q = levelQuotas[lv];
            if (currentLevel == lv)
                q--;
            for (int i = 0; i < q; i++) {
                int j;
                if (tilesByLevel[lv][j = canvas.randomInt(tilesByLevel[lv].length)].points != -1) {
                    candidates[cnt] = tilesByLevel[lv][j];
                    candidates[cnt++].points = -1;
                } else {
                    // A squad already marked is redrawn by repeating this step, so the loop needs
                    // enough unmarked squads in the level.
                    i--;
                }
            }

        }

        shuffle(candidates);
    }

    /**
     * Rounds 0..1 give stage 0, 2..7 give stage 1, 8..13 give stage 2 and 14 on give stage 3.
     */
    public final int roundStage() {
        if (round <= 1)
            return 0;
        if (round >= 2 && round <= 7)
            return 1;
        if (round >= 8 && round <= 13)
            return 2;
        return 3;
    }

    public final void advanceRound() {
        heroSelected = false;
        // Across the run, rounds 0..1 halve 64 to 32 over two legs, rounds 2..7 play six group
        // matchdays, the step into round 8 keeps two per group for 16, rounds 8..13 halve 16 to 8,
        // 4 and 2 over two legs, and round 14 picks the winner of the last pair.
        switch (roundStage()) {
        case 0:
            resolveTwoLegs();
            break;

        case 1:
            rotateGroups();
            break;

        case 2:
            resolveTwoLegs();
            break;

        case 3:
            pickWinners();
            break;

        default:
            break;
        }

        // Whenever a stage leaves heroSelected false while play can continue, the hero is out and
        // finished is set.
        if (!heroSelected && canContinue)
            finished = true;
        if (!resolved)
            candidates = nextCandidates;
        // A single remaining candidate ends the competition.
        if (!resolved && candidates.length == 1) {
            canContinue = false;
            resolved = true;
            finished = true;
        }
        nextCandidates = null;
        round++;
        // The group stage starts at round 2 with every remaining squad's state reset.
        if (round == 2)
            resetTiles();
        // Entering round 8, the groups are reduced to their top two.
        if (round == 8)
            halveCandidates();
        if (!heroSelected && canContinue)
            finished = true;
    }

    public final void pickWinners() {
        nextCandidates = new Squad[candidates.length / 2];
        for (int i = 0; i < nextCandidates.length; i++) {
            Squad a = candidates[i * 2];
            Squad b = candidates[i * 2 + 1];
            byte goalsA = a.goals;
            byte goalsB = b.goals;
            // Goals decide first, then power; equal power sends b through.
            if (goalsA > goalsB) {
                nextCandidates[i] = a;
            } else if (goalsA < goalsB) {
                nextCandidates[i] = b;
            } else if (a.power() > b.power()) {
                nextCandidates[i] = a;
            } else {
                nextCandidates[i] = b;
            }
            if (nextCandidates[i] == hero)
                heroSelected = true;
        }

    }

    public final void resolveTwoLegs() {
        // Two-legged ties span an even round and the following odd round.
        if ((round & 1) == 1) {
            nextCandidates = new Squad[candidates.length / 2];
            for (int i = 0; i < nextCandidates.length; i++) {
                Squad a = candidates[i * 2];
                Squad b = candidates[i * 2 + 1];
                // Decides the tie with the goals of both legs; if they are still level, a's doubled
                // first-leg goals are compared with b's doubled goals, and after that power decides.
                int s1 = a.goals + a.firstLegGoals;
                int s2 = b.goals + b.firstLegGoals;
                // With a at 2 goals now and 1 before, and b at 2 and 1, both totals are 3; the
                // tiebreak gives 2+2 = 4 against 4+1 = 5, so b goes through.
                if (s1 == s2) {
                    s1 = a.goals + (a.firstLegGoals << 1);
                    s2 = b.goals * 2 + b.firstLegGoals;
                }
                if (s1 > s2) {
                    nextCandidates[i] = a;
                } else if (s1 < s2) {
                    nextCandidates[i] = b;
                } else if (a.power() > b.power()) {
                    nextCandidates[i] = a;
                } else {
                    nextCandidates[i] = b;
                }
                if (nextCandidates[i] == hero)
                    heroSelected = true;
            }

        } else {
            // Even rounds keep every squad, but each pair's goals are stored as first-leg goals and
            // the two sides swap, so the next odd round replays the pair with sides reversed.
            nextCandidates = new Squad[candidates.length];
            for (int i = 0; i < candidates.length >> 1; i++) {
                Squad a = candidates[i * 2];
                Squad b = candidates[i * 2 + 1];
                a.firstLegGoals = a.goals;
                b.firstLegGoals = b.goals;
                nextCandidates[i * 2] = b;
                nextCandidates[i * 2 + 1] = a;
            }

            // Nobody is eliminated in the first leg, so the hero stays selected.
            heroSelected = true;
        }
    }

    public final void rotateGroups() {
        nextCandidates = new Squad[candidates.length];
        // Each pair's result updates the table: 3 points for a win and 1 each for a draw.
        for (int i = 0; i < candidates.length / 2; i++) {
            Squad a = candidates[i * 2];
            Squad b = candidates[i * 2 + 1];
            a.played++;
            b.played++;
            a.goalsFor += a.goals;
            b.goalsFor += b.goals;
            a.goalsAgainst += b.goals;
            b.goalsAgainst += a.goals;
            if (a.goals > b.goals) {
                a.points += 3;
                a.wins++;
                b.losses++;
            } else if (a.goals < b.goals) {
                b.points += 3;
                a.losses++;
                b.wins++;
            } else {
                a.points++;
                a.draws++;
                b.points++;
                b.draws++;
            }
        }

        // Each row orders a group of four for one matchday; row 0 pairs (g0,g1),(g2,g3), row 1
        // pairs (g3,g0),(g1,g2).
        int[][] rot = {
            {0, 1, 2, 3}, {3, 0, 1, 2}, {0, 2, 3, 1}, {1, 0, 3, 2}, {0, 3, 2, 1}, {2, 0, 1, 3}, {0, 1, 2, 3}
        };
        // The current row, round - 2, maps each position back to its fixed group member, and the
        // next row, round - 1, lays out the next matchday; rounds 2..7 use rows 0..6.
        int pi = round - 2, ci = round - 1;
        Squad[] g = new Squad[4];
        // Eight groups of four fill exactly the first 32 candidates.
        for (int i = 0; i < 32; i += 4) {
            g[rot[pi][0]] = candidates[i + 0];
            g[rot[pi][1]] = candidates[i + 1];
            g[rot[pi][2]] = candidates[i + 2];
            g[rot[pi][3]] = candidates[i + 3];
            nextCandidates[i + 0] = g[rot[ci][0]];
            nextCandidates[i + 1] = g[rot[ci][1]];
            nextCandidates[i + 2] = g[rot[ci][2]];
            nextCandidates[i + 3] = g[rot[ci][3]];
        }

        heroSelected = true;
    }

    public final void resetTiles() {
        for (int i = 0; i < candidates.length; i++)
            candidates[i].resetState();

    }

    public final void halveCandidates() {
        // The hero stays in only if it finishes in its group's top two.
        heroSelected = false;
        nextCandidates = new Squad[candidates.length / 2];
        Squad[] g = new Squad[4];
        for (int i = 0; i < 8; i++) {
            loadGroup(g, i);
            nextCandidates[i * 2] = g[0];
            // Group winners go to even positions and runners-up are offset by 9 places mod 16, so
            // group 0's winner at 0 meets group 4's runner-up at 1.
            nextCandidates[(i * 2 + 1 + 8) % nextCandidates.length] = g[1];
            if (g[0] == hero || g[1] == hero)
                heroSelected = true;
        }

        // candidates is replaced directly, after advanceRound has already moved nextCandidates in.
        candidates = nextCandidates;
    }

    public final void loadGroup(Squad[] g, int i) {
        i *= 4;
        g[0] = candidates[i];
        g[1] = candidates[i + 1];
        g[2] = candidates[i + 2];
        g[3] = candidates[i + 3];
        // Groups are ordered by rank, so g[0] is the group winner and g[1] the runner-up.
        sortGroup(g, true);
    }

    public final void fillIds(short[] buf) {
        int i, j, k;
        for (i = 0; i < buf.length; i++)
            buf[i] = -1;

        for (i = 0; i < tilesByLevel.length; i++)
            for (j = 0; j < tilesByLevel[i].length; j++)
                for (k = 0; k < 11; k++)
                    insertSorted(buf, tilesByLevel[i][j].ids[k]);

    }

    public final void insertSorted(short[] arr, int id) {
        // Ranking uses the base rating byte from tileInfo, even for registered ids.
        int v = tileInfo[id + id + id + 2];
        for (int pos = 0; pos < arr.length; pos++) {
            // An id goes before the first empty or equal-or-lower entry, so among equal ratings
            // the later arrival comes first.
            if (arr[pos] != -1 && v < tileInfo[arr[pos] + arr[pos] + arr[pos] + 2]) {
                continue;
            }

            // Entries shift down one place and the last one drops out; when no position qualifies,
            // the id is not stored.
            for (int i = arr.length - 1; i > pos; i--)
                arr[i] = arr[i - 1];

            arr[pos] = (short)id;
            break;
        }

    }
}
