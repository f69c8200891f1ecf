/*
 * Saves and loads two record stores: "states" with one 2-byte record, and "game" with a 16-byte
 * record 1 and a 2-byte record 2 whose bytes are exchanged with Settings. Each method opens its
 * store with creation enabled, reads or writes records by id, and closes it. The static store
 * field keeps the last opened store so a failed write can close it. Failures are swallowed, and
 * the readers then return null.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage {

    private static RecordStore store;

   
    /**
     * Returns record 1 of "states", or null when the store is empty or cannot be opened or read.
     */
    public static byte[] readStates() {
        try {
            byte[] states = null;
            store = RecordStore.openRecordStore("states", true);
            if (store.getNumRecords() != 0) {
                states = store.getRecord(1);
            }
            store.closeRecordStore();
            return states;
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }
        return null;
    }

    /**
     * Only the first two bytes of states are written, so the array needs at least two. The first
     * write adds record 1 and later ones overwrite it.
     */
    public static void writeStates(byte[] states) {
        try {
            store = RecordStore.openRecordStore("states", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(states, 0, 2);
            } else {
                store.setRecord(1, states, 0, 2);
            }
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
            // A failed add or set leaves the store open; it is closed here.
            AppController.closeStore(store);
        }
    }

    /**
     * On an empty store it first seeds the default 16-byte record and a 2-byte record {1, 1},
     * which is also loaded into Settings; the two get ids 1 and 2 in that order. It then returns
     * record 1 and loads Settings from record 2, or returns null if opening or reading record 1
     * fails.
     */
    public static byte[] readGame() {
        byte[] game = null;
        try {
            store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() == 0) {
                byte[] newGame = { (byte) 0x00, (byte) 0xff, (byte) 0xff,
                        (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                        (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                        (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                        (byte) 0x00 };
                store.addRecord(newGame, 0, 16);
                byte[] done = new byte[] { 0x01, 0x01 };
                Settings.load(done);
                store.addRecord(done, 0, 2);
            }
            game = store.getRecord(1);
            Settings.load(store.getRecord(2));
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }
        return game;
    }

    /**
     * Overwrites both records with the same defaults readGame seeds. On a store that lacks them,
     * setRecord throws before anything is written.
     */
    public static void resetGame() {
        byte[] newGame = { (byte) 0x00, (byte) 0xff, (byte) 0xff,
                (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                (byte) 0x00 };
        try {
            store = RecordStore.openRecordStore("game", true);
            store.setRecord(1, newGame, 0, 16);
            byte[] done = new byte[] { 0x01, 0x01 };
            Settings.load(done);
            store.setRecord(2, done, 0, 2);
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
            // A failed add or set leaves the store open; it is closed here.
            AppController.closeStore(store);
        }
    }
    /**
     * Writes 16 bytes of data and the current two Settings values, adding the records on the first
     * save and overwriting them after that.
     */
    public static void saveGame(byte[] data) {
        try {
            store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, 16);
                byte[] done = new byte[] {Settings.getFirstValue(),
                        Settings.getSecondValue()};
                store.addRecord(done, 0, 2);
            } else {
                store.setRecord(1, data, 0, 16);
                byte[] done = new byte[] {
                        Settings.getFirstValue(),
                        Settings.getSecondValue()};
                store.setRecord(2, done, 0, 2);
            }
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
            // A failed add or set leaves the store open; it is closed here.
            AppController.closeStore(store);
        }
    }
}
