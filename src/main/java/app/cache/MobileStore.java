/*
 * Stores one blob in the record store "MobileRS": save adds a record when none exists, otherwise
 * replaces record 1, which load returns.
 */
package app.cache;

import app.store2.RecordStoreHelper;

public final class MobileStore {

	private RecordStoreHelper store = new RecordStoreHelper("MobileRS");

	public final void save(byte[] data) {
		boolean empty = 0 >= store.getRecordCount();
		if (empty) {
			store.addRecord(data);
		} else {
			store.replaceRecord(1, data);
		}
	}

	public final byte[] load() {
		return store.getRecord(1);
	}
}
