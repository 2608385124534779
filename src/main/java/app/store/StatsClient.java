/*
 * Sends a visit trace by queuing the URL on the shared BookPageLoader and processing its queue
 * immediately.
 */
package app.store;

import app.book.BookPageLoader;
import midlet.MkBookApp;

public final class StatsClient {

	public static void recordVisit(String traceUrl) {
		if (traceUrl == null)
			return;
		BookPageLoader loader = BookPageLoader.getInstance(MkBookApp.controller);
		loader.queueUncached(traceUrl);
		loader.processQueue();
	}
}
