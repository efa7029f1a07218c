// One team of the competition: its players, its record in the current stage and its kit.
public final class Squad {
    public String name;
    public String code;
    public short[] ids;
    public byte size;
    public byte level;
    public byte order;
    // goals in the current match
    public byte goals;
    // first-leg goals, kept for the second leg of a tie
    public byte firstLegGoals;
    // group points; -1 marks a squad already drawn into the competition
    public int points;
    public int played;
    public int wins;
    public int draws;
    public int losses;
    public int goalsFor;
    public int goalsAgainst;
    // kit colours read from tcol: home kit, away kit and the keepers' shirts
    public int[] homeColors = new int[4];
    public int[] keeperColors = new int[2];
    public int[] awayColors = new int[4];
    public int[] colors = new int[2];

    // The squad's players are the ids firstId .. firstId + players - 1; room is left for the
    // players a tournament squad buys.
    public final void init(String squadName, String squadCode, int players, int firstId, int lastByte) {
        name = squadName;
        code = squadCode;
        // The array holds at least 30 slots so bought players fit: 22 players leave 8 free slots,
        // and adding beyond the array length throws.
        ids = new short[Math.max(players, 30)];
        for (int i = 0; i < players; i++) {
            ids[i] = (short) (firstId + i);
        }
        size = (byte) players;
    }

    // Average rating of the first eleven, at least 1, since the competition uses it as a modulus.
    public final int power() {
        int n = Math.min(11, size);
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum += BattleSolver.getRating(ids[i]);
        }
        // An empty squad yields 1 instead of dividing by zero; ratings summing 880 over eleven
        // give 80.
        return Math.max(1, n == 0 ? 0 : sum / n);
    }

    // the user's squad
    public final boolean isUserSquad() {
        return GameCanvas.instance != null && GameCanvas.instance.solver.hero == this;
    }

    // Group order: points, then goal difference, then goals scored. Returns 1 where this squad
    // ranks higher, -1 where lower and 0 where level.
    public final int compareWith(Squad other) {
        int d = points - other.points;
        if (d == 0) {
            d = (goalsFor - goalsAgainst) - (other.goalsFor - other.goalsAgainst);
        }
        if (d == 0) {
            d = goalsFor - other.goalsFor;
        }
        return d > 0 ? 1 : (d < 0 ? -1 : 0);
    }

    public final void resetState() {
        // Points return to 0 here, which also clears the -1 drawn mark.
        goals = 0;
        firstLegGoals = 0;
        points = 0;
        played = wins = draws = losses = 0;
        goalsFor = goalsAgainst = 0;
    }

    public final void addPlayer(short id) {
        // Duplicates are not checked.
        ids[size++] = id;
    }

    public final void removePlayer(short id) {
        for (int i = 0; i < size; i++) {
            if (ids[i] == id) {
                // Shifting the tail left keeps the remaining players in order, so the first eleven
                // stay first; only the first matching id is removed.
                System.arraycopy(ids, i + 1, ids, i, size - i - 1);
                size--;
                return;
            }
        }
    }
}
