package app.reader2;

import app.book.BookPage;
import app.ui3.AppConfig;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Chapter text. The whole text is wrapped into lineRanges; the lines firstVisible..lastVisible
 * are kept as characters in the ring pageLines, from slot ringStart to slot ringIndex, and only
 * those are painted. Line baseLine + 1 is the item's first line; the slots up to baseLine are
 * left free for lines wrapped backward from a resume point.
 */
public final class TextPage
  extends TextBlock
{
  public String recordKey;
  public boolean loaded;
  public int lineCount;
  /**
   * Lines added by the last forward wrap.
   */
  public int appendedLines;
  public int baseLine = -1;
  public int firstVisible;
  public int lastVisible;
  public char[][] pageLines;
  public int ringStart;
  public int ringIndex = -1;
  /**
   * Lines added in front by backward wraps.
   */
  public int prependedLines;
  
  public TextPage()
  {
    itemType = 9;
    focusable = true;
    wrapped = true;
  }
  
  public final void reset(boolean table)
  {
    super.reset(table);
    loaded = false;
    lineCount = 0;
    appendedLines = 0;
    baseLine = -1;
    firstVisible = 0;
    lastVisible = 0;
    pageLines = null;
    ringStart = 0;
    ringIndex = -1;
    prependedLines = 0;
  }
  
  /**
   * Called by LineWrapper each time another screenful (AppConfig.pageLineCount lines) is wrapped, so
   * the text can be shown and scrolled before the whole chapter is wrapped. The first call fills
   * the visible lines with the first screenful; each call lets the page grow by a screenful.
   */
  public final void load(boolean first, BookPage page)
  {
    int lines = AppConfig.pageLineCount;
    if (first)
    {
      firstVisible = lineCount;
      lastVisible = lineCount + lines - 1;
      pageLines = new char[lines][];
      ringIndex = -1;
      loadRange(0, lines);
      loaded = true;
    }
    if (page == null) {
      return;
    }
    if (first) {
      page.setTotalHeight(y + lines * (AppConfig.lineHeight + AppConfig.lineGap));
    } else {
      page.setTotalHeight(page.getTotalHeight() + lines * (AppConfig.lineHeight + AppConfig.lineGap));
    }
  }
  
  /**
   * Copies count lines, starting from line firstVisible + from, into the ring after ringIndex.
   * From 0 the first of them becomes ringStart.
   */
  public final void loadRange(int from, int count)
  {
    if (pageLines == null) {
      return;
    }
    if (from == 0) {
      ringStart = (ringIndex + 1) % pageLines.length;
    }
    for (int i = 0; i < count && firstVisible + from + i < lineRanges.length; i++)
    {
      ringIndex = (ringIndex + 1) % pageLines.length;
      pageLines[ringIndex] = lineChars(firstVisible + from + i);
    }
  }
  
  /**
   * Keeps the visible lines in step with the page: DOWN scrolls one line on, UP one line
   * back. The window grows until the ring is full and then slides. Other keys change nothing.
   */
  public final void handleKey(int key, int index)
  {
    if (pageLines == null || lineRanges == null) {
      return;
    }
    boolean full = lastVisible - firstVisible + 1 >= pageLines.length;
    if (key == Canvas.DOWN && lastVisible + 1 < lineCount)
    {
      lastVisible++;
      ringIndex = (ringIndex + 1) % pageLines.length;
      pageLines[ringIndex] = lineChars(lastVisible);
      if (full)
      {
        firstVisible++;
        ringStart = (ringStart + 1) % pageLines.length;
      }
    }
    else if (key == Canvas.UP && firstVisible > baseLine + 1)
    {
      firstVisible--;
      ringStart = (ringStart - 1 + pageLines.length) % pageLines.length;
      pageLines[ringStart] = lineChars(firstVisible);
      if (full)
      {
        lastVisible--;
        ringIndex = (ringIndex - 1 + pageLines.length) % pageLines.length;
      }
    }
  }
  
  /**
   * Paints the ring lines from slot start to slot last, the first of them being line first. Each
   * line sits at its place in the item: line baseLine + 1 at (x, y), the others at x 8 one line
   * pitch apart.
   */
  public final void drawLine(int x, int y, int first, char[][] lines, int start, int last, Graphics g, int[] buf, int anchor)
  {
    if (lines == null || last < 0) {
      return;
    }
    g.setColor(AppConfig.textColor);
    int pitch = AppConfig.lineHeight + AppConfig.lineGap;
    int line = first;
    int slot = start;
    while (true)
    {
      char[] chars = lines[slot];
      if (chars != null) {
        g.drawChars(chars, 0, chars.length, line == baseLine + 1 ? x : 8, y + (line - baseLine - 1) * pitch, anchor);
      }
      if (slot == last) {
        break;
      }
      slot = (slot + 1) % lines.length;
      line++;
    }
  }
  
  private char[] lineChars(int line)
  {
    int start = lineRanges[line][0];
    int end = lineRanges[line][1];
    char[] chars = new char[end - start];
    text.getChars(start, end, chars, 0);
    return chars;
  }
}
