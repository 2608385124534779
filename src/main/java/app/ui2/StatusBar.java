/*
 * Paints a title bar: the skin's banner image tiled across the width, the title centred on it, and
 * a time string near the right edge. setTitle and setTimeDigits store text that paintContent
 * reads. layout sets the full screen width and a height of the small font plus 10.
 */
package app.ui2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui3.AppConfig;
import app.ui3.SkinManager;
import app.ui.screen.ScreenManager;
import app.ui.widget.Widget;

public final class StatusBar extends Widget {
    private String title;
    private int[] timeDigits;
    private String timeText;

    /**
     * Starts at 0,0 whatever x and y are. timeDigits starts zeroed, so getMinutes returns 0 before
     * any time is set.
     */
    public StatusBar(int x, int y, int style, int width, int height) {
        super(0, 0, width, height);
        this.title = "";
        this.timeDigits = new int[5];
        this.timeText = "";
    }

    protected final void paintContent(Graphics graphics) {
        graphics.setFont(AppConfig.smallFont);
        // Rounds up so the tiles cover the width: width 240 with a 100-pixel banner needs 3 tiles.
        int tiles = this.width % SkinManager.bannerImage.getWidth() == 0 ?
                this.width / SkinManager.bannerImage.getWidth() :
                this.width / SkinManager.bannerImage.getWidth() + 1;

        // Draw tiled top bar
        for (int i = 0; i < tiles; i++) {
            Image banner = SkinManager.bannerImage;
            int bannerX = i * SkinManager.bannerImage.getWidth();
            String label = this.title;

            graphics.drawImage(banner, bannerX, 0, Graphics.LEFT | Graphics.TOP);
            // The title is drawn at the same centred spot on each pass.
            int textX = (this.width - AppConfig.smallFont.stringWidth(label)) / 2;
            // Centred within AppConfig.titleBarHeight pixels of bar height.
            int textY = (AppConfig.titleBarHeight - AppConfig.smallFontHeight) / 2;
            drawTextAt(textX, textY, label, graphics, AppConfig.titleColor);
        }

        // Draw the current time at the right edge, 5 pixels in
        int timeWidth = AppConfig.smallFont.stringWidth("00:00");
        int timeX = this.width - timeWidth - 5;
        int timeY = (AppConfig.titleBarHeight - AppConfig.smallFont.getHeight()) / 2 + 1;
        drawTextAt(timeX, timeY, this.timeText, graphics, AppConfig.titleColor);
    }

    public final void setTitle(String title) {
        if (title != null) {
            this.title = title;
        }
    }

    public final void setTimeDigits(int[] digits) {
        if (digits != null) {
            this.timeDigits = digits;
            // Index 2 is skipped: {1, 2, 0, 3, 4} gives "12:34". The array needs at least 5
            // entries.
            this.timeText = (new StringBuffer()).append("").append(digits[0]).append(digits[1]).append(":").append(digits[3]).append(digits[4]).toString();
        }
    }

    public final int getMinutes() {
        // With the same digits, this gives 34.
        return this.timeDigits[3] * 10 + this.timeDigits[4];
    }

    private static void drawTextAt(int left, int top, String text, Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.drawString(text, left, top, Graphics.LEFT | Graphics.TOP);
    }

    public final void layout() {
        this.x = 0;
        this.y = 0;
        this.width = ScreenManager.screenWidth;
        this.height = AppConfig.smallFontHeight + 10;
    }

    public final boolean isScrollable() {
        return false;
    }
}
