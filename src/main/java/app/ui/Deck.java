/*
 * Registers itself with the application under its id when attributes load; cards maps card ids to
 * CardPages.
 */
package app.ui;

import java.util.Hashtable;

import app.wml.ParseContext;

public final class Deck extends TagElement {
	public Hashtable cards = new Hashtable();
	public String id;
	
	public final void loadAttributes(ParseContext ctx, Hashtable ht) {
		id = (String)ht.get("id");
		App.instance.registerDeck(this);
	}
}
