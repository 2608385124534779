package app.reader2;

import app.ui3.AppConfig;
import app.ui3.SkinManager;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SelectListItem
  extends MenuItem
{
  public String[][] items;
  public boolean[] itemEnabled;
  public int selectedIndex;
  public String paramName;
  public int listWidth;
  /**
   * Static, so all select lists share one highlighted row; -1 means none.
   */
  public static int navIndex = -1;
  private static boolean active;
  public boolean changed;
  public boolean scrollable;
  public int totalHeight;
  
  public static boolean getActive() {
    return active;
  }
  
  public static void setActive(boolean active) {
    SelectListItem.active = active;
  }
  
  public SelectListItem() {
    itemType = 5;
    
    focusable = true;
  }
  
  /**
   * UP and LEFT move up, RIGHT and DOWN move down. It returns true while navIndex stays inside
   * the list and false once it passes either end, leaving navIndex out of range. FIRE commits
   * navIndex as selectedIndex and returns false.
   */
  public final boolean moveCursor(int op) {
    switch (op) {
    case Canvas.LEFT:
    case Canvas.UP:
      navIndex -= 1;
      if (navIndex >= 0) return true;
      break;
    





    case Canvas.DOWN:
    case Canvas.RIGHT:
      navIndex += 1;
      if (navIndex < items.length) return true;






      break;
    case Canvas.FIRE: 
      selectedIndex = navIndex;
    }
    return false;
  }
  






  public final void paintItems(Graphics g, int x, int y)
  {
    int startX = x;
    int startY = y;
    
    for (int i = 0; i < items.length; i++) {
      int x0 = startX + 4;
      // Row pitch is lineHeight + lineGap, e.g. 16 + 4 puts rows at y+4, y+24, y+44.
      int y0 = startY + i * (AppConfig.lineHeight + AppConfig.lineGap) + 4;
      if (selectedIndex == i) {
        paintRow(g, items[i][0], x0, y0, true, navIndex, i);
      } else {
        paintRow(g, items[i][0], x0, y0, false, navIndex, i);
      }
    }
  }
  
  /**
   * chosen picks the arrow image for the chosen row; the highlight bar follows highlightIndex,
   * which callers pass as navIndex.
   */
  private static void paintRow(Graphics g, String str, int x, int y, boolean chosen, int highlightIndex, int paintIndex)
  {
    if (chosen) {
      // Anchor 20 is TOP|LEFT; the arrow is centred in a row lineHeight high.
      g.drawImage(SkinManager.arrowImage1, x, y + (AppConfig.lineHeight - SkinManager.arrowImage1.getHeight()) / 2, 20);
    } else {
      g.drawImage(SkinManager.arrowImage2, x, y + (AppConfig.lineHeight - SkinManager.arrowImage1.getHeight()) / 2, 20);
    }
    if (highlightIndex != paintIndex)
    {
      g.setColor(AppConfig.textColor);
      g.drawString(str, x + SkinManager.arrowImage1.getWidth() + 6, y, 20);
    } else {
      g.setColor(AppConfig.focusColor);
      g.fillRect(x + SkinManager.arrowImage1.getWidth() + 6, y, AppConfig.font.stringWidth(str), AppConfig.lineHeight);
      g.setColor(AppConfig.focusTextColor);
      g.drawString(str, x + SkinManager.arrowImage1.getWidth() + 6, y, 20);
    }
  }
  
  public final int measureHeight(int lineHeight) {
    return totalHeight;
  }
}
