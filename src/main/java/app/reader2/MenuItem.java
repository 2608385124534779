package app.reader2;

public abstract class MenuItem {
  public byte itemType;
  
  public byte displayMode = 1; 
  
  public boolean focusable;
  public int startIndex = -1;
  public int endIndex = -1;
  public int cursorIndex = -1;
  public int baseHeight = -1;
  
  /**
   * Types 2, 4, 5, 6 and 18 count as interactive; images (type 3) and type 1 do not.
   */
  public final boolean isInteractive() {
    return (this.itemType == 2 || this.itemType == 5 || this.itemType == 4 || 
      this.itemType == 6 || this.itemType == 18);
  }
  
  /**
   * Only a type 3 item is cast to ImageItem2; an empty url means no link.
   */
  public final boolean hasUrl() {
    if (this.itemType == 3) {
      ImageItem2 img = (ImageItem2)this;
      return !img.url.equals("");
    } 
    return false;
  }
  
  public abstract int measureHeight(int paramInt);
  
  /**
   * Casts to the subclass that matches itemType, so a mismatched itemType throws
   * ClassCastException; unknown types come back unchanged.
   */
  public final MenuItem narrow() {
    MenuItem mi = this;
    switch (this.itemType) {
      case 1:
        return (TextBlock)mi;
      case 2:
        return (LinkItem)mi;
      case 5:
        return (SelectListItem)mi;
      case 4:
        return (InputField)mi;
      case 6:
        return (SubmitItem)mi;
      case 3:
        return (ImageItem2)mi;
      case 9:
        return (TextPage)mi;
      case 18:
        return (DataItem)mi;
    } 
    return mi;
  }
}
