/*
 * A scrollable settings page with six rows: five sliders for the font size index, line spacing,
 * preload count, list item count and cache count, and an image on/off toggle. layout must run
 * before painting or input. It reads the current values from AppConfig and stores every row
 * position in rowRects, in content coordinates that paint and the hit tests shift by scrollOffset.
 * onPress, onDrag and onKey change a value, make that row focusedRow and send the matching command
 * through the shared CommandHandler. Scroll position lives in scrollOffset, and updateScrollBar
 * copies it to the controller's indicator.
 */
package app.ui2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui3.AppConfig;
import app.ui.screen.ScreenManager;
import app.ui.widget.Widget;
import app.dialog.CommandHandler;
import app.dialog.DialogHelper;
import app.util.GradientPainter;
import midlet.MkBookApp;

public final class ReaderSettingsPage extends Widget {
   /**
    * Vertical spacing unit, set by layout to height / 34.
    */
   private int gapY;
   private int fontSizeIndex;
   private int lineSpacing;
   private int labelInset;
   /**
    * Even values 2 to 10, moved in steps of 2 by touch and keys.
    */
   private int cacheCount;
   /**
    * One of 10, 20 or 30.
    */
   private int listItemCount;
   private Image noIcon;
   private Image yesIcon;
   private String[] sizeLabels = new String[]{"小", "中", "大"};
   /**
    * How far the content is scrolled up, in pixels. The drag and key handlers keep it between 0
    * and contentHeight - height.
    */
   public int scrollOffset;
   /**
    * Scroll bar thumb length: the page height scaled by the visible fraction of the content.
    */
   private int thumbLength;
   private int rowHeight;
   private int sliderWidth;
   private int marginX;
   private int sliderX;
   private int preloadCount;
   /**
    * Per row, the x and y of the slider track's top-left corner (for row 5, the toggle icon's), in
    * content coordinates. layout fills it and hitRow and paint read it.
    */
   private int[][] rowRects = new int[6][2];
   private int sliderHeight = 10;
   private boolean showImages = true;
   private CommandHandler commandHandler;
   /**
    * Pixel width of a label string, measured once. It widens the label column that sits to the
    * left of the sliders.
    */
   private int fontWidthLabelWidth;
   /**
    * Pointer y and scrollOffset captured by onPress; onDrag measures movement from them.
    */
   private int dragStartY;
   private int dragStartScroll;
   /**
    * Row 0 to 5 that is highlighted and that the left/right keys act on.
    */
   private int focusedRow = 0;
   /**
    * True between a press on the right-edge strip and the release; the drag then moves the thumb
    * instead of the content.
    */
   private boolean dragging;
   /**
    * Total height of the content: two section headers and six rows.
    */
   private int contentHeight;
   /**
    * Entries read by paint: 7 is the background, 2 unfocused text, 5 and 6 the box fill, outline
    * and separator pairs, 3 the slider track, 4 the filled part.
    */
   private final int[] colors = new int[]{3355443, 13425920, 16777215, 2236962, 4513279, 7829367, 4473924, 0};

   /**
    * Returns to the top only when the content is taller than the page.
    */
   public final void resetScrollIfTaller(int unused) {
      if(this.contentHeight > this.height) {
         this.scrollOffset = 0;
      }

   }

   /**
    * The page always starts at x 0, whatever x is passed; the real geometry comes from layout.
    * Both toggle icons are loaded here.
    */
   public ReaderSettingsPage(int x, int y, int width, int height) {
      super(0, y, width, height);
      this.noIcon = GradientPainter.loadImage("/Skin/TouchSkin/setting/no.png");
      this.yesIcon = GradientPainter.loadImage("/Skin/TouchSkin/setting/yes.png");
      this.commandHandler = CommandHandler.getInstance();
      this.fontWidthLabelWidth = AppConfig.smallFont.stringWidth("字体宽度");
   }

   /**
    * left and top are not read; the page is pinned at 0,0. With width 240, height 320 and a
    * 12-pixel small font: marginX 12, gapY 9, labelInset 13, rowHeight 12 + 26 + 10 = 48,
    * contentHeight 2 * (12 + 18) + 6 * 48 + 9 = 357, thumbLength 320 * 320 / 357 = 286.
    */
   public final void layout(int left, int top, int newWidth, int newHeight) {
      this.x = 0;
      this.y = 0;
      this.width = newWidth;
      this.height = newHeight;
      this.marginX = this.width / 20;
      this.gapY = this.height / 34;
      this.labelInset = this.width / 18;
      // Label text with labelInset above and below, plus the slider. sliderHeight already holds 10
      // from its initialiser when this runs.
      this.rowHeight = AppConfig.smallFontHeight + 2 * this.labelInset + this.sliderHeight;
      this.contentHeight = 2 * (AppConfig.smallFontHeight + 2 * this.gapY) + 6 * this.rowHeight + this.gapY;
      this.sliderHeight = 10;
      // Sliders start after a margin, the label column and two more margins, and end two margins
      // from the right edge. Width 240 with a 48-pixel label gives sliderX 84 and sliderWidth 132,
      // ending at 216.
      this.sliderWidth = this.width - 5 * this.marginX - this.fontWidthLabelWidth;
      this.sliderX = this.marginX * 3 + this.fontWidthLabelWidth;
      this.thumbLength = this.height * this.height / this.contentHeight;
      this.fontSizeIndex = AppConfig.fontIndex;
      this.lineSpacing = AppConfig.lineGap;
      this.preloadCount = AppConfig.preloadCount;
      // listSizeIndex 0, 1, 2 maps to 10, 20, 30.
      this.listItemCount = (AppConfig.listSizeIndex + 1) * 10;
      // The shift binds after the addition, so this is (cacheSizeIndex+1)*2. Indexes 0..4 give 2..10.
      this.cacheCount = AppConfig.cacheSizeIndex + 1 << 1;
      // imageMode 0 shows images; every other value hides them.
      if(AppConfig.imageMode == 0) {
         this.showImages = true;
      } else {
         this.showImages = false;
      }

      // Rows 0-4 are sliders starting after the label column; row 5 is the image toggle
      for(int row = 0; row < 5; ++row) {
         this.rowRects[row][0] = this.sliderX;
      }

      // The toggle icon starts at the horizontal centre.
      this.rowRects[5][0] = this.width / 2;
      // The first row begins below the first header (2 * gapY + font height). The slider sits
      // (rowHeight - sliderHeight + font height) / 2 further down, which is 25 pixels with the
      // numbers above, below the label text.
      this.rowRects[0][1] = (this.gapY << 1) + AppConfig.smallFontHeight + (this.rowHeight - this.sliderHeight + AppConfig.smallFontHeight) / 2;
      this.rowRects[1][1] = (this.gapY << 1) + AppConfig.smallFontHeight + (this.rowHeight - this.sliderHeight + AppConfig.smallFontHeight) / 2 + this.rowHeight;

      for(int row = 2; row < 5; ++row) {
         // Rows 2 to 4 lie in the second box. Its base adds the second header (another 2 * gapY
         // and font height), and row * rowHeight still counts the two rows of the first box.
         this.rowRects[row][1] = (this.gapY << 2) + 2 * AppConfig.smallFontHeight + (this.rowHeight - this.sliderHeight + AppConfig.smallFontHeight) / 2 + row * this.rowHeight;
      }

      // The icon is centred vertically in row 5 by its own height, not by the slider height.
      this.rowRects[5][1] = (this.gapY << 2) + 2 * AppConfig.smallFontHeight + (this.rowHeight - this.yesIcon.getHeight()) / 2 + 5 * this.rowHeight;
   }

   /**
    * Takes presses inside the page, which is widened 6 pixels to the right. It either starts a
    * thumb drag or applies the press to the first row hit. Either way it records the start point
    * and scroll for onDrag, and it returns false outside the page.
    */
   public final boolean onPress(int pointerX, int pointerY) {
      if(DialogHelper.isPointInRect(this.x, this.y, this.width + 6, this.height, pointerX, pointerY)) {
         int localY;
         // A press on the strip at the right screen edge drags the scroll bar thumb
         if(DialogHelper.isPointInRect(ScreenManager.screenWidth - 10, 0, 10, ScreenManager.screenHeight - AppConfig.buttonBarHeight, pointerX, pointerY) && MkBookApp.controller.getIndicator().barHeight != 0) {
            this.dragging = true;
            localY = pointerY - this.y;
         } else {
            int localX = pointerX - this.x;
            localY = pointerY - this.y;

            // Adding scrollOffset turns the screen y into a content y. The loop stops at the first
            // row that reports a hit. With isPress true, any row hit becomes the focused row.
            for(int row = 0; row < 6 && !this.hitRow(localX, localY + this.scrollOffset, this.rowRects[row][0], this.rowRects[row][1], this.sliderWidth, this.sliderHeight, row, true); ++row) {
               ;
            }
         }

         this.dragStartY = localY;
         this.dragStartScroll = this.scrollOffset;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Scrolls only when the content is taller than the page. It then offers the pointer to every
    * row and refreshes the scroll bar, and returns false outside the page.
    */
   public final boolean onDrag(int pointerX, int pointerY) {
      if(DialogHelper.isPointInRect(this.x, this.y, this.width + 6, this.height, pointerX, pointerY)) {
         pointerX -= this.x;
         pointerY -= this.y;
         if(this.contentHeight > this.height) {
            int scrolled;
            if(this.dragging) {
               // Thumb movement is scaled by the scrollable range over the thumb's travel. With
               // height 300, contentHeight 500 and barHeight 180, moving 60 pixels scrolls 60 *
               // 200 / 120 = 100.
               scrolled = (pointerY - this.dragStartY) * (this.contentHeight - this.height) / (this.height - MkBookApp.controller.getIndicator().barHeight);
               this.scrollOffset = this.dragStartScroll + scrolled;
            } else {
               // Content moves with the finger, so dragging up 40 pixels from offset 0 gives
               // offset 40.
               scrolled = this.dragStartScroll - (pointerY - this.dragStartY);
               this.scrollOffset = scrolled;
            }

            // Clamps to the range 0 to contentHeight - height.
            if(this.scrollOffset < 0) {
               this.scrollOffset = 0;
            }

            if(this.scrollOffset + this.height > this.contentHeight) {
               this.scrollOffset = this.contentHeight - this.height;
               MkBookApp.controller.getIndicator().top = MkBookApp.controller.getIndicator().getHeight() - MkBookApp.controller.getIndicator().barHeight;
            }
         }

         pointerY += this.scrollOffset;

         // isPress is false here, so only the focused row follows the pointer. A finger sliding
         // off one slider across another does not change the other.
         for(int row = 0; row < 6; ++row) {
            this.hitRow(pointerX, pointerY, this.rowRects[row][0], this.rowRects[row][1], this.sliderWidth, this.sliderHeight, row, false);
         }

         this.updateScrollBar();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Maps scrollOffset onto the thumb travel using the indicator's current barHeight, then sets
    * barHeight to thumbLength. With the numbers above, offset 100 gives top 100 * 120 / 200 = 60.
    */
   public final void updateScrollBar() {
      MkBookApp.controller.getIndicator().top = this.scrollOffset * (this.height - MkBookApp.controller.getIndicator().barHeight) / (this.contentHeight - this.height);
      MkBookApp.controller.getIndicator().barHeight = this.thumbLength;
   }

   /**
    * Ends any thumb drag even outside the page; the return value only reports whether the point is
    * inside.
    */
   public final boolean onRelease(int pointerX, int pointerY) {
      this.dragging = false;
      return DialogHelper.isPointInRect(this.x, this.y, this.width + 6, this.height, pointerX, pointerY);
   }

   // Applies a touch at (pointX, pointY) to the given row; returns true when the row was hit
   private boolean hitRow(int pointX, int pointY, int left, int top, int barWidth, int barHeight, int row, boolean isPress) {
      // Row 5 is tested against the icon's bounds, not the slider's. Each hit flips showImages,
      // sending 48 when images turn on and 49 when they turn off. All bounds are strict, so edge
      // pixels miss.
      if(row == 5) {
         if(pointY > top && pointY < top + this.yesIcon.getHeight() && pointX > left && pointX < left + this.yesIcon.getWidth()) {
            if(!this.showImages) {
               this.showImages = true;
               this.commandHandler.dispatchCommand(48);
            } else {
               this.showImages = false;
               this.commandHandler.dispatchCommand(49);
            }

            this.focusedRow = 5;
            return true;
         }
      } else if(pointY > top && pointY < top + barHeight && pointX > left && pointX < left + barWidth) {
         // While dragging, only the row that was pressed follows the pointer
         if(!isPress && this.focusedRow != row) {
            return false;
         }

         switch(row) {
         case 0:
            // Three equal bands give index 0 to 2. With barWidth 132, an offset of 90 gives 270 /
            // 132 = 2.
            this.fontSizeIndex = (pointX - left) * 3 / barWidth;
            this.commandHandler.dispatchCommand(this.fontSizeIndex + 39);
            this.focusedRow = 0;
            break;
         case 1: {
            // Five bands give 2, 4, 6, 8 or 10. An offset of 90 gives 450 / 132 = 3, shifted to 6,
            // plus 2 makes 8.
            int spacing = ((pointX - left) * 5 / barWidth << 1) + 2;
            this.applyLineSpacing(spacing);
            // Stored only after applyLineSpacing, which counts its steps from the old value.
            this.lineSpacing = spacing;
            this.focusedRow = 1;
            break;
         }
         case 2:
            // Ten bands give 1 to 10; an offset of 90 gives 6 + 1 = 7.
            this.preloadCount = (pointX - left) * 10 / barWidth + 1;
            this.applyPreload(this.preloadCount);
            this.focusedRow = 2;
            break;
         case 3:
            // Three bands give 10, 20 or 30.
            this.listItemCount = ((pointX - left) * 3 / barWidth + 1) * 10;
            this.applyListItemCount(this.listItemCount);
            this.focusedRow = 3;
            break;
         case 4:
            // The shift binds after the addition. An offset of 90 gives 3 + 1 = 4, shifted to 8;
            // the range is 2 to 10.
            this.cacheCount = (pointX - left) * 5 / barWidth + 1 << 1;
            this.applyCacheCount(this.cacheCount);
            this.focusedRow = 4;
         }

         return true;
      }

      return false;
   }

   /**
    * Sends one command per step of 2 between lineSpacing, the value before the change, and the new
    * value. An unchanged value sends nothing. Going from 4 to 8 sends 38 twice.
    */
   private void applyLineSpacing(int spacing) {
      if(spacing - this.lineSpacing > 0) {
         for(int step = 0; step < (spacing - this.lineSpacing) / 2; ++step) {
            this.commandHandler.dispatchCommand(38);
         }

      } else {
         if(spacing - this.lineSpacing < 0) {
            for(int step = 0; step < (this.lineSpacing - spacing) / 2; ++step) {
               this.commandHandler.dispatchCommand(37);
            }
         }

      }
   }

   /**
    * Counts 1 to 10 map to commands 53 to 62 in order; any other count sends nothing.
    */
   private void applyPreload(int count) {
      switch(count) {
      case 1:
         this.commandHandler.dispatchCommand(53);
         break;
      case 2:
         this.commandHandler.dispatchCommand(54);
         break;
      case 3:
         this.commandHandler.dispatchCommand(55);
         break;
      case 4:
         this.commandHandler.dispatchCommand(56);
         break;
      case 5:
         this.commandHandler.dispatchCommand(57);
         break;
      case 6:
         this.commandHandler.dispatchCommand(58);
         break;
      case 7:
         this.commandHandler.dispatchCommand(59);
         break;
      case 8:
         this.commandHandler.dispatchCommand(60);
         break;
      case 9:
         this.commandHandler.dispatchCommand(61);
         break;
      case 10:
         this.commandHandler.dispatchCommand(62);
      }

   }

   /**
    * 10, 20 and 30 map to commands 50, 51 and 52; other values send nothing.
    */
   private void applyListItemCount(int count) {
      switch(count) {
      case 10:
         this.commandHandler.dispatchCommand(50);
         break;
      case 20:
         this.commandHandler.dispatchCommand(51);
         break;
      case 30:
         this.commandHandler.dispatchCommand(52);
      }

   }

   /**
    * 2, 4, 6 and 8 map to commands 44 to 47, and 10 sends 100; other values send nothing.
    */
   private void applyCacheCount(int count) {
      switch(count) {
      case 2:
         this.commandHandler.dispatchCommand(44);
         break;
      case 4:
         this.commandHandler.dispatchCommand(45);
         break;
      case 6:
         this.commandHandler.dispatchCommand(46);
         break;
      case 8:
         this.commandHandler.dispatchCommand(47);
         break;
      case 10:
         this.commandHandler.dispatchCommand(100);
      }

   }

   /**
    * Every y is a content coordinate minus scrollOffset. The page is drawn in this order: the
    * background, then each header and its rounded box, labels, slider tracks, the toggle icon, the
    * filled parts and the value text. Anchor 20 is Graphics.TOP | Graphics.LEFT.
    */
   protected final void paintContent(Graphics graphics) {
      if(!this.isVisible()) {
         return;
      }

      graphics.setColor(this.colors[7]);
      graphics.fillRect(0, 0, this.width, this.height);
      // The first header is highlighted while focus is on row 0 or 1.
      if(this.focusedRow != 0 && this.focusedRow != 1) {
         graphics.setColor(this.colors[2]);
      } else {
         setTextColor(graphics);
      }

      graphics.setFont(AppConfig.smallFont);
      graphics.drawString("字体设置", this.marginX, this.gapY - this.scrollOffset, 20);
      graphics.setColor(this.colors[5]);
      graphics.fillRoundRect(this.marginX, (this.gapY << 1) + AppConfig.smallFontHeight - this.scrollOffset, this.width - 2 * this.marginX, 2 * this.rowHeight, this.width / 20, this.width / 20);
      graphics.setColor(this.colors[6]);
      graphics.drawRoundRect(this.marginX, (this.gapY << 1) + AppConfig.smallFontHeight - this.scrollOffset, this.width - 2 * this.marginX, 2 * this.rowHeight, this.width / 20, this.width / 20);
      graphics.setColor(this.colors[5]);
      // The separator between the two rows is a pair of one-pixel lines in colours 5 and 6, inset
      // one pixel from the box sides.
      graphics.drawLine(this.marginX + 1, (this.gapY << 1) + AppConfig.smallFontHeight + this.rowHeight - this.scrollOffset, this.marginX + (this.width - 2 * this.marginX) - 1, (this.gapY << 1) + AppConfig.smallFontHeight + this.rowHeight - this.scrollOffset);
      graphics.setColor(this.colors[6]);
      graphics.drawLine(this.marginX + 1, (this.gapY << 1) + AppConfig.smallFontHeight + this.rowHeight + 1 - this.scrollOffset, this.marginX + (this.width - 2 * this.marginX) - 1, (this.gapY << 1) + AppConfig.smallFontHeight + this.rowHeight + 1 - this.scrollOffset);
      if(this.focusedRow == 0) {
         setTextColor(graphics);
      } else {
         graphics.setColor(this.colors[2]);
      }

      graphics.drawString("文字大小", this.marginX * 2, (this.gapY << 1) + AppConfig.smallFontHeight + this.labelInset - this.scrollOffset, 20);
      if(this.focusedRow == 1) {
         setTextColor(graphics);
      } else {
         graphics.setColor(this.colors[2]);
      }

      graphics.drawString("文字行距", this.marginX * 2, (this.gapY << 1) + AppConfig.smallFontHeight + this.rowHeight + this.labelInset - this.scrollOffset, 20);
      // The second header is highlighted for rows 2 to 5.
      if(this.focusedRow < 2 || this.focusedRow > 5) {
         graphics.setColor(this.colors[2]);
      } else {
         setTextColor(graphics);
      }

      graphics.drawString("页面设置", this.marginX, this.gapY * 3 + AppConfig.smallFontHeight + 2 * this.rowHeight - this.scrollOffset, 20);
      graphics.setColor(this.colors[5]);
      graphics.fillRoundRect(this.marginX, (this.gapY << 2) + 2 * AppConfig.smallFontHeight + 2 * this.rowHeight - this.scrollOffset, this.width - 2 * this.marginX, 4 * this.rowHeight, this.width / 20, this.width / 20);
      graphics.setColor(this.colors[6]);
      graphics.drawRoundRect(this.marginX, (this.gapY << 2) + 2 * AppConfig.smallFontHeight + 2 * this.rowHeight - this.scrollOffset, this.width - 2 * this.marginX, 4 * this.rowHeight, this.width / 20, this.width / 20);
      graphics.setColor(this.colors[5]);

      // Separators between the rows of the page settings box
      for(int line = 3; line < 6; ++line) {
         // Lines at rows 3, 4 and 5 fall between the four rows of the second box. The end x works
         // out to width - marginX - 1.
         graphics.drawLine(this.marginX + 1, (this.gapY << 2) + 2 * AppConfig.smallFontHeight + line * this.rowHeight - this.scrollOffset, this.width + this.marginX - 2 * this.marginX - 1, (this.gapY << 2) + 2 * AppConfig.smallFontHeight + line * this.rowHeight - this.scrollOffset);
      }

      graphics.setColor(this.colors[6]);

      for(int line = 3; line < 6; ++line) {
         graphics.drawLine(this.marginX + 1, (this.gapY << 2) + 2 * AppConfig.smallFontHeight + line * this.rowHeight + 1 - this.scrollOffset, this.width + this.marginX - 2 * this.marginX - 1, (this.gapY << 2) + 2 * AppConfig.smallFontHeight + line * this.rowHeight + 1 - this.scrollOffset);
      }

      if(this.focusedRow == 2) {
         setTextColor(graphics);
      } else {
         graphics.setColor(this.colors[2]);
      }

      graphics.drawString("预下载", this.marginX * 2, (this.gapY << 2) + 2 * AppConfig.smallFontHeight + (this.rowHeight << 1) + this.labelInset - this.scrollOffset, 20);
      if(this.focusedRow == 3) {
         setTextColor(graphics);
      } else {
         graphics.setColor(this.colors[2]);
      }

      graphics.drawString("列表项数", this.marginX * 2, (this.gapY << 2) + 2 * AppConfig.smallFontHeight + this.rowHeight * 3 + this.labelInset - this.scrollOffset, 20);
      if(this.focusedRow == 4) {
         setTextColor(graphics);
      } else {
         graphics.setColor(this.colors[2]);
      }

      graphics.drawString("缓存数量", this.marginX * 2, (this.gapY << 2) + 2 * AppConfig.smallFontHeight + (this.rowHeight << 2) + this.labelInset - this.scrollOffset, 20);
      if(this.focusedRow == 5) {
         setTextColor(graphics);
      } else {
         graphics.setColor(this.colors[2]);
      }

      graphics.drawString("图片显示", this.marginX * 2, (this.gapY << 2) + 2 * AppConfig.smallFontHeight + this.rowHeight * 5 + this.labelInset - this.scrollOffset, 20);
      // Slider tracks
      graphics.setColor(this.colors[3]);
      graphics.fillRoundRect(this.sliderX, this.rowRects[0][1] - this.scrollOffset, this.sliderWidth, this.sliderHeight, this.width / 30, this.width / 30);
      graphics.fillRoundRect(this.sliderX, this.rowRects[1][1] - this.scrollOffset, this.sliderWidth, this.sliderHeight, this.width / 30, this.width / 30);

      for(int row = 2; row < 5; ++row) {
         graphics.fillRoundRect(this.sliderX, this.rowRects[row][1] - this.scrollOffset, this.sliderWidth, this.sliderHeight, this.width / 30, this.width / 30);
      }

      if(this.showImages) {
         graphics.drawImage(this.yesIcon, this.rowRects[5][0], this.rowRects[5][1] - this.scrollOffset, 20);
      } else {
         graphics.drawImage(this.noIcon, this.rowRects[5][0], this.rowRects[5][1] - this.scrollOffset, 20);
      }

      // Filled part of each slider
      graphics.setColor(this.colors[4]);
      // Each fill covers the value's share of its range: font (index + 1) / 3, spacing / 10,
      // preload / 10, list (n / 10) / 3, cache (n / 2) / 5. The top value fills the track, and
      // cache 6 fills 3/5 of 132 = 79 pixels.
      graphics.fillRoundRect(this.rowRects[0][0], this.rowRects[0][1] - this.scrollOffset, this.sliderWidth * (this.fontSizeIndex + 1) / 3, this.sliderHeight, this.width / 30, this.width / 30);
      graphics.fillRoundRect(this.rowRects[1][0], this.rowRects[1][1] - this.scrollOffset, this.sliderWidth * this.lineSpacing / 10, this.sliderHeight, this.width / 30, this.width / 30);
      graphics.fillRoundRect(this.rowRects[2][0], this.rowRects[2][1] - this.scrollOffset, this.sliderWidth * this.preloadCount / 10, this.sliderHeight, this.width / 30, this.width / 30);
      graphics.fillRoundRect(this.rowRects[3][0], this.rowRects[3][1] - this.scrollOffset, this.sliderWidth * (this.listItemCount / 10) / 3, this.sliderHeight, this.width / 30, this.width / 30);
      graphics.fillRoundRect(this.rowRects[4][0], this.rowRects[4][1] - this.scrollOffset, this.sliderWidth * (this.cacheCount / 2) / 5, this.sliderHeight, this.width / 30, this.width / 30);
      if(this.focusedRow == 0) {
         setTextColor(graphics);
      } else {
         graphics.setColor(this.colors[2]);
      }

      // Value text ends near the fill's end, shifted left by wideCharWidth, and sits above the
      // slider at (rowHeight - sliderHeight - font height) / 2 below the row top.
      graphics.drawString(this.sizeLabels[this.fontSizeIndex], this.sliderX + this.sliderWidth * (this.fontSizeIndex + 1) / 3 - AppConfig.wideCharWidth, (this.gapY << 1) + AppConfig.smallFontHeight + (this.rowHeight - this.sliderHeight - AppConfig.smallFontHeight) / 2 - this.scrollOffset, 20);
      if(this.focusedRow == 1) {
         setTextColor(graphics);
      } else {
         graphics.setColor(this.colors[2]);
      }

      // The x here uses (lineSpacing - 1) / 9 of the track: 10 reaches the full width and 2
      // reaches one ninth.
      graphics.drawString(this.lineSpacing + "", this.sliderX + this.sliderWidth * (this.lineSpacing - 1) / 9 - AppConfig.wideCharWidth, (this.gapY << 1) + AppConfig.smallFontHeight + (this.rowHeight - this.sliderHeight - AppConfig.smallFontHeight) / 2 + this.rowHeight - this.scrollOffset, 20);
      if(this.focusedRow == 2) {
         setTextColor(graphics);
      } else {
         graphics.setColor(this.colors[2]);
      }

      graphics.drawString(this.preloadCount + "", this.sliderX + this.sliderWidth * this.preloadCount / 10 - AppConfig.wideCharWidth, (this.gapY << 2) + 2 * AppConfig.smallFontHeight + (this.rowHeight - this.sliderHeight - AppConfig.smallFontHeight) / 2 + 2 * this.rowHeight - this.scrollOffset, 20);
      if(this.focusedRow == 3) {
         setTextColor(graphics);
      } else {
         graphics.setColor(this.colors[2]);
      }

      graphics.drawString(this.listItemCount + "", this.sliderX + this.sliderWidth * (this.listItemCount / 10) / 3 - AppConfig.wideCharWidth, (this.gapY << 2) + 2 * AppConfig.smallFontHeight + (this.rowHeight - this.sliderHeight - AppConfig.smallFontHeight) / 2 + 3 * this.rowHeight - this.scrollOffset, 20);
      if(this.focusedRow == 4) {
         setTextColor(graphics);
      } else {
         graphics.setColor(this.colors[2]);
      }

      graphics.drawString(this.cacheCount + "", this.sliderX + this.sliderWidth * (this.cacheCount / 2) / 5 - AppConfig.wideCharWidth, (this.gapY << 2) + 2 * AppConfig.smallFontHeight + (this.rowHeight - this.sliderHeight - AppConfig.smallFontHeight) / 2 + 4 * this.rowHeight - this.scrollOffset, 20);
   }

   /**
    * Colour for focused labels and values; unfocused ones use colors[2]. A selectedColor of exactly
    * 15921906 is replaced by focusColor.
    */
   private static void setTextColor(Graphics graphics) {
      if(15921906 == AppConfig.selectedColor) {
         graphics.setColor(AppConfig.focusColor);
      } else {
         graphics.setColor(AppConfig.selectedColor);
      }
   }

   // Game actions: 1 up, 2 left, 5 right, 6 down
   public final void onKey(int action) {
      switch(action) {
      case Canvas.UP:
         if(this.focusedRow > 0) {
            --this.focusedRow;
            // The row top is measured from the first section's base. Moving up scrolls back two
            // rows when that top is above the visible area and more than two rows are scrolled;
            // near the top, the offset snaps to 0 instead.
            if((this.gapY << 1) + AppConfig.smallFontHeight + this.focusedRow * this.rowHeight + 1 < this.scrollOffset && this.scrollOffset > 2 * this.rowHeight) {
               this.scrollOffset -= 2 * this.rowHeight;
            } else if((this.gapY << 1) + AppConfig.smallFontHeight + this.focusedRow * this.rowHeight + 1 < 2 * this.rowHeight && this.scrollOffset > 0 && this.scrollOffset < 2 * this.rowHeight) {
               this.scrollOffset = 0;
            }

            this.updateScrollBar();
         }
         break;
      case Canvas.LEFT:
         switch(this.focusedRow) {
         case 0:
            if(this.fontSizeIndex > 0) {
               --this.fontSizeIndex;
            }

            // Left and right clamp the value, then dispatch anyway, so at a limit the same command
            // is sent again. For line spacing, applyLineSpacing sends nothing when the value is
            // unchanged.
            this.commandHandler.dispatchCommand(39 + this.fontSizeIndex);
            break;
         case 1: {
            int spacing = this.lineSpacing;
            if(spacing > 2) {
               spacing -= 2;
            }

            this.applyLineSpacing(spacing);
            this.lineSpacing = spacing;
            break;
         }
         case 2:
            if(this.preloadCount > 1) {
               --this.preloadCount;
            }

            this.applyPreload(this.preloadCount);
            break;
         case 3:
            if(this.listItemCount > 10) {
               this.listItemCount -= 10;
            }

            this.applyListItemCount(this.listItemCount);
            break;
         case 4:
            if(this.cacheCount > 2) {
               this.cacheCount -= 2;
            }

            this.applyCacheCount(this.cacheCount);
            break;
         case 5:
            // On row 5, left only switches images on and right only switches them off; neither
            // sends anything if images are already in that state.
            if(!this.showImages) {
               this.showImages = true;
               this.commandHandler.dispatchCommand(48);
            }
         }
         break;
      case Canvas.RIGHT:
         switch(this.focusedRow) {
         case 0:
            if(this.fontSizeIndex < 2) {
               ++this.fontSizeIndex;
            }

            this.commandHandler.dispatchCommand(this.fontSizeIndex + 39);
            break;
         case 1: {
            int spacing = this.lineSpacing;
            if(spacing < 10) {
               spacing += 2;
            }

            this.applyLineSpacing(spacing);
            this.lineSpacing = spacing;
            break;
         }
         case 2:
            if(this.preloadCount < 10) {
               ++this.preloadCount;
            }

            this.applyPreload(this.preloadCount);
            break;
         case 3:
            if(this.listItemCount < 30) {
               this.listItemCount += 10;
            }

            this.applyListItemCount(this.listItemCount);
            break;
         case 4:
            if(this.cacheCount < 10) {
               this.cacheCount += 2;
            }

            this.applyCacheCount(this.cacheCount);
            break;
         case 5:
            if(this.showImages) {
               this.showImages = false;
               this.commandHandler.dispatchCommand(49);
            }
         }
         break;
      case Canvas.DOWN:
         if(this.focusedRow < 5) {
            ++this.focusedRow;
            // Base + (focusedRow - 1) * rowHeight + 2 * rowHeight is the bottom of the new row in
            // the second section. If it passes the page bottom, the page scrolls two rows and is
            // clamped to the content end.
            if((this.gapY << 2) + 2 * AppConfig.smallFontHeight + (this.focusedRow - 1) * this.rowHeight + 1 - this.scrollOffset + 2 * this.rowHeight > this.height) {
               this.scrollOffset += 2 * this.rowHeight;
               if(this.scrollOffset + this.height > this.contentHeight) {
                  this.scrollOffset = this.contentHeight - this.height;
               }
            }

            this.updateScrollBar();
         }
      }

   }

   /**
    * The page keeps its own scrollOffset.
    */
   public final boolean isScrollable() {
      return false;
   }
}
