/*
 * Non-focusable type 8 item holding a value and two marker bytes; it measures zero height.
 */
package app.reader2;

public final class InputItem
  extends MenuItem {
  public String value;
  public byte markerType;
  public byte markerValue;
  
  public InputItem() {
    itemType = 8;
    
    this.focusable = false;
  }
  
  public final int measureHeight(int lineHeight) {
    return 0;
  }
}
