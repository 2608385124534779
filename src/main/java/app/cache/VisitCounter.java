/*
 * Keeps a visit counter in memory and persists it as one big-endian int in the record store
 * "pv_name". increment and reset change only memory, so save must be called to keep their effect;
 * load overwrites count when a record exists and leaves it unchanged otherwise.
 */
package app.cache;

import app.store.RmsStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class VisitCounter {

	private int count = 0;

	private static VisitCounter instance;

	public static VisitCounter getInstance() {
		if (instance == null) {
			instance = new VisitCounter();
		}
		return instance;
	}

	public final void increment() {
		count++;
	}

	public final void reset() {
		count = 0;
	}

	public final int getCount() {
		return count;
	}

	/**
	 * Writes four bytes through RmsStore, which adds or replaces its single record, then closes
	 * the store.
	 */
	public final void save() {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DataOutputStream dOut = new DataOutputStream(bOut);
		try {
			dOut.writeInt(count);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				dOut.close();
				bOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final byte[] data = bOut.toByteArray();
		RmsStore store = new RmsStore("pv_name");
		store.write(data);
		store.close();
	}

	/**
	 * A record too short to hold an int leaves count unchanged.
	 */
	public final void load() {
		final RmsStore store = new RmsStore("pv_name");
		final byte[] data = store.read();
		if (data == null)
			return;
		ByteArrayInputStream bIn = new ByteArrayInputStream(data);
		DataInputStream dIn = new DataInputStream(bIn);
		try {
			count = dIn.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				dIn.close();
				bIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
