/*
 * Widget that draws nothing itself and instead paints each visible child with the origin moved to
 * the child's x, y. WidgetCanvas translates to the group's position before calling paintChildren,
 * so child coordinates are relative to the group.
 */
package app.ui.widget;

import javax.microedition.lcdui.Graphics;

import app.ui3.ItemList;

public abstract class WidgetGroup extends Widget
{
    public ItemList children = new ItemList(4);

    public WidgetGroup(int depth, int x, int y, int width, int height)
    {
        super(x, y, width, height);
    }

    public final void addChild(Widget child)
    {
        // The group's owner is copied at call time, so the group needs an owner before its
        // children are added.
        child.owner = owner;
        children.add(child);
    }

    protected final void paintContent(Graphics g)
    {
    }

    public boolean isScrollable()
    {
        return false;
    }

    protected final void paintChildren(Graphics g)
    {
        for(int i = 0; i < children.size(); i++)
        {
            Widget current = (Widget)children.get(i);

            if(current.visible)
            {
                g.translate(current.x, current.y);
                current.paintContent(g);
                g.translate(-current.x, -current.y);
            }
        }
    }
}
