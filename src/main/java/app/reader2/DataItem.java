package app.reader2;

/**
 * A link that carries item records of its own (shown in a popup by PageMenu.showAlert).
 */
public final class DataItem
  extends LinkItem
{
  public byte[] data;
  
  public DataItem()
  {
    itemType = 18;
    focusable = true;
  }
}
