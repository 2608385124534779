package app.reader2;

import app.ui3.AppConfig;
import javax.microedition.lcdui.Image;

public final class ImageItem2
  extends LinkItem
{
  public String imageName;
  public String imageKey;
  public Image image;
  
  public ImageItem2()
  {
    itemType = 3;
    focusable = true;
  }
  
  /**
   * Height is baseHeight plus one lineGap gap; baseHeight is -1 until set.
   */
  public final int measureHeight(int w)
  {
    return baseHeight + AppConfig.lineGap;
  }
}
