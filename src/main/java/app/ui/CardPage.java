/*
 * Models one page of a deck: it collects focusable items, a name-to-element registry and two
 * soft-key menus, then paints them and routes key presses. loadAttributes links the page to the
 * nearest Deck ancestor and registers it under its id. execute creates the default menus around
 * the inherited execution, and the items added during that run decide whether a left menu appears.
 * Key events go first to an open menu, then to the soft keys, and then to handleNavigation.
 * handleNavigation moves the selection, adjusts the shared Bounds.offset and keeps a copy of it in
 * scrollOffset.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import app.collections.AttributeUtil;
import app.ui3.ItemList;
import app.expr.ExprException;
import app.model.Bounds;
import app.wml.ParseContext;

public class CardPage extends TagElement {
	String id;
	String title;

	/**
	 * Nearest Deck ancestor, found by walking the parent chain in loadAttributes; it stays null
	 * when the page has no Deck above it.
	 */
	Deck deck;
	private boolean newContext = false;
	/**
	 * Focusable elements in navigation order; selectedIndex points into this list.
	 */
	ItemList items = new ItemList();
	/**
	 * Maps a name to one TagElement, or to an ItemList once several distinct elements share that
	 * name (see register).
	 */
	Hashtable elementsByName = new Hashtable();

	SoftKeyButton leftMenu, rightMenu;
	ItemList eventHandlers;
	int selectedIndex = 0;
	/**
	 * Copy of bounds.offset saved after each navigation step, so the scroll position survives
	 * between calls.
	 */
	int scrollOffset = 0;
	boolean visible = true;

	public final ItemList getItems() {
		return items;
	}

	public void loadAttributes(ParseContext ctx, Hashtable ht) {
		super.loadAttributes(ctx, ht);
		id = (String)ht.get("id");
		if (id == null) {
			id = "";
		}

		title = (String)ht.get("title");
		// A missing id becomes "" above, so a page without an id still gets a map key and a path.
		newContext = AttributeUtil.parseBool((String)ht.get("newcontext"));
		for (TagElement element = this; element != null; element = element.parent) {
			if (element instanceof Deck) {
				deck = (Deck)element;
				break;
			}
		}
		//增加card时验证ID不能重复
		if (deck != null) {
			// A duplicate id only prints the stack trace of the error raised here; the first card
			// keeps the id and this page is not added to the deck's map.
			if (deck.cards.get(id) != null) {
				try {
					throw new ExprException((byte) 20, "重复定义Card ID:" + id);
				} catch (ExprException e) {
					e.printStackTrace();
				}
			} else {
				deck.cards.put(id, this);
			}
		}
	}

	public void paint(Graphics g, Bounds bounds) {
		super.paint(g, bounds);
		// While the dialog is showing, no menu is painted.
		if (App.instance.dialog.showing) {
			return;
		}
		if (leftMenu != null) {
			// Only one menu is painted while the other is open, so an open popup is never
			// overdrawn by the opposite button.
			if (rightMenu == null || !rightMenu.open) {
				leftMenu.paint(g);
			}
		}
		if (rightMenu != null) {
			if (leftMenu == null || !leftMenu.open) {
				rightMenu.paint(g);
			}
		}
	}
	
	/**
	 * Items are compared by identity, so adding the same element twice leaves one entry; each
	 * accepted element is also marked emphasized.
	 */
	public final void addItem(TagElement element) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == element) {
				return;
			}
		}
		element.setEmphasized(true);
		items.add(element);
	}

	/**
	 * Clears focus on the current item, then sets it again; if selectedIndex has fallen past the
	 * end, for example after the list shrank, it resets to 0.
	 */
	public final void focusCurrent() {
		if (selectedIndex < items.size()) {
			TagElement tag = (TagElement) items.get(selectedIndex);
			tag.setFocused(false);
		}
		
		if (items.size() > 0) {
			if (selectedIndex < items.size()) {
				((TagElement) items.get(selectedIndex)).setFocused(true);
			} else {
				selectedIndex = 0;
				((TagElement) items.get(selectedIndex)).setFocused(true);
			}
		}
	}
	
	/**
	 * Keys -4 and -2 step forward and -3 and -1 step back, clamped at the ends. Any other key
	 * leaves direction at 0 and goes to the selected item's handleKey. It returns true after a
	 * move in a non-empty list, and false when the list is empty or an ExprException is caught.
	 */
	public final boolean handleNavigation(int keyCode, Bounds bounds) {
		int direction = 0;
		int oldIndex = selectedIndex;
		switch (keyCode) {
		// move to the next item
		case -4:
		case -2:
			if (selectedIndex < items.size()-1) {
				selectedIndex++;
			}
			direction = 1;
			break;
		// move to the previous item
		case -3:
		case -1:
			if (selectedIndex > 0) {
				selectedIndex--;
			}
			direction = -1;
			break;
		}
		try {
			if (items.size() > 0) {
				if (direction == 0) {
					TagElement item = (TagElement) items.get(selectedIndex);
					return item.handleKey(keyCode);
				}
				TagElement oldItem = (TagElement) items.get(oldIndex);
				TagElement newItem = (TagElement) items.get(selectedIndex);
				if (direction > 0) {
					// Scrolls only when the next item's line would cross the bottom edge. The step
					// is the gap between the two items, clamped to one or two lines. With
					// lineHeight 20, old y 100 and new y 115, the step is max(20, 15) = 20. With
					// new y 150, the step is min(50, 40) = 40, which is the two-line case below.
					if (oldItem != newItem && newItem.currentY + lineHeight > bounds.bottom) {
						int offset = Math.max(lineHeight, newItem.currentY - oldItem.currentY);
						offset = Math.min(offset, 2*lineHeight);
						
						// a two-line step only scrolls; the old item stays selected
						if (lineHeight < 2*lineHeight && offset == 2*lineHeight) {
							selectedIndex = oldIndex;
						}
						bounds.offset -= offset;
					} else if (oldItem == newItem && bounds.y + lineHeight > bounds.bottom) {
						if (bounds.y - lineHeight <= bounds.bottom) {
							bounds.offset -= lineHeight;
						} else {
							bounds.offset -= 2*lineHeight;							
						}
					}
				} else {
					if (bounds.offset < 0) {
						if (oldItem != newItem && newItem.currentY < bounds.top) {
							// Scrolls back just far enough to place the new item below the logo,
							// with 5 pixels of margin. Clamping offset at 0 afterwards keeps the
							// page from scrolling past its top.
							bounds.offset += App.logo.getHeight() + 5 - newItem.currentY;
						} else if (oldItem == newItem) {
							bounds.offset += 2*lineHeight;
						}
						if (bounds.offset > 0) {
							bounds.offset = 0;
						}
					}
				}
				// Focus changes only when the index really moved, so clamped presses at either end
				// leave focus as it was.
				if (oldIndex != selectedIndex) {
					oldItem.setFocused(false);
					newItem.setFocused(true);
				}
				return true;
			} else {
				// With no items, the navigation keys only scroll: forward by one or two lines
				// while content is still below the bottom, and back by two lines, never past
				// offset 0.
				if (direction > 0 && bounds.y + lineHeight > bounds.bottom) {
					if (bounds.y - lineHeight <= bounds.bottom) {
						bounds.offset -= lineHeight;
					} else {
						bounds.offset -= 2*lineHeight;							
					}
				}
				if (direction < 0) {
					bounds.offset += 2*lineHeight;
					if (bounds.offset > 0) {
						bounds.offset = 0;
					}					
				}
			}
		} catch (ExprException e) {
			e.printStackTrace();
		} finally {
			// The finally block also runs after the early returns above, so every navigation path
			// records the offset.
			if (!(this instanceof SoftKeyButton)) {
				scrollOffset = bounds.offset;
			}
		}
		return false;
	}

	public boolean handleKeyEvent(int keyCode, Bounds bounds) {
		// An open menu takes every key, so navigation and the page's items see nothing while a
		// popup is showing.
		if (leftMenu != null && leftMenu.open) {
			leftMenu.handleKeyEvent(keyCode, bounds);
			return true;
		}
		
		if (rightMenu != null && rightMenu.open) {
			rightMenu.handleKeyEvent(keyCode, bounds);
			return true;
		}
		
		// -6: left soft key
		if (leftMenu != null) {
			if (keyCode == -6) {
				leftMenu.handleKeyEvent(keyCode, bounds);
				return true;
			}
		}
		// -7: right soft key
		if (rightMenu != null) {
			if (keyCode == -7) {
				rightMenu.handleKeyEvent(keyCode, bounds);
				return true;
			}
		}
		return handleNavigation(keyCode, bounds);
	}
	
	/**
	 * 处理键盘事件
	 */
	public final boolean dispatchKey(int keyCode) {
		// selectedIndex is used without a range check here, so it depends on focusCurrent or
		// handleNavigation having kept it inside the list.
		if (items.size() > 0) {
			TagElement item = (TagElement) items.get(selectedIndex);
			try {
				return item.handleKey(keyCode);
			} catch (ExprException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * 设置选中序号
	 */
	public final void selectIndex(int index) {
		// If index passes this check but matches no position, the loop below unfocuses every item
		// and the block at the end gives focus back to the previous selection.
		if (index < 0 || index > items.size()) {
			return;
		}
		
		if (items.size() > 0) {
			TagElement oldItem = (TagElement) items.get(selectedIndex);
			if (index == selectedIndex) {
				return;
			}
			TagElement newItem = null;
			for (int i = 0; i < items.size(); i++) {
				TagElement item = (TagElement)items.get(i);
				if (index == i) {
					newItem = item;
					newItem.setFocused(true);
					selectedIndex = i;
				} else {
					item.setFocused(false);
				}
			}
			if (newItem == null) {
				newItem = (TagElement) items.get(selectedIndex);
				newItem.setFocused(true);
			}
		}
	}

	public void execute() throws ExprException {
		// The default back button is made before the inherited execute, so it exists while that
		// runs. The OK button is made only afterwards, and only when that run left at least one
		// item on the page.
		if (rightMenu == null) {
			rightMenu = new SoftKeyButton();
			rightMenu.parent = rightMenu.page = this;
			rightMenu.align = "right";
			rightMenu.type = "SOFT.BACK";
			rightMenu.label = "返回";
		}
		super.execute();
		if (leftMenu == null) {
			if (items.size() > 0) {
				leftMenu = new SoftKeyButton();
				leftMenu.parent = leftMenu.page = this;
				leftMenu.align = "left";
				leftMenu.type = "SOFT.OK";
				leftMenu.label = "确定";				
			}
		}
	}
    
    protected final void onRefresh() {
    	// With newcontext set, every named element, and every member of a name group, has args[2]
    	// reset to the literal string "null".
    	if (newContext) {
    		Enumeration e = elementsByName.elements();
    		while (e.hasMoreElements()) {
    			Object obj = e.nextElement();
    			if (obj instanceof ItemList) {
    				ItemList list = (ItemList)obj;
    				for (int i = 0; i < list.size(); i++) {
    					((TagElement)list.get(i)).args[2] = "null";
    				}
    			} else {
    				((TagElement)obj).args[2] = "null";
    			}
    		}
    	}
    }
	
	public final TagElement getCurrent() {
		if (items.size() == 0) {
			return null;
		}
		return (TagElement) this.items.get(selectedIndex);
	}
   
	public final String getPath() {
		if (deck != null) {
			return "@" + deck.id + "#" + id;
		}
		return id;
	}
	
	/**
	 * A null key is ignored. The first element under a key is stored directly. A second, distinct
	 * element turns the entry into an ItemList holding both. Re-registering an element that is
	 * already there changes nothing.
	 */
	public final void register(String key, TagElement element) {
		if (key == null) {
			return;
		}
		Object obj = elementsByName.get(key);
		if (obj != null) {
			if (obj instanceof ItemList) {
				ItemList list = (ItemList)obj;
				for (int i = 0; i < list.size(); i++) {
					if (element == list.get(i)) {
						return;
					}
				}
				list.add(element);
			} else {
				if (obj != element) {
					ItemList list = new ItemList();
					list.add(obj);
					list.add(element);
					elementsByName.put(key, list); 
				}
			}
		} else {
			elementsByName.put(key, element);
		}
	}
	
	public final boolean setValue(String name, String value) throws ExprException  {
		Object obj = elementsByName.get(name);
		if (obj != null) {
			if (obj instanceof ItemList) {
				// For a name group the value is split on ';', one part per element in registration
				// order. For example, "a;b" over two elements sets their args[2] to "a" and "b".
				// "a" alone throws error 18 and leaves every element unchanged.
				String params[] = AttributeUtil.split(value, ';', 3);
				ItemList list = (ItemList) obj;
				if (list.size() == params.length) {
					for (int i = 0; i < list.size(); i++) {
						TagElement e = (TagElement)list.get(i);				
						e.args[2] = params[i];
					}
					return true;
				} else {
					throw new ExprException((byte) 18, 
							"全局变量设置长度不一致:" + value + ", 变量名称:" + name);
				}
			} else {
				// A single element takes the whole value. An unknown name returns false.
				TagElement tag = (TagElement) obj;
				tag.args[2] = value;
				return true;
			}
		}
		return false;
	}
}
