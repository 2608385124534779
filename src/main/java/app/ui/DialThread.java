/*
 * Runs a phone call on its own thread. It expands and unescapes args[0] into a "tel:" URL and
 * passes it to the MIDlet's platformRequest. It then sets the variable named by args[1], if any,
 * to "1", or to "0" when the request throws.
 */
package app.ui;

import app.expr.ExprException;

final class DialThread extends Thread {
	private final TagElement element;

	DialThread(TagElement element) {
		this.element = element;
	}

	public final void run() {
		try {
			try {
				String url = TagElement.unescape(element.expandTextWithDefault(element.args[0]));
				App.instance.midlet.platformRequest("tel:"+url.trim());
			} catch (Exception e) {
				e.printStackTrace();
				if (element.args[1] != null) {
					element.setVariable(element.args[1], "0");
				}
				return;				
			}
			if (element.args[1] != null) {
				element.setVariable(element.args[1], "1");
			}				
		} catch (ExprException e) {
			e.printStackTrace();
		}
	}
}
