/*
 * Full-screen canvas that keeps an ordered list of widgets and paints them in insertion order, so
 * later widgets draw over earlier ones. For each visible widget, paint shifts the Graphics origin
 * to its x, y and then lets a WidgetGroup draw its children or a plain widget draw its content. It
 * then shifts the origin back. requestRepaint merges repeated requests: its flag is cleared only
 * at the end of paint, so calls made in between are dropped. The default constructor stores the
 * screen size in ScreenManager.
 */
package app.ui.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.ui.screen.ScreenManager;
import app.ui3.ItemList;

// Visual elements such as buttons, panels, boxes...
// are considered as Widgets. A WidgetCanvas keeps track of the displayed widgets
// and paints them.
public abstract class WidgetCanvas extends Canvas
{
    protected ItemList widgets = new ItemList(7, 1);
    public boolean paused = false;
    public boolean painting = false;
    private boolean repaintPending = false;
    
    private int addedCount = 0;
    
    private int index = 0;
    private boolean firstPaint = true;
    public static boolean debugMode;

    // leaves the screen mode and the stored screen size untouched
    public WidgetCanvas(byte flag)
    {
    }

    public WidgetCanvas()
    {
        setFullScreenMode(true);
        ScreenManager.screenWidth = getWidth();
        ScreenManager.screenHeight = getHeight();
    }
    
    public final void addWidget(Widget newWidget)
    {
        newWidget.owner = this;
        widgets.add(newWidget);
        addedCount++;
    }
    
    protected void paint(Graphics g)
    {   
      // The size is checked once more on the first paint, because it may differ from the size read
      // in the constructor. Only a change in height rewrites both stored values.
      if(firstPaint)
      {
          int height = getHeight();
          
          if(ScreenManager.screenHeight != height)
          {
             ScreenManager.screenHeight = height;

             ScreenManager.screenWidth = getWidth();
          }

          firstPaint = false;
      }

      // While paused nothing is drawn, but both flags below are still cleared, so the next
      // requestRepaint is honoured.
      if(!paused)
      {
        painting = true;

        if(widgets.size() > 0)
        {
            for(index = 0; index < widgets.size(); index++)
            {
                Widget w = (Widget)widgets.get(index);
                g.translate(w.x, w.y);
                if(w != null && w.visible)
                    if(w instanceof WidgetGroup)
                        ((WidgetGroup)w).paintChildren(g);
                    else
                        w.paintContent(g);
                g.translate(-w.x, -w.y);
            }
        }
      }
      
      painting = false;
      repaintPending = false;
    }

    public final void removeWidget(Widget w) {
        if(widgets.size() > 0)
            widgets.remove(w);
    }
    
    public final void requestRepaint()
    {
        if(repaintPending)
          return;
        
        repaintPending = true;
        repaint();
    }
}
