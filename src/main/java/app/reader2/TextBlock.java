package app.reader2;

import app.ui3.AppConfig;
import javax.microedition.lcdui.Graphics;

public class TextBlock
  extends MenuItem
{
  public String text;
  /**
   * [start, end) character range of each wrapped line; null while the text sits on one line.
   */
  public int[][] lineRanges;
  /**
   * The first indentedLines lines sit beside a header image and are shifted right by lineIndent.
   */
  public int indentedLines;
  public int lineIndent;
  /**
   * True for a TextPage, whose line table LineWrapper extends instead of refilling.
   */
  public boolean wrapped;
  
  public TextBlock()
  {
    itemType = 1;
    focusable = true;
  }
  
  /**
   * Clears the layout before the text is wrapped again. With table set, an empty line table of
   * 100 slots is given for LineWrapper to fill; it grows the table when needed.
   */
  public void reset(boolean table)
  {
    lineRanges = table ? new int[100][2] : null;
    indentedLines = 0;
    lineIndent = 0;
  }
  
  /**
   * Draws the text in the plain text colour. The first line starts at x, further lines at x 8,
   * one line pitch (lineHeight + lineGap) apart. A null ranges draws the whole text on one line.
   */
  public final void drawText(int x, int y, int[][] ranges, Graphics g, int[] buf)
  {
    g.setColor(AppConfig.textColor);
    if (ranges == null)
    {
      g.drawString(text, x + (indentedLines > 0 ? lineIndent : 0), y, 20);
      return;
    }
    for (int i = 0; i < ranges.length; i++)
    {
      int lineX = i == 0 ? x : 8;
      if (i < indentedLines) {
        lineX += lineIndent;
      }
      g.drawSubstring(text, ranges[i][0], ranges[i][1] - ranges[i][0], lineX,
          y + i * (AppConfig.lineHeight + AppConfig.lineGap), 20);
    }
  }
  
  /**
   * The height Typesetter gave the item: its line count times the line pitch.
   */
  public int measureHeight(int lineHeight)
  {
    return height;
  }
}
