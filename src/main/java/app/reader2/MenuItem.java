/*
 * Base for page items. itemType codes the concrete kind, and the final helpers read it to classify
 * an item or cast it to its subclass. Position and size start at -1 until set, and each subclass
 * supplies measureHeight.
 */
package app.reader2;

public abstract class MenuItem {
  public byte itemType;
  
  public byte displayMode = 1; 
  
  public boolean focusable;
  public int x = -1;
  public int y = -1;
  public int width = -1;
  public int height = -1;
  
  /**
   * Types 2, 5, 4, 6 and 18 count as interactive; focusable is not consulted.
   */
  public final boolean isInteractive() {
    return (this.itemType == 2 || this.itemType == 5 || this.itemType == 4 || 
      this.itemType == 6 || this.itemType == 18);
  }
  
  /**
   * Only a type 3 item is cast to ImageItem; an empty url means no link.
   */
  public final boolean hasUrl() {
    if (this.itemType == 3) {
      return !((ImageItem)this).url.equals("");
    } 
    return false;
  }
  
  public abstract int measureHeight(int lineHeight);
  
  public final MenuItem narrow() {
    switch (this.itemType) {
      case 1:
        return (TextBlock)this;
      case 2:
        return (LinkItem)this;
      case 5:
        return (SelectListItem)this;
      case 4:
        return (InputField)this;
      case 6:
        return (SubmitItem)this;
      case 3:
        return (ImageItem)this;
      case 9:
        return (TextPage)this;
      case 18:
        return (DataItem)this;
    } 
    return this;
  }
}
