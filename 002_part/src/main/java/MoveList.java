/**
 * The legal moves that Backgammon.generateMoves builds for one roll. Each entry is 16 bytes: four
 * steps of {from, to, hit, die index}, where a from of -127 marks an unused step. Steps are
 * written into a working move with setStep and appended as a new entry by commit. The store grows
 * as needed, because doubles can give thousands of entries.
 */
public final class MoveList {

    /** Number of committed entries. */
    public int count = 0;

    /**
     * Starts with room for 64 entries and doubles when full.
     */
    private byte[] entries = new byte[16 * 64];
    private byte[] working = new byte[16];

    public MoveList() {
        clearWorking();
    }

    /** Drops every entry and the working move, ready for a new roll of the given game. */
    public final void reset(Backgammon game) {
        // Old bytes stay in the array; only count marks which entries are valid.
        count = 0;
        clearWorking();
    }

    /** Writes one step of the working move. */
    public final void setStep(int step, int from, int to, int hit, int die) {
        working[4 * step] = (byte) from;
        working[4 * step + 1] = (byte) to;
        working[4 * step + 2] = (byte) hit;
        working[4 * step + 3] = (byte) die;
    }

    /** Writes the last step of the working move and appends it. */
    public final void commitStep(int step, int from, int to, int hit, int die) {
        setStep(step, from, to, hit, die);
        commit();
    }

    /** Appends the working move as a new entry, then clears it for the next one. */
    public final void commit() {
        // Example: 64 entries fill 1024 bytes, so the 65th needs 1040 and the store grows to 2048.
        if (16 * (count + 1) > entries.length) {
            byte[] grown = new byte[entries.length * 2];
            System.arraycopy(entries, 0, grown, 0, entries.length);
            entries = grown;
        }
        System.arraycopy(working, 0, entries, 16 * count, 16);
        count++;
        clearWorking();
    }

    /** How many steps (dice) the entry uses. */
    public final int stepCount(int entry) {
        int n = 0;
        for (int i = 0; i < 4; i++)
            if (entries[16 * entry + 4 * i] != -127)
                n++;
        return n;
    }

    /** Copies an entry's 16 bytes into move. */
    public final void copyEntry(int entry, byte[] move) {
        System.arraycopy(entries, 16 * entry, move, 0, 16);
    }

    /** Starts the working move with the first nSteps steps of move; the rest stay unused. */
    public final void loadPrefix(int nSteps, byte[] move) {
        clearWorking();
        // Copies 4 bytes per step; more than 4 steps would run past the 16-byte move.
        System.arraycopy(move, 0, working, 0, 4 * nSteps);
    }

    /**
     * Ends the extension of bar entries: a player who can use more dice must do so, so only the
     * entries with the most steps are kept.
     */
    public final void finishExtension() {
        // Two passes: first find the largest step count, then move the entries that have it to the
        // front, keeping their order.
        int most = 0;
        for (int i = 0; i < count; i++)
            if (stepCount(i) > most)
                most = stepCount(i);
        int kept = 0;
        for (int i = 0; i < count; i++) {
            if (stepCount(i) == most) {
                // kept never exceeds i, so each copy only writes over an entry that was dropped or
                // already read.
                if (kept != i)
                    System.arraycopy(entries, 16 * i, entries, 16 * kept, 16);
                kept++;
            }
        }
        count = kept;
    }

    /**
     * Turns every entry round as Backgammon's mirrorBoard turns the board: point p becomes 23-p,
     * the bars 24 and 25 swap, and so do the borne-off slots 26 and 27.
     */
    public final void mirror() {
        for (int i = 0; i < count; i++) {
            for (int s = 0; s < 4; s++) {
                int at = 16 * i + 4 * s;
                // An unused step keeps -127 as its from and is left as it is.
                if (entries[at] == -127)
                    continue;
                entries[at] = mirrorPoint(entries[at]);
                entries[at + 1] = mirrorPoint(entries[at + 1]);
            }
        }
    }

    /**
     * Example: 0 and 23 swap, and so do 5 and 18; 27 falls through to 26.
     */
    private static byte mirrorPoint(byte point) {
        if (point < 24)
            return (byte) (23 - point);
        if (point == 24)
            return 25;
        if (point == 25)
            return 24;
        if (point == 26)
            return 27;
        return 26;
    }

    private void clearWorking() {
        for (int i = 0; i < 16; i++)
            working[i] = 0;
        // A from of -127 marks each of the four steps unused; the other bytes stay 0.
        for (int i = 0; i < 4; i++)
            working[4 * i] = -127;
    }
}
