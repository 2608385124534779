/*
 * Treats a named record store as one blob: write adds a record when the count is zero or less,
 * otherwise replaces record 1, and read returns record 1.
 */
package app.store;

import app.store2.RecordStoreHelper;

public final class RmsStore {

	private RecordStoreHelper store;

	public RmsStore(String name) {
		store = new RecordStoreHelper(name);
	}

	public final void close() {
		store.close();
	}

	public final void write(byte[] data) {
		boolean noRecords = 0 >= store.getRecordCount();
		if (noRecords) {
			store.addRecord(data);
		} else {
			store.replaceRecord(1, data);
		}
	}

	public final byte[] read() {
		return store.getRecord(1);
	}
}
