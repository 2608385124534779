/*
 * Holds the cookie string in a static field; save writes its default-charset bytes to the record
 * store "cookiesRms", and load restores it when a record exists.
 */
package app.store;

public final class CookieStore {

	public static String cookies = "";

	public final static void save() {
		if (cookies == "" || cookies == null)
			return;
		byte[] data = cookies.getBytes();
		final RmsStore store = new RmsStore("cookiesRms");
		store.write(data);
	}

	public final static void load() {
		final RmsStore store = new RmsStore("cookiesRms");
		final byte[] data = store.read();
		if (data == null)
			return;
		cookies = new String(data);
	}
}
