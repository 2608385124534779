/*
 * Keeps a static string table, keyed by book id when UrlUtil uses it, loaded from the record store
 * "channel_mark" when getInstance first runs. The first getInstance call must come before lookup
 * or put, since both use the static table that the constructor fills. toBytes writes the same
 * table as a count followed by key and value UTF pairs, the format load reads.
 */
package app.cache;

import app.store.RmsStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class MarkTable {

	private static Hashtable table;

	private static MarkTable instance;

	public static MarkTable getInstance() {
		if (instance == null) {
			instance = new MarkTable();
		}
		return instance;
	}

	private MarkTable() {
		final RmsStore store = new RmsStore("channel_mark");
		final byte[] data = store.read();
		load(data);
		if (table == null) {
			table = new Hashtable(1);
		}
	}

	/**
	 * Replaces the static table itself; a read error keeps the pairs read so far. Null data leaves
	 * the table untouched and returns null.
	 */
	private static Hashtable load(byte[] data) {
		if (data == null)
			return null;
		table = new Hashtable(1);
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bin);
		try {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String key = in.readUTF();
				String value = in.readUTF();
				table.put(key, value);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
				bin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return table;
	}

	/**
	 * Returns null for a missing or empty table; the pair order follows Hashtable enumeration.
	 */
	public static byte[] toBytes() {
		if (table == null || 0 == table.size())
			return null;
		int count = table.size();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			out.writeInt(count);
			Enumeration keys = table.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				out.writeUTF(key.toString());
				out.writeUTF(table.get(key).toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
				bout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bout.toByteArray();
	}

	/**
	 * Compares keys as integers, so "07" finds a stored "7"; a key that is not a decimal integer
	 * makes parseInt throw NumberFormatException.
	 */
	public static String lookup(String key) {
		Enumeration e = table.keys();
		while (e.hasMoreElements()) {
			Object tableKey = e.nextElement();
			int keyInt = Integer.parseInt(tableKey.toString());
			if (keyInt == Integer.parseInt(key)) {
				return table.get(tableKey).toString();
			}
		}
		return null;
	}

	public static void put(Object key, Object value) {
		table.put(key, value);
	}
}
