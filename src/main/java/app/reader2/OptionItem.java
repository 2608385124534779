/*
 * Multi-choice form item of type 17. Each options row pairs a label with a value in column 1, and
 * selectedFlags marks chosen rows with 1.
 */
package app.reader2;

public final class OptionItem
  extends MenuItem {
  public String[][] options;
  public String paramName;
  public byte[] selectedFlags;
  public int count;
  public boolean checked;
  public byte[] payload;
  public static int defaultIndex;
  private static boolean active;
  
  public static boolean getActive() {
    return active;
  }
  
  public static void setActive(boolean active) {
    OptionItem.active = active;
  }
  
  public OptionItem() {
    itemType = 17;
    focusable = true;
  }
  
  public final int measureHeight(int lineHeight) {
    return 0;
  }
}
