/*
 * Persists single values and arrays in MIDP record stores, one named store per value, each holding
 * its payload as one record with ID 1 written through DataOutputStream and read back through
 * DataInputStream. Every save method serializes into a byte buffer, opens or creates the store,
 * adds the record if the store is empty or overwrites record 1, then closes; any failure deletes
 * the whole store. Load methods read record 1 and let exceptions reach the caller, so a store
 * never written or since deleted makes them throw. hasSaved mirrors the int kept in the store
 * named saved.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil {
    /**
     * Cached result of the last loadSavedFlag or saveFlag call; false until one of them runs.
     */
    public static boolean hasSaved = false;

    public static void loadSavedFlag() {
        // Any failure, including a store that holds no record yet, leaves n at 0, so only a stored
        // value of exactly 1 sets hasSaved; 0, 2 or an unreadable store all give false.
        int n = 0;
        try {
            n = loadInt("saved");
        } catch (Exception e) {
        }
        hasSaved = n == 1;
    }

    public static void saveFlag(boolean hasSaved) {
        // The cached flag is set before writing, so hasSaved changes even if the write fails and
        // saveInt deletes the store; a later loadSavedFlag would then read false.
        RecordStoreUtil.hasSaved = hasSaved;
        if (hasSaved) {
            RecordStoreUtil.saveInt(1, "saved");
        } else {
            RecordStoreUtil.saveInt(0, "saved");
        }
    }

    /**
     * Stores value as a 4-byte big-endian int in record 1 of storeName, creating the store if
     * needed.
     */
    public static void saveInt(int value, String storeName) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(value);
            dataOutputStream.flush();
            byte[] data = byteArrayOutputStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            try {
                // An empty store gets its first record through addRecord, which takes ID 1 in a
                // fresh store; later saves overwrite that same ID, so repeated saves keep a single
                // record.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (Exception exception) {
                // The store is closed before rethrowing because the outer handler deletes it, and
                // MIDP refuses to delete a store that is still open.
                recordStore.closeRecordStore();
                throw exception;
            }
            try {
                // Close errors after a successful write are ignored, since the data is already in
                // the store.
                dataOutputStream.close();
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        } catch (Exception exception) {
            // Any failure while serializing, opening or writing drops the whole store, so a later
            // load throws instead of returning the older value.
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception ignored) {
            }
        }
        // Requests a garbage collection after every attempt, whether it succeeded or not.
        Runtime.getRuntime().gc();
    }

    /**
     * Same flow as saveInt, with the value written as 8 big-endian bytes.
     */
    public static void saveLong(long value, String storeName) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeLong(value);
            dataOutputStream.flush();
            byte[] data = byteArrayOutputStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            try {
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (Exception exception) {
                recordStore.closeRecordStore();
                throw exception;
            }
            try {
                dataOutputStream.close();
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        } catch (Exception exception) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception ignored) {
            }
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Writes an int count followed by count ints, so a call with count 2 on {7, 8, 9} stores 12
     * bytes holding 2, 7 and 8.
     */
    public static void saveIntArray(int[] values, String storeName, int count) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // A negative count means the whole array; a count above values.length throws while
            // serializing, and the store is deleted.
            if (count < 0) {
                count = values.length;
            }
            // The count header tells loadIntArray how many ints follow, independent of the
            // reader's array length.
            dataOutputStream.writeInt(count);
            for (int i = 0; i < count; i++) {
                dataOutputStream.writeInt(values[i]);
            }
            dataOutputStream.flush();
            byte[] data = byteArrayOutputStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            try {
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (Exception exception) {
                recordStore.closeRecordStore();
                throw exception;
            }
            try {
                dataOutputStream.close();
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        } catch (Exception exception) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception ignored) {
            }
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Same layout as saveIntArray with 8-byte elements: a count of 3 gives 4 + 3 * 8 = 28 bytes.
     */
    public static void saveLongArray(long[] values, String storeName, int count) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if (count < 0) {
                count = values.length;
            }
            dataOutputStream.writeInt(count);
            for (int i = 0; i < count; i++) {
                dataOutputStream.writeLong(values[i]);
            }
            dataOutputStream.flush();
            byte[] data = byteArrayOutputStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            try {
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (Exception exception) {
                recordStore.closeRecordStore();
                throw exception;
            }
            try {
                dataOutputStream.close();
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        } catch (Exception exception) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception ignored) {
            }
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Writes an int count header, then one byte per element for the first count elements.
     */
    public static void saveBooleanArray(boolean[] values, String storeName, int count) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // A negative count again selects every element, so {true, false} with -1 stores 4 + 2
            // = 6 bytes.
            if (count < 0) {
                count = values.length;
            }
            dataOutputStream.writeInt(count);
            for (int i = 0; i < count; i++) {
                dataOutputStream.writeBoolean(values[i]);
            }
            dataOutputStream.flush();
            byte[] data = byteArrayOutputStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            try {
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (Exception exception) {
                recordStore.closeRecordStore();
                throw exception;
            }
            try {
                dataOutputStream.close();
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        } catch (Exception exception) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception ignored) {
            }
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Always stores every element, with no count parameter; each string goes through writeUTF as a
     * 2-byte length plus modified UTF-8 bytes, so a string over 65535 encoded bytes throws and the
     * store is deleted.
     */
    public static void saveStringArray(String[] values, String storeName) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                dataOutputStream.writeUTF(values[i]);
            }
            dataOutputStream.flush();
            byte[] data = byteArrayOutputStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            try {
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (Exception exception) {
                recordStore.closeRecordStore();
                throw exception;
            }
            try {
                dataOutputStream.close();
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        } catch (Exception exception) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception ignored) {
            }
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Reads record 1 of storeName as a 4-byte int. Opening with create set to true turns a missing
     * store into an empty one, and getRecord then throws, so callers must catch.
     */
    public static int loadInt(String storeName) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
        byte[] data = null;
        try {
            data = recordStore.getRecord(1);
        } catch (Exception exception) {
            // Closes the store before rethrowing so a failed read does not leave it open.
            recordStore.closeRecordStore();
            throw exception;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        // Record bytes shorter than 4 make readInt throw, and that exception reaches the caller.
        int value = dataInputStream.readInt();
        try {
            dataInputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        Runtime.getRuntime().gc();
        return value;
    }

    /**
     * Same as loadInt for an 8-byte value written by saveLong.
     */
    public static long loadLong(String storeName) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
        byte[] data = null;
        try {
            data = recordStore.getRecord(1);
        } catch (Exception exception) {
            recordStore.closeRecordStore();
            throw exception;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        long value = dataInputStream.readLong();
        try {
            dataInputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        Runtime.getRuntime().gc();
        return value;
    }

    /**
     * Fills values from index 0 with the stored count of ints, so values must hold at least that
     * many; slots past the count keep their old contents, e.g. a record of count 2 with 7 and 8
     * loaded into a 5-element array changes only indices 0 and 1.
     */
    public static void loadIntArray(int[] values, String storeName) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
        byte[] data = null;
        try {
            data = recordStore.getRecord(1);
        } catch (Exception exception) {
            recordStore.closeRecordStore();
            throw exception;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        int count = dataInputStream.readInt();
        for (int i = 0; i < count; i++) {
            values[i] = dataInputStream.readInt();
        }
        try {
            dataInputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Mirror of loadIntArray for records written by saveLongArray, reading 8 bytes per element.
     */
    public static void loadLongArray(long[] values, String storeName) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
        byte[] data = null;
        try {
            data = recordStore.getRecord(1);
        } catch (Exception exception) {
            recordStore.closeRecordStore();
            throw exception;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        int count = dataInputStream.readInt();
        for (int i = 0; i < count; i++) {
            values[i] = dataInputStream.readLong();
        }
        try {
            dataInputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Mirror of loadIntArray for one-byte booleans written by saveBooleanArray; any nonzero byte
     * reads as true.
     */
    public static void loadBooleanArray(boolean[] values, String storeName) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
        byte[] data = null;
        try {
            data = recordStore.getRecord(1);
        } catch (Exception exception) {
            recordStore.closeRecordStore();
            throw exception;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        int count = dataInputStream.readInt();
        for (int i = 0; i < count; i++) {
            values[i] = dataInputStream.readBoolean();
        }
        try {
            dataInputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Reads the count written by saveStringArray, then that many writeUTF strings into values,
     * which must be at least that long.
     */
    public static void loadStringArray(String[] values, String storeName) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
        byte[] data = null;
        try {
            data = recordStore.getRecord(1);
        } catch (Exception exception) {
            recordStore.closeRecordStore();
            throw exception;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        int count = dataInputStream.readInt();
        for (int i = 0; i < count; i++) {
            values[i] = dataInputStream.readUTF();
        }
        try {
            dataInputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Stores one string the way saveStringArray stores each element, with no count header; unlike
     * the other save methods it requests no garbage collection afterwards.
     */
    public static void saveString(String value, String storeName) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(value);
            dataOutputStream.flush();
            byte[] data = byteArrayOutputStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            try {
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (Exception exception) {
                recordStore.closeRecordStore();
                throw exception;
            }
            try {
                dataOutputStream.close();
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        } catch (Exception exception) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads a string written by saveString; a saveStringArray record starts with an int count
     * instead, so the two formats are not interchangeable.
     */
    public static String loadString(String storeName) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
        byte[] data = null;
        try {
            data = recordStore.getRecord(1);
        } catch (Exception exception) {
            recordStore.closeRecordStore();
            throw exception;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        String value = dataInputStream.readUTF();
        try {
            dataInputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        return value;
    }
}
