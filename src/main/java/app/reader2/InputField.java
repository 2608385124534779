package app.reader2;

import app.ui3.AccountService;
import app.ui3.AppConfig;
import app.ui3.SkinManager;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InputField
  extends MenuItem
{
  /**
   * Parameter name the value is submitted under.
   */
  public String paramName;
  public String value;
  /**
   * Caption drawn before the box and used as the title of the entry form.
   */
  public String label;
  /**
   * 1 text, 2 password, 3 numeric.
   */
  public byte inputType;
  public byte alignment;
  public int minWidth;
  public int minHeight;
  /**
   * Static, so it tells whether the focus of any page is on an input field.
   */
  private static boolean editing;
  
  public static boolean getEditing() {
    return editing;
  }
  
  public static void setEditing(boolean editing) {
    InputField.editing = editing;
  }
  
  public InputField()
  {
    itemType = 4;
    focusable = true;
  }
  
  /**
   * FIRE, or a character key that is not one of the four directions, goes to the field.
   */
  public final boolean acceptsKey(int action, int key)
  {
    if (action == Canvas.FIRE) {
      return true;
    }
    return action != Canvas.UP && action != Canvas.LEFT && action != Canvas.RIGHT && action != Canvas.DOWN && key > 32 && key < 127;
  }
  
  /**
   * Opens the entry form, which writes the text back into value.
   */
  public final void openEditor(int action)
  {
    AccountService.clickField(-1000, -1000, this);
  }
  
  /**
   * Draws the label, then a box width wide and height high holding the value (stars for
   * a password). Underlined fields get a line under the value instead of the box. The caret is
   * drawn after the value while the field has the focus and caret is set.
   */
  public final void paint(int x, int y, boolean focused, Graphics g, boolean caret, boolean underlined, boolean flag)
  {
    if (label != null && label.length() > 0)
    {
      g.setColor(AppConfig.textColor);
      g.drawString(label, x, y + 1, 20);
      x += AppConfig.font.stringWidth(label) + 2;
    }
    int w = width;
    int h = height;
    if (underlined)
    {
      g.setColor(focused ? AppConfig.focusColor : AppConfig.textColor);
      g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }
    else if (SkinManager.centerImage != null)
    {
      drawFrame(g, x, y, w, h);
      if (focused)
      {
        g.setColor(AppConfig.focusColor);
        g.drawRect(x, y, w - 1, h - 1);
      }
    }
    else
    {
      g.setColor(focused ? AppConfig.focusColor : AppConfig.textColor);
      g.drawRect(x, y, w - 1, h - 1);
    }
    String shown = value == null ? "" : value;
    if (inputType == 2)
    {
      StringBuffer stars = new StringBuffer();
      for (int i = 0; i < shown.length(); i++) {
        stars.append('*');
      }
      shown = stars.toString();
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    g.clipRect(x + 2, y, w - 4, h);
    g.setColor(AppConfig.textColor);
    g.drawString(shown, x + 3, y + 1, 20);
    if (focused && caret)
    {
      int cx = x + 3 + AppConfig.font.stringWidth(shown);
      g.drawLine(cx, y + 2, cx, y + h - 3);
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }
  
  /**
   * The input box skin: corners, tiled edges and a tiled centre.
   */
  private static void drawFrame(Graphics g, int x, int y, int w, int h)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    int left = SkinManager.leftUpImage.getWidth();
    int right = SkinManager.rightUpImage.getWidth();
    int top = SkinManager.leftUpImage.getHeight();
    int bottom = SkinManager.leftDownImage.getHeight();
    tile(g, clipX, clipY, clipW, clipH, SkinManager.centerImage, x + left, y + top, w - left - right, h - top - bottom);
    tile(g, clipX, clipY, clipW, clipH, SkinManager.centerUpImage, x + left, y, w - left - right, top);
    tile(g, clipX, clipY, clipW, clipH, SkinManager.centerDownImage, x + left, y + h - bottom, w - left - right, bottom);
    tile(g, clipX, clipY, clipW, clipH, SkinManager.leftCenterImage, x, y + top, left, h - top - bottom);
    tile(g, clipX, clipY, clipW, clipH, SkinManager.rightCenterImage, x + w - right, y + top, right, h - top - bottom);
    g.setClip(clipX, clipY, clipW, clipH);
    g.drawImage(SkinManager.leftUpImage, x, y, 20);
    g.drawImage(SkinManager.rightUpImage, x + w - right, y, 20);
    g.drawImage(SkinManager.leftDownImage, x, y + h - bottom, 20);
    g.drawImage(SkinManager.rightDownImage, x + w - right, y + h - bottom, 20);
  }
  
  private static void tile(Graphics g, int clipX, int clipY, int clipW, int clipH, Image image, int x, int y, int w, int h)
  {
    if (w <= 0 || h <= 0) {
      return;
    }
    g.setClip(clipX, clipY, clipW, clipH);
    g.clipRect(x, y, w, h);
    for (int ty = y; ty < y + h; ty += image.getHeight()) {
      for (int tx = x; tx < x + w; tx += image.getWidth()) {
        g.drawImage(image, tx, ty, 20);
      }
    }
  }
  
  public final int measureHeight(int lineHeight)
  {
    return height;
  }
}
