/*
 * Draws a text block as a link. Without the cursor the text uses the link colour, or the
 * highlighted-link colour when highlighted is set. With the cursor, a focus bar goes behind each
 * line and the text uses focusTextColor. paintText gets the wrapped line ranges of text and draws
 * them row by row. The first indentedLines lines are shifted right by lineIndent, and later lines
 * start near the left margin.
 */
package app.reader2;

import app.ui3.AppConfig;
import javax.microedition.lcdui.Graphics;

public class LinkItem
  extends TextBlock
{
  public String url;
  public boolean highlighted;
  
  public LinkItem()
  {
    itemType = 2;
    url = null;
    focusable = true;
  }
  
  /**
   * indexes null means one unwrapped line; otherwise indexes[k] holds the start and end of line k
   * in text. Each focus bar starts one pixel left of its line and is two pixels wider than the
   * string.
   */
  public final void paintText(int startX, int startY, int[][] indexes, boolean withCursor, Graphics g)
  {
    if (!withCursor) {
      if (!highlighted) {
        g.setColor(AppConfig.linkColor);
      } else {
        g.setColor(AppConfig.highlightedLinkColor);
      }
    }
    if (indexes == null)
    {
      // The single line is shifted by lineIndent whenever indentedLines is positive.
      int scrollX = 0;
      if (indentedLines > 0) {
        scrollX = lineIndent;
      }
      if (withCursor)
      {
        g.setColor(AppConfig.focusColor);
        g.fillRect(startX - 1 + scrollX, startY, AppConfig.font.stringWidth(text) + 2, AppConfig.lineHeight);
        g.setColor(AppConfig.focusTextColor);
      }
      g.drawString(text, startX + scrollX, startY, 20);
      return;
    }
    
    // For wrapped text, only the first line's bar is drawn here; the loops below draw the bars for
    // the later lines.
    if (withCursor)
    {
      g.setColor(AppConfig.focusColor);
      if (indentedLines > 0) {
        g.fillRect(startX - 1 + lineIndent, startY, AppConfig.font.stringWidth(text.substring(indexes[0][0], indexes[0][1])) + 2, AppConfig.lineHeight);
      }
      else {
        g.fillRect(startX - 1, startY, AppConfig.font.stringWidth(text.substring(indexes[0][0], indexes[0][1])) + 2, AppConfig.lineHeight);
      }
      
      g.setColor(AppConfig.focusTextColor);
    }
    
    if (indentedLines == 0)
    {
      // Continuation lines start at x 8 (box at 7), not startX. Line j sits at startY + j*(lineHeight
      // + lineGap).
      g.drawString(text.substring(indexes[0][0], indexes[0][1]), startX, startY, 20);
      
      int j = 1;
      for (int i = 1; i < indexes.length; j++)
      {
        if (withCursor)
        {
          g.setColor(AppConfig.focusColor);
          g.fillRect(7, startY + j * (AppConfig.lineHeight + AppConfig.lineGap), AppConfig.font.stringWidth(text.substring(indexes[i][0], indexes[i][1])) + 2, AppConfig.lineHeight);
          

          g.setColor(AppConfig.focusTextColor);
        }
        g.drawString(text.substring(indexes[i][0], indexes[i][1]), 8, startY + j * (AppConfig.lineHeight + AppConfig.lineGap), 20);
        
        i++;
      }
    } else if (indentedLines <= indexes.length)
    {
      // The first indentedLines lines, the first line included, carry the lineIndent offset. If
      // indentedLines exceeds indexes.length, neither branch runs and no text is drawn.
      g.drawString(text.substring(indexes[0][0], indexes[0][1]), startX + lineIndent, startY, 20);
      
      int i = 1;
      // Indented continuation lines start at x 8 + lineIndent, with their bars at 7 + lineIndent.
      for (int j = 1; i < indentedLines; j++)
      {
        if (withCursor)
        {
          g.setColor(AppConfig.focusColor);
          g.fillRect(7 + lineIndent, startY + j * (AppConfig.lineHeight + AppConfig.lineGap), AppConfig.font.stringWidth(text.substring(indexes[i][0], indexes[i][1])) + 2, AppConfig.lineHeight);
          

          g.setColor(AppConfig.focusTextColor);
        }
        g.drawString(text.substring(indexes[i][0], indexes[i][1]), 8 + lineIndent, startY + j * (AppConfig.lineHeight + AppConfig.lineGap), 20);
        
        i++;
      }
      

      i = indentedLines;
      for (int j = indentedLines; i < indexes.length; j++)
      {
        if (withCursor)
        {
          g.setColor(AppConfig.focusColor);
          g.fillRect(7, startY + j * (AppConfig.lineHeight + AppConfig.lineGap), AppConfig.font.stringWidth(text.substring(indexes[i][0], indexes[i][1])) + 2, AppConfig.lineHeight);
          

          g.setColor(AppConfig.focusTextColor);
        }
        g.drawString(text.substring(indexes[i][0], indexes[i][1]), 8, startY + j * (AppConfig.lineHeight + AppConfig.lineGap), 20);
        
        i++;
      }
    }
  }
}
