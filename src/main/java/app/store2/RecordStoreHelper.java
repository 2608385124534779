/*
 * Persists small typed values (ints, strings, booleans, single bytes and raw byte arrays) as
 * separate records of one MIDP record store, which is opened by name and created if absent. Each
 * typed setter encodes its value to bytes and passes it to replaceRecord, each adder passes to
 * appendRecord, and each getter decodes what getRecord returns, so a setter's byte layout must
 * match its getter. Every RMS exception is swallowed, and getters return defaults instead. The
 * constructor opens the shared store field, and close sets it back to null.
 */
package app.store2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreHelper {

    private String storeName;
    private RecordStore store = null;

    public RecordStoreHelper(String storeName) {
        this.storeName = storeName;
        this.open(storeName);
    }

    /**
     * Returns 0 both when the store is null (never opened, or closed) and when the RMS reports it
     * as not open.
     */
    public final int getRecordCount() {
        if (null == this.store) {
            return 0;
        }

        try {
            return this.store.getNumRecords();
        } catch (RecordStoreNotOpenException e) {
        }
        return 0;
    }

    /**
     * Passing true creates the store when it is missing; on failure the field keeps its previous
     * value, which is null on the first call.
     */
    public final void open(String storeName) {
        try {
            this.store = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * A null array is stored as an empty record, which still takes a new id.
     */
    private void appendRecord(byte[] recordData) {
        int dataLength = 0;
        if (recordData != null) {
            dataLength = recordData.length;
        }
        try {
            this.store.addRecord(recordData, 0, dataLength);
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * An unknown id or any other failure leaves the store unchanged and is silently ignored.
     */
    public final void replaceRecord(int recordId, byte[] data) {
        try {
            int dataLen = 0;
            if (data != null) {
                dataLen = data.length;
            }
            this.store.setRecord(recordId, data, 0, dataLen);
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Null here, for an unknown id or an unreadable store, is what the typed getters turn into
     * their defaults.
     */
    public final byte[] getRecord(int recordId) {
        byte[] recordData = null;
        try {
            recordData = this.store.getRecord(recordId);
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }
        return recordData;
    }

    /**
     * Closes first because RMS will not delete a record store that is still open; close keeps
     * storeName, so the delete can still find the store.
     */
    public final void deleteStore() {
        close();
        try {
            RecordStore.deleteRecordStore(this.storeName);
        } catch (RecordStoreException e) {
        }
    }

    public final void close() {
        try {
            if (null != this.store) {
                this.store.closeRecordStore();
                this.store = null;
            }
        } catch (Exception e) {
        }
    }

    public final void destroy() {
        close();
        this.storeName = null;
    }

    /**
     * Uses writeUTF, which writes a two-byte length followed by modified UTF-8; a null string
     * yields null, which is then stored as an empty record.
     */
    private static byte[] encodeString(String strValue) {
        if (null == strValue) {
            return null;
        }
        byte[] byteArray = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(strValue);
            byteArray = baos.toByteArray();
        } catch (IOException e) {
        } finally {
            try {
                baos.close();
                dos.close();
            } catch (IOException e) {
            }
        }
        return byteArray;
    }

    /**
     * A null input gives null, but bytes that readUTF cannot decode give an empty string.
     */
    private static String decodeString(byte[] byteArray) {
        if (null == byteArray) {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
        DataInputStream dis = new DataInputStream(bais);
        String strValue = "";
        try {
            strValue = dis.readUTF();
        } catch (IOException e) {
        } finally {
            try {
                dis.close();
                bais.close();
            } catch (IOException e) {
            }
        }
        return strValue;
    }

    /**
     * Big-endian, so 258 becomes {0, 0, 1, 2}; getInt reads back the same byte order.
     */
    private static byte[] intToBytes(int intValue) {
        byte[] retBytes = new byte[4];
        retBytes[0] = (byte) (intValue >> 24);
        retBytes[1] = (byte) (intValue >> 16 & 0xFF);
        retBytes[2] = (byte) (intValue >> 8 & 0xFF);
        retBytes[3] = (byte) (intValue & 0xFF);

        return retBytes;
    }

    public final void addInt(int intValue) {
        appendRecord(intToBytes(intValue));
    }

    public final void addRecord(byte[] recordData) {
        appendRecord(recordData);
    }

    public final void addString(String strData) {
        appendRecord(encodeString(strData));
    }

    /**
     * Stores false as {0} and true as {1}; getBoolean counts only a first byte of 1 as true.
     */
    public final void setBoolean(int recordId, boolean boolValue) {
        byte[] byteData = new byte[1];
        if (boolValue) {
            byteData[0] = 1;
        }
        replaceRecord(recordId, byteData);
    }

    public final void setInt(int recordId, int intValue) {
        replaceRecord(recordId, intToBytes(intValue));
    }

    public final void setByte(int recordId, byte byteValue) {
        byte[] byteData = new byte[1];
        byteData[0] = byteValue;
        replaceRecord(recordId, byteData);
    }

    public final void setRecord(int recordId, byte[] recordData) {
        replaceRecord(recordId, recordData);
    }

    public final void setString(int recordId, String strValue) {
        replaceRecord(recordId, encodeString(strValue));
    }

    public final String getString(int recordId) {
        byte[] byteArray = getRecord(recordId);

        return decodeString(byteArray);
    }

    public final int getInt(int recordId) {
        byte[] byteData = getRecord(recordId);
        int intValue = 0;

        // A record that is missing or not exactly four bytes long reads as 0.
        if ((byteData != null) && (byteData.length == 4)) {
            // Each byte is masked with 0xFF before shifting, so a byte holding 0xFF adds 255
            // rather than sign-extending to -1 across the higher bits.
            intValue = (byteData[0] & 0xFF) << 24 | (byteData[1] & 0xFF) << 16
                    | (byteData[2] & 0xFF) << 8 | byteData[3] & 0xFF;
        }
        return intValue;
    }

    public final boolean getBoolean(int recordId) {
        byte[] byteData = getRecord(recordId);
        // A missing or unreadable record reads as true.
        if (null == byteData) {
            return true;
        }
        boolean boolValue = false;
        if (byteData[0] == 1) {
            boolValue = true;
        }
        return boolValue;
    }

    public final byte getByte(int recordId) {
        byte[] byteData = getRecord(recordId);

        // Returns -1 for a missing record, which is the same value a stored byte 0xFF reads as.
        if (null == byteData) {
            return -1;
        }

        return byteData[0];
    }

    /**
     * Adds empty records so that later setX calls can overwrite them by id; a failed add is
     * skipped and the loop continues.
     */
    public final void reserveRecords(int nRecords) {
        for (int i = 0; i < nRecords; i++) {
            try {
                this.store.addRecord(null, 0, 0);
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreFullException e) {
            } catch (RecordStoreException e) {
            }
        }
    }
}
