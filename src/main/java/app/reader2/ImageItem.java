package app.reader2;

import app.ui3.AppConfig;
import javax.microedition.lcdui.Image;

public final class ImageItem
  extends LinkItem
{
  public String imageName;
  public String imageKey;
  public Image image;
  
  public ImageItem()
  {
    itemType = 3;
    focusable = true;
  }
  
  /**
   * The measured height is height plus one lineGap gap; height is -1 until set.
   */
  public final int measureHeight(int lineHeight)
  {
    return height + AppConfig.lineGap;
  }
}
