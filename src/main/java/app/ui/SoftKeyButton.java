/*
 * Models one soft key of a page and, for type SOFT.MENU, the popup list it opens. loadAttributes
 * registers the element as the page's left or right menu by its align value. execute lays out the
 * popup from the children, and paint draws the label in the bottom 22 px bar and the open popup
 * above it. handleKeyEvent acts by type: it opens or closes the menu, goes back, sends fire to the
 * focused item, or executes the children as instructions.
 */
package app.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import app.expr.ExprException;
import app.model.Bounds;
import app.wml.ParseContext;

public final class SoftKeyButton extends CardPage
{
    public Bounds bounds = new Bounds();
    /**
     * True while the popup list is displayed; paint and handleKeyEvent both branch on it.
     */
    public boolean open = false;
    String align;               // align = left/right
    String label;               // 菜单标签
    String type;                // SOFT.MENU/SOFT.BACK/SOFT.OK/SOFT.BUTTON
    /**
     * Popup geometry, set only by execute and only for SOFT.MENU with children.
     */
    private int menuLeft;
    private int menuWidth;
    private int menuHeight;

    public final void loadAttributes(ParseContext pc, Hashtable dict)
    {
        align = (String) dict.get("align");
        label = (String) dict.get("label");

        type = (String) dict.get("type");

        // Without a page the element is bound to neither soft key; an align other than left or
        // right also leaves it unbound.
        if (getPage() != null)
        {
            if ("left".equals(align))
            {
                page.leftMenu = this;
            }
            else if ("right".equals(align))
            {
                page.rightMenu = this;
            }
        }

        isScope = true; // menu is used as scope for variables
        // Each load starts with an empty variable table.
        variables = new Hashtable();
    }

    public final void execute()
    {
        // lay out the menu
        if (children != null && "SOFT.MENU".equals(type))
        {
            // The height fits all children plus 8 px of padding above and below, e.g. 3 children
            // at lineHeight 20 give 76.
            menuHeight = children.size() * lineHeight + 2 * 8;

            int maxWidth = 0;
            for (int i = 0; i < children.size(); i++)
            {
                TagElement te = (TagElement) children.get(i);
                // Only children of kind 39 contribute to the width.
                if (te.kind == 39)
                {
                    int w = defaultFont.stringWidth(te.args[0]);
                    maxWidth = (maxWidth > w) ? maxWidth : w;
                }
            }

            bounds.width = maxWidth;
            bounds.bottom = Bounds.screenHeight - 22; // px 
            menuWidth = maxWidth + 2 * 8;

            // An align other than left or right keeps menuLeft from before, 0 at first.
            if ("left".equals(align))
            {
                menuLeft = 5;
            }

            if ("right".equals(align))
            {
                // Right menus sit 5 px from the right edge, e.g. screen width 240 and menuWidth 76
                // give 159.
                menuLeft = App.instance.getWidth() - menuWidth - 5;
            }

            bounds.right = menuLeft + 8 + maxWidth;
            // The top edge matches where paint draws the frame.
            bounds.top = App.instance.getHeight() - 22 - menuHeight;
        }
    }

    /**
     * Empty: this element draws through paint(Graphics) instead.
     */
    public final void paint(Graphics g, Bounds clip){}
    
    public final void paint(Graphics g)
    {
        // A null Graphics draws nothing.
        if (g == null)
        {
            return;
        }

        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipWidth = g.getClipWidth();
        int originalClipHeight = g.getClipHeight();

        g.setClip(0, 0, App.instance.getWidth(), App.instance.getHeight()); // disable clip, will restore instantly

        if ("SOFT.MENU".equals(type)) // SOFT.MENU
        {
            if (open)
            {
                // draw menu list
                bounds.x = menuLeft + 8;
                bounds.y = App.instance.getHeight() - 22 - menuHeight;

                g.setColor(0x2d3032);
                drawFrame(g, bounds, menuLeft, menuWidth, menuHeight);

                g.setColor(0xffffff);
                // Children paint one after another, starting 8 px below the frame top.
                bounds.y += 8;

                if (children != null)
                {
                    for (int i = 0; i < children.size(); i++)
                    {
                        TagElement kid = (TagElement) children.get(i);

                        kid.paint(g, bounds);
                    }
                }
            }

        }

        if (label != null)
        {
            int originColor = g.getColor();

            g.setColor(0x111111);

            if ("left".equals(align))
            {
                g.drawString(label, 5,
                        App.instance.getHeight()
                                - (22 - defaultFont.getHeight()) / 2 - defaultFont.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
                // While the menu is open, the opposite slot shows a close label, because the
                // opposite soft key closes the menu.
                if (open)
                {
                    g.drawString("\u5173\u95ed",
                            App.instance.getWidth() - defaultFont.stringWidth("\u5173\u95ed") - 5,
                            App.instance.getHeight()
                                    - (22 - defaultFont.getHeight()) / 2 - defaultFont.getHeight(),
                            Graphics.TOP | Graphics.LEFT);
                }
            }

            if ("right".equals(align))
            {
                g.drawString(label, App.instance.getWidth() - defaultFont.stringWidth(label) - 5,
                        App.instance.getHeight()
                                - (22 - defaultFont.getHeight()) / 2 - defaultFont.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
                if (open)
                {
                    g.drawString("\u5173\u95ed", 5,
                            App.instance.getHeight()
                                    - (22 - defaultFont.getHeight()) / 2 - defaultFont.getHeight(),
                            Graphics.TOP | Graphics.LEFT);
                }
            }

            g.setColor(originColor);
        }

        g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight); // restore clip
    }

    public final boolean handleKeyEvent(int keyCode, Bounds clip)
    {
        if (keyCode == -6 || keyCode == -7) // 按下左软右软，关闭打开的菜单，或打开菜单
        {
          try
          {
            // The soft key opposite this button's side closes an open menu before any
            // type-specific action.
            if (open
                    && ("right".equals(align) && keyCode == -6 || "left".equals(align) && keyCode == -7))
            {
                open = false;
            }
            else if ("SOFT.MENU".equals(type)) // 菜单控件
            {
                // A second press on the same side leaves an open menu open.
                if (!open)
                {
                    open = true; // display menu items
                    focusCurrent(); // move focus into the menu
                }
            }
            else if ("SOFT.BACK".equals(type))
            {
                App.instance.goBack();
            }
            else if ("SOFT.OK".equals(type))
            {
                if (getPage() != null)
                {
                    TagElement current = page.getCurrent();

                    if (current != null)
                    {
                        // -5 is the fire key code, so OK acts as if fire were pressed on the
                        // focused item.
                        current.handleKey(-5);
                    }
                }
            }
            else if ("SOFT.BUTTON".equals(type)) // plain button
            {
                if (children != null)
                {
                    for (int i = 0; i < children.size(); i++)
                    {
                        TagElement instruction = (TagElement) children.get(i);

                        // Children run in order; an ExprException stops the rest and is printed.
                        instruction.execute();
                    }
                }
            }
          }
          catch (ExprException e)
          {
            e.printStackTrace();
          }
        }
        else
        {
            // All other keys go to the base class, using the menu's own bounds.
            return super.handleKeyEvent(keyCode, bounds);
        }

        // Soft keys are always reported handled, even after a printed error.
        return true;
    }
}
