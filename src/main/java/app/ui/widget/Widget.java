/*
 * Abstract base for drawable elements that holds position, size, visibility and the owning canvas,
 * while subclasses supply paintContent and isScrollable. Painters move the Graphics origin to x, y
 * first, so content is drawn relative to the widget's corner.
 */
package app.ui.widget;

import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
    public int x, y;
    protected int width, height;
    protected boolean visible = true;

    /**
     * Set by WidgetCanvas.addWidget or by WidgetGroup.addChild.
     */
    protected WidgetCanvas owner;

    public Widget(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public abstract boolean isScrollable();

    protected abstract void paintContent(Graphics g);

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
