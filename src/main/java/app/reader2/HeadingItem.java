package app.reader2;

/**
 * A chapter entry {title, note}, the note holding its URL; ResponseHandler also adds it to the
 * page's entries. It takes no room and is not painted.
 */
public final class HeadingItem
  extends MenuItem
{
  public String title;
  public String note;
  
  public HeadingItem()
  {
    itemType = 7;
    focusable = false;
  }
  
  public final int measureHeight(int lineHeight)
  {
    return 0;
  }
}
