package match;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The high-score table, highest first, kept in one record of the record store.
 */
public final class ScoreStore {

    private static final String STORE = "MatchScores";
    private static final int MAX = 5;

    /** How many scores the table holds. */
    public static int count;
    public static final int[] scores = new int[MAX];

    private ScoreStore() {
    }

    /**
     * Any store or read failure leaves an empty table instead of failing the start-up.
     */
    static void load() {
        count = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                if (rs.getNumRecords() > 0) {
                    // The table lives in record 1, the first record added; save replaces it from
                    // then on.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    count = in.readByte();
                    for (int i = 0; i < count; i++) {
                        scores[i] = in.readInt();
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            count = 0;
        } catch (IOException e) {
            count = 0;
        }
    }

    /** Puts a score above every lower one and saves the table; a score no better than a full table's last is dropped. */
    static void add(int score) {
        // slot climbs past every strictly lower score, so a tie goes below the earlier equal one:
        // table 900, 500, 300 and score 500 gives slot 2.
        int slot = count;
        while (slot > 0 && score > scores[slot - 1]) {
            slot--;
        }

        // Only a full table can give slot 5: the score is dropped and nothing is saved.
        if (slot >= MAX) {
            return;
        }

        // Shifting starts at index 4 at most, so in a full table the last score falls off.
        for (int i = GameUtil.min(count, MAX - 1); i > slot; i--) {
            scores[i] = scores[i - 1];
        }
        scores[slot] = score;
        count = GameUtil.min(count + 1, MAX);
        save();
    }

    /**
     * Record layout: one byte count, then that many big-endian ints, highest first.
     */
    private static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(count);
            for (int i = 0; i < count; i++) {
                out.writeInt(scores[i]);
            }
            byte[] data = bytes.toByteArray();

            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // the table stays in memory only
        } catch (IOException e) {
            // the table stays in memory only
        }
    }
}
