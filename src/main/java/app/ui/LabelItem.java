/*
 * Displays a label, expanded from its attribute, as a page item that can be emphasized. It carries
 * its own variable scope and an optional icon. If it has children, execute adds it to its page's
 * focusable items. Pressing select runs each child in order, and an error clears the label's
 * variables before being rethrown.
 */
package app.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.expr.ExprException;
import app.model.Bounds;
import app.wml.ParseContext;

public final class LabelItem extends TagElement {
	public String label;
	private String iconName;
	Image icon;
	String text = "";

	public final void loadAttributes(ParseContext ctx, Hashtable ht) {
		super.loadAttributes(ctx, ht);
		label = (String) ht.get("label");
		iconName = (String) ht.get("icon");
		// The label acts as its own variable scope with a fresh table, so variables set by its
		// actions stay local and clearVariables can drop them.
		isScope = true;
		variables = new Hashtable();

		loadImage();
	}

	protected final void loadImage() {
		// Only icon names starting with "." are looked up, in App.logoImages under the name
		// without the dot; any other name leaves icon null.
		if (iconName != null && iconName.startsWith(".")) {
			icon = (Image) App.logoImages
					.get(iconName.substring(1));
		}
	}
	
	public final void execute() throws ExprException {
		text = expandText(label, defaultMode);
		clearVariables();
		// Only a label with child actions and a page becomes a focusable item; a plain label is
		// drawn but never selected.
		if (children != null && getPage() != null) {
			page.addItem(this);
			emphasized = true;
		}
		refreshTree(this, false);
	}
	
	public final void paint(Graphics g, Bounds bounds) {
		currentY = bounds.y;
		if (label != null) {
			drawText(g, bounds, text);
		}

		// The icon is drawn only while the label has focus and only if it fits before the right
		// edge; it is centred vertically within the line height.
		if (icon != null && focused && bounds.x + icon.getWidth() < bounds.right) {
			bounds.x += 3;
			g.drawImage(icon, bounds.x, bounds.y + (lineHeight - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			bounds.x += icon.getWidth();
		}
	}
	
	public final boolean handleKey(int keyCode) throws ExprException {
		// -5: select / fire key
		if (keyCode == -5) {
			if (children != null) {
				try {
					for (int i = 0; i < children.size(); i++) {
						TagElement action = (TagElement) children.get(i);
						action.execute();
					}
				} catch (ExprException e) {
					// On an action error the label's variables are cleared before the error is
					// rethrown with the same code and detail, so a partial run leaves no local
					// state behind.
					clearVariables();
					throw new ExprException(e.errorCode, e.detail);
				} 
			}
			return true;
		}
		return false;
	}
}
