package app.ui;

import java.util.Hashtable;

import app.ui3.ItemList;
import app.expr.ExprException;
import app.wml.ParseContext;

/**
 * onevent handler: registers with its page's event handlers and runs its children only when its event
 * type fires.
 */
public final class ActionElement extends TagElement {
	String type;

	public final void loadAttributes(ParseContext ctx, Hashtable ht) {
		super.loadAttributes(ctx, ht);
		type = (String) ht.get("type");
		if (getPage() != null) {
			if (page.eventHandlers == null) {
				page.eventHandlers = new ItemList();
			}
			page.eventHandlers.add(this);
		}
	}

	public final void execute() {
	}

	public final void fireEvent(String event) throws ExprException {
		if (event.equals(type) && children != null) {
			// a timer's thread leaves its event to the engine's worker, after the script at work there
			if (!App.instance.onWorker()) {
				App.instance.post(this);
				return;
			}
			for (int i = 0; i < children.size(); i++) {
				((TagElement) children.get(i)).execute();
			}
		}
	}
}
