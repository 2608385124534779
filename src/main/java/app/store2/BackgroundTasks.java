/*
 * Keeps the reader's data in MIDP record stores: numbered setting and account records,
 * single-record stores holding one serialized blob, bookmark and recent-reading row tables built
 * on those blobs, the counter caches, and a key/value store indexed in memory. Setting writes are
 * packed as tasks {store name, record id, kind, value}; write performs one, at once or, after
 * startTasks, in queue order on the worker thread. Static synchronized methods share the class
 * lock, so write, the row readers and writers and the key/value calls never overlap. The queue is
 * guarded by the singleton's own lock instead.
 */
package app.store2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.book.PageManager;
import app.ui3.AppConfig;
import app.ui3.ItemList;

/**
 * Record-store backed store of the reader: the LocalSetting records, whole-record stores
 * ("PageData"), bookmarks and the recent-read list, a key/value store for page text and chapter
 * data, the date caches of the usage statistics, and a writer thread for queued records.
 */
public final class BackgroundTasks implements Runnable {

    private static final String SETTINGS = "LocalSetting";
    private static final String ACCOUNT = "Account";
    private static final String BOOKMARKS = "BookMark";
    private static final String RECENT = "LastRead";
    private static final String DATES = "DateCache";
    private static final String KEYS = "KeyStore";
    // LocalSetting record 1 holds the connection mode reported by submit
    private static final int MODE_RECORD = 1;
    /**
     * loadSettings reserves this many records so every setting id it reads, up to 24, exists
     * before getRecord is called.
     */
    private static final int SETTING_RECORDS = 24;
    /**
     * addRecent cuts the recent list to this many rows, dropping the oldest at the end.
     */
    private static final int MAX_RECENT = 10;

    private static BackgroundTasks instance;
    /**
     * Null until open succeeds; while it is null, the next open tries again.
     */
    private static RecordStore keyStore;
    /**
     * Maps each key to the record id that holds it, so load and save need not scan the store;
     * rebuilt only by open.
     */
    private static Hashtable keyIndex;

    /**
     * Pending tasks, oldest first; guarded by this object's monitor, which enqueue, cancelAll and
     * run all take.
     */
    private final Vector queue = new Vector();
    /**
     * Null until startTasks; while null, enqueue writes in the caller's thread instead of
     * queueing.
     */
    private Thread worker;

    private BackgroundTasks() {
    }

    public static synchronized BackgroundTasks getInstance() {
        if (instance == null) {
            instance = new BackgroundTasks();
        }
        return instance;
    }

    // ---- writer thread ----

    public synchronized void startTasks() {
        // Later calls keep the first thread, so this method starts at most one writer.
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    public void run() {
        while (true) {
            Object[] task;
            synchronized (this) {
                // The size is checked again after each wake-up, since the queue may be empty again
                // by then.
                while (queue.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt while waiting ends the loop and the thread.
                        return;
                    }
                }
                // The task leaves the queue under the lock, so it is taken once and cancelAll can
                // no longer drop it.
                task = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            // The write runs outside this object's monitor, so enqueue can keep adding while a
            // record is written; write takes the class lock instead.
            write(task);
        }
    }

    /** Drops the records still waiting for the writer thread. */
    public synchronized void cancelAll() {
        queue.removeAllElements();
    }

    /** Records the connection mode that got an answer ("&lt;mode&gt;T"); loadSettings reads it back. */
    public void submit(String mode) {
        // Kind 2 stores the text; loadSettings expects the mode digits followed by T, for example
        // "3T".
        enqueue(new Object[] { SETTINGS, new Integer(MODE_RECORD), new Integer(2), mode });
    }

    private synchronized void enqueue(Object[] task) {
        // Without a writer thread the task is done at once, so calls made before startTasks still
        // save their record.
        if (worker == null) {
            write(task);
            return;
        }
        queue.addElement(task);
        notify();
    }

    private static synchronized void write(Object[] task) {
        RecordStoreHelper rs = new RecordStoreHelper((String) task[0]);
        int id = ((Integer) task[1]).intValue();
        // Missing ids are filled with reserved records first: with 3 records and id 5, two are
        // reserved so record 5 can be set.
        if (rs.getRecordCount() < id) {
            rs.reserveRecords(id - rs.getRecordCount());
        }
        // Kinds 0 and 1 need a Byte and an Integer in task[3]; any other kind is taken as a
        // String.
        switch (((Integer) task[2]).intValue()) {
        case 0:
            rs.setByte(id, ((Byte) task[3]).byteValue());
            break;
        case 1:
            rs.setInt(id, ((Integer) task[3]).intValue());
            break;
        default:
            rs.setString(id, (String) task[3]);
            break;
        }
        rs.close();
    }

    // ---- settings ----

    /**
     * Writes record id of a store: kind 0 the byte, kind 1 the int, else the text. With flush the
     * record is written at once, otherwise by the writer thread.
     */
    public void saveSetting(String store, int id, int kind, byte byteValue, int intValue, String text,
            String unused, boolean flush) {
        // Only the value matching kind goes into the task; the other two value arguments and
        // unused are dropped.
        Object value = kind == 0 ? (Object) new Byte(byteValue)
                : kind == 1 ? (Object) new Integer(intValue) : text;
        Object[] task = new Object[] { store, new Integer(id), new Integer(kind), value };
        // flush writes in this thread, ahead of anything still queued; a queued task for the same
        // record is written later and overwrites it.
        if (flush) {
            write(task);
        } else {
            enqueue(task);
        }
    }

    /** Loads the LocalSetting records and the account fields into AppConfig. */
    public void loadSettings() {
        RecordStoreHelper rs = new RecordStoreHelper(SETTINGS);
        // Reserving first means a fresh store reads as empty records, which fail the length checks
        // below and leave the defaults in AppConfig.
        if (rs.getRecordCount() < SETTING_RECORDS) {
            rs.reserveRecords(SETTING_RECORDS - rs.getRecordCount());
        }
        byte[] record;
        // Byte settings are taken only from a record exactly one byte long, so a reserved or
        // otherwise sized record keeps the default.
        if ((record = rs.getRecord(2)) != null && record.length == 1) {
            AppConfig.fontIndex = record[0];
        }
        if ((record = rs.getRecord(5)) != null && record.length == 1) {
            AppConfig.cacheSizeIndex = record[0];
        }
        if ((record = rs.getRecord(6)) != null && record.length == 1) {
            AppConfig.imageMode = record[0];
        }
        if ((record = rs.getRecord(7)) != null && record.length == 1) {
            AppConfig.listSizeIndex = record[0];
        }
        if ((record = rs.getRecord(13)) != null && record.length == 1) {
            AppConfig.touchMode = record[0];
        }
        // lineGap is the only int setting here and needs a four-byte record.
        if ((record = rs.getRecord(17)) != null && record.length == 4) {
            AppConfig.lineGap = rs.getInt(17);
        }
        if ((record = rs.getRecord(19)) != null && record.length == 1) {
            AppConfig.preloadCount = record[0];
        }
        if ((record = rs.getRecord(21)) != null && record.length == 1) {
            AppConfig.layoutMode = record[0];
        }
        if ((record = rs.getRecord(23)) != null && record.length == 1) {
            AppConfig.renderQuality = record[0];
        }
        if ((record = rs.getRecord(24)) != null && record.length == 1) {
            AppConfig.language = record[0];
        }
        // For example "3T" sets alignment 3; a value without the trailing T, or with a prefix that
        // is not a byte number, is ignored.
        if ((record = rs.getRecord(MODE_RECORD)) != null && record.length > 0) {
            String mode = rs.getString(MODE_RECORD);
            if (mode.endsWith("T")) {
                try {
                    AppConfig.alignment = Byte.parseByte(mode.substring(0, mode.length() - 1));
                } catch (NumberFormatException e) {
                }
            }
        }
        rs.close();
        // Runs after cacheSizeIndex is loaded, so the page cache is sized from the stored choice.
        PageManager.updateCacheSize();

        RecordStoreHelper account = new RecordStoreHelper(ACCOUNT);
        // The account fields are read only when all three records exist, as flush writes them.
        if (account.getRecordCount() >= 3) {
            AppConfig.userName = account.getString(1);
            AppConfig.lastQuery = account.getString(2);
            AppConfig.lastError = account.getString(3);
        }
        account.close();
    }

    /** Persists the account fields (sid, user number, password). */
    public void flush() {
        RecordStoreHelper account = new RecordStoreHelper(ACCOUNT);
        if (account.getRecordCount() < 3) {
            account.reserveRecords(3 - account.getRecordCount());
        }
        // Null fields are written as empty strings, so loadSettings reads back "" rather than
        // null.
        account.setString(1, AppConfig.userName == null ? "" : AppConfig.userName);
        account.setString(2, AppConfig.lastQuery == null ? "" : AppConfig.lastQuery);
        account.setString(3, AppConfig.lastError == null ? "" : AppConfig.lastError);
        account.close();
    }

    // ---- whole-record stores ----

    /** The single record of a store as a stream, or null when there is none. */
    public static DataInputStream openRecord(String name) {
        RecordStoreHelper rs = new RecordStoreHelper(name);
        // Only record 1 is read; saveData keeps each such store to that single record.
        byte[] data = rs.getRecordCount() > 0 ? rs.getRecord(1) : null;
        rs.close();
        if (data == null || data.length == 0) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static void saveData(byte[] data, String name) {
        RecordStoreHelper rs = new RecordStoreHelper(name);
        // An empty store gets its first record added; otherwise record 1 is overwritten, so the
        // blob stays in one record.
        if (rs.getRecordCount() == 0) {
            rs.addRecord(data);
        } else {
            rs.setRecord(1, data);
        }
        rs.close();
    }

    public static void deleteRecord(String name) {
        new RecordStoreHelper(name).deleteStore();
    }

    public static void removeData(String name) {
        deleteRecord(name);
    }

    // ---- bookmarks and recent reading ----

    /** Rows {title, node key, item index, offset}, or null when there are none. */
    public String[][] getBookmarks() {
        return readRows(BOOKMARKS, 4);
    }

    /** Index -1 adds the row, another index replaces that row. */
    public void saveBookmarks(String[] row, int index) {
        String[][] rows = getBookmarks();
        Vector list = toVector(rows);
        // An index out of range, including -1, appends the row at the end.
        if (index < 0 || index >= list.size()) {
            list.addElement(row);
        } else {
            list.setElementAt(row, index);
        }
        writeRows(BOOKMARKS, list, 4);
    }

    /**
     * Writes back the rows passed in, less the one at index, so they should be the list just read
     * with getBookmarks; an index out of range writes nothing.
     */
    public void deleteBookmark(String[][] rows, int index) {
        Vector list = toVector(rows);
        if (index >= 0 && index < list.size()) {
            list.removeElementAt(index);
            writeRows(BOOKMARKS, list, 4);
        }
    }

    /** Rows {chapter title, chapter URL}, the last read first, or null when there are none. */
    public String[][] getRecentBookmarks() {
        return readRows(RECENT, 2);
    }

    public void removeRecent(String[][] rows, int index) {
        Vector list = toVector(rows);
        if (index >= 0 && index < list.size()) {
            list.removeElementAt(index);
            writeRows(RECENT, list, 2);
        }
    }

    /** Puts a read chapter first in the recent list; an older entry of the same book goes. */
    public void addRecent(String title, String url) {
        Vector list = toVector(getRecentBookmarks());
        String book = bookOf(url);
        // Walks from the end so removing an entry does not shift the ones still to be checked.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (bookOf(((String[]) list.elementAt(i))[1]).equals(book)) {
                list.removeElementAt(i);
            }
        }
        // A null title is kept as "", which is also what writeRows would store.
        list.insertElementAt(new String[] { title == null ? "" : title, url }, 0);
        // With the new row first, cutting to MAX_RECENT drops the oldest entries.
        if (list.size() > MAX_RECENT) {
            list.setSize(MAX_RECENT);
        }
        writeRows(RECENT, list, 2);
    }

    private static String bookOf(String url) {
        // The book key is the bookid parameter up to the next &: "x?bookid=42&p=3" gives
        // "bookid=42"; without bookid the whole URL is the key, so only identical URLs replace
        // each other.
        int i = url.indexOf("bookid=");
        if (i < 0) {
            return url;
        }
        int end = url.indexOf('&', i);
        return end < 0 ? url.substring(i) : url.substring(i, end);
    }

    private static Vector toVector(String[][] rows) {
        Vector list = new Vector();
        for (int i = 0; rows != null && i < rows.length; i++) {
            list.addElement(rows[i]);
        }
        return list;
    }

    private static synchronized String[][] readRows(String store, int columns) {
        DataInputStream in = openRecord(store);
        if (in == null) {
            return null;
        }
        try {
            // Layout written by writeRows: the row count, then count times columns UTF strings,
            // row by row.
            int n = in.readInt();
            // A zero count reads as null, the same as a missing store.
            if (n == 0) {
                return null;
            }
            String[][] rows = new String[n][columns];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < columns; j++) {
                    rows[i][j] = in.readUTF();
                }
            }
            return rows;
        } catch (IOException e) {
            // A short or damaged record drops every row rather than returning the part already
            // read.
            return null;
        }
    }

    private static synchronized void writeRows(String store, Vector list, int columns) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                String[] row = (String[]) list.elementAt(i);
                for (int j = 0; j < columns; j++) {
                    // Null cells become "", since writeUTF cannot write null.
                    out.writeUTF(row[j] == null ? "" : row[j]);
                }
            }
            saveData(bos.toByteArray(), store);
        } catch (IOException e) {
        }
    }

    // ---- date caches of the usage statistics ----

    /** Writes the pairs (date, int[3]) of the two parallel lists. */
    public static void saveCaches(ItemList dates, ItemList counters) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            // Only as many pairs as both lists hold are written; extra entries of the longer list
            // are not saved.
            int n = Math.min(dates.size(), counters.size());
            out.writeInt(n);
            for (int i = 0; i < n; i++) {
                out.writeUTF((String) dates.get(i));
                int[] counts = (int[]) counters.get(i);
                out.writeInt(counts[0]);
                out.writeInt(counts[1]);
                out.writeInt(counts[2]);
            }
            saveData(bos.toByteArray(), DATES);
        } catch (IOException e) {
        }
    }

    /** The saved pairs as a flat list: date, then the three counters as Integers; null if none. */
    public static ItemList loadCaches() {
        DataInputStream in = openRecord(DATES);
        if (in == null) {
            return null;
        }
        ItemList list = new ItemList();
        try {
            // Each saved pair adds four elements, so two pairs give a list of eight: date, three
            // counters, date, three counters.
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                list.add(in.readUTF());
                list.add(new Integer(in.readInt()));
                list.add(new Integer(in.readInt()));
                list.add(new Integer(in.readInt()));
            }
        } catch (IOException e) {
            // Any read error drops the whole list.
            return null;
        }
        return list;
    }

    /** Forgets the saved date caches once they are reported. */
    public static void reset() {
        deleteRecord(DATES);
    }

    /** Keeps the date of the last report under key. */
    public static void store(String key) {
        open();
        put(key, AppConfig.lastMessage);
    }

    // ---- key/value store ----

    public static synchronized void open() {
        // Once open, the index built here is reused; save and remove keep it current.
        if (keyStore != null) {
            return;
        }
        keyIndex = new Hashtable();
        try {
            keyStore = RecordStore.openRecordStore(KEYS, true);
            RecordEnumeration e = keyStore.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                // Each record starts with its key as a UTF string, as save writes it, so readUTF
                // recovers the key.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(keyStore.getRecord(id)));
                // If two records carry the same key, the one enumerated later wins.
                keyIndex.put(in.readUTF(), new Integer(id));
            }
            e.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void ensureOpen() {
        open();
    }

    public static synchronized void save(String key, byte[] data) {
        open();
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeUTF(key);
            // The raw bytes follow the key with no length of their own; load takes the rest of the
            // record.
            out.write(data);
            byte[] rec = bos.toByteArray();
            // A known key overwrites its record in place; a new key gets a new record and an index
            // entry holding its id.
            Integer id = (Integer) keyIndex.get(key);
            if (id != null) {
                keyStore.setRecord(id.intValue(), rec, 0, rec.length);
            } else {
                keyIndex.put(key, new Integer(keyStore.addRecord(rec, 0, rec.length)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The bytes saved under key, or null. */
    public static synchronized byte[] load(String key) {
        open();
        Integer id = (Integer) keyIndex.get(key);
        if (id == null) {
            return null;
        }
        try {
            byte[] rec = keyStore.getRecord(id.intValue());
            // writeUTF put a two-byte big-endian length before the key bytes: key "p1" starts 00
            // 02 then two bytes, so skip is 4. The length counts encoded bytes, not characters.
            int skip = 2 + (((rec[0] & 0xff) << 8) | (rec[1] & 0xff));
            byte[] data = new byte[rec.length - skip];
            System.arraycopy(rec, skip, data, 0, data.length);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void put(String key, String text) {
        try {
            // Text is stored as UTF-8 bytes, which get decodes with the same charset.
            save(key, text.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String get(String key) {
        byte[] data = load(key);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized void remove(String key) {
        open();
        // The key leaves the index first, so it reads as missing even if deleting the record
        // fails.
        Integer id = (Integer) keyIndex.remove(key);
        if (id != null) {
            try {
                keyStore.deleteRecord(id.intValue());
            } catch (Exception e) {
            }
        }
    }

    public static void deleteCache(String key) {
        remove(key);
    }
}
