/*
 * Static helpers over MIDP record stores that map a zero-based index to record ID index + 1 and
 * turn failures into a sentinel result. Each call opens the named store, performs one operation
 * and closes it, ignoring close errors. The four record methods are static synchronized, so they
 * never interleave within this class.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStoreHelper {
    public int first, second;

    public RecordStoreHelper(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public RecordStoreHelper() {
    }

    /**
     * Opens without creating, so a missing store is not made; returns null when the store or
     * record is missing or on any error. Index 0 reads record ID 1.
     */
    public static synchronized byte[] readRecord(String storeName, int index) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            data = rs.getRecord(index + 1);
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
        } catch (Error e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return data;
    }

    public static synchronized boolean writeRecord(byte[] record, String storeName, int index,
            boolean recreate) {
        RecordStore rs = null;
        try {
            // With recreate the whole store is deleted first, so the write below finds no records
            // and appends.
            if (recreate) {
                RecordStore.deleteRecordStore(storeName);
            }
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
        }
        try {
            rs = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            return false;
        }
        try {
            // Overwrites when record ID index + 1 exists; otherwise appends, which takes the
            // store's next ID and not necessarily index + 1. With IDs 1 to 3 and ID 2 deleted,
            // writing index 1 appends as ID 4.
            if (rs.getNumRecords() > 0 && hasRecord(rs, index + 1)) {
                rs.setRecord(index + 1, record, 0, record.length);
            } else {
                rs.addRecord(record, 0, record.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the new record's ID minus one, so the first record of a new store (ID 1) gives 0;
     * returns -1 when opening fails or the add throws anything but InvalidRecordIDException.
     */
    public static synchronized int addRecord(byte[] record, String storeName) {
        RecordStore rs = null;
        int id = -1;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            return -1;
        }
        try {
            try {
                id = rs.addRecord(record, 0, record.length);
            } catch (InvalidRecordIDException e) {
            }
        } catch (Exception e2) {
            return -1;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return id - 1;
    }

    /**
     * Opens with create, so a missing store is created empty; returns true only when record ID
     * index + 1 was deleted.
     */
    public static synchronized boolean deleteRecord(String storeName, int index) {
        RecordStore rs = null;
        boolean result = false;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            return false;
        }
        try {
            try {
                rs.deleteRecord(index + 1);
                result = true;
            } catch (Exception e) {
            }
            rs.closeRecordStore();
        } catch (Exception e2) {
        }
        return result;
    }

    /**
     * Existence is probed through getRecordSize; any exception, such as InvalidRecordIDException
     * for a deleted ID, gives false. The allocated array only marks success.
     */
    private static boolean hasRecord(RecordStore rs, int index) {
        byte[] data = null;
        try {
            data = new byte[rs.getRecordSize(index)];
        } catch (Exception e) {
        } catch (Error e2) {
        }
        if (data != null) {
            return true;
        }
        return false;
    }

    /**
     * A missing store and any other failure are ignored.
     */
    public static void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
        }
    }
}
