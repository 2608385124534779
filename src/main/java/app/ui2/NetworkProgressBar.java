/*
 * Draws a thin strip with an animated fill and a fixed connecting label, and, when
 * AppConfig.layoutMode is 1, an icon button floating above the strip's right end. The owner calls
 * isScrollable repeatedly to advance the fill, and routes pointer events to pressDown, dragTo and
 * pressUp. These three share the pressed and armed flags, and a release inside the button while
 * armed calls the controller's resumeRequest. In other layout modes the button is neither drawn
 * nor hit-tested, and each pointer call clears both flags and returns false.
 */
package app.ui2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.MkBookApp;
import app.dialog.DialogHelper;
import app.ui.widget.Widget;
import app.ui3.AppConfig;

public final class NetworkProgressBar extends Widget {

    /**
     * Step count of the fill animation. isScrollable advances it from 0 up to 81 and then sets it
     * back to 0, and paintContent scales it against 80.
     */
    private int progress = 0;
    private Image iconImage;
    private Image pressedImage;
    /**
     * pressed decides whether the highlight image is drawn. armed is set only by a press inside
     * the button, and only an armed release fires the resume request.
     */
    private boolean pressed;
    private boolean armed;
    /**
     * Time in milliseconds of the last progress step, used to pace the animation.
     */
    private long lastTickTime = 0L;

    public void resetProgress(int v) {
        this.progress = 0;
    }

    /**
     * The bar always starts at x = 0, the left edge of its parent; placeAt keeps it there too.
     */
    public NetworkProgressBar(int x, int y, int w, int h, Image iconImage, Image pressedImage) {
        super(0, y, w, h);
        this.iconImage = iconImage;
        this.pressedImage = pressedImage;
    }

    public void placeAt(int unused, int newY, int newWidth, int newHeight) {
        this.x = 0;
        this.y = newY;
        this.width = newWidth;
        this.height = newHeight;
    }

    public boolean pressDown(int px, int py) {
        if (AppConfig.layoutMode == 1) {
            // The hit rectangle has pressedImage's size, touches the bar's right edge and lies
            // entirely above the bar, ending at its top edge y.
            int draggedImageX = this.x + this.width - this.pressedImage.getWidth();
            int draggedImageY = this.y - this.pressedImage.getHeight();
            if (DialogHelper.isPointInRect(draggedImageX, draggedImageY, this.pressedImage.getWidth(), this.pressedImage.getHeight(), px, py)) {
                this.updateHover(px, py, true);
                return true;
            }
        }
        this.pressed = false;
        this.armed = false;
        return false;
    }

    public boolean dragTo(int px, int py) {
        if (AppConfig.layoutMode == 1) {
            int dragX = this.x + this.width - this.pressedImage.getWidth();
            int dragY = this.y - this.pressedImage.getHeight();
            if (DialogHelper.isPointInRect(dragX, dragY, this.pressedImage.getWidth(), this.pressedImage.getHeight(), px, py)) {
                // A drag that stays inside passes false, so it keeps the highlight but cannot arm
                // a release by itself; the press must have started inside.
                this.updateHover(px, py, false);
                return true;
            }
        }
        this.pressed = false;
        this.armed = false;
        return false;
    }

    /**
     * Re-tests the same rectangle. Inside, pressed is set, and armed is set only for a press;
     * outside, both flags clear.
     */
    private void updateHover(int px, int py, boolean selectMode) {
        int dragX = this.x + this.width - this.pressedImage.getWidth();
        int dragY = this.y - this.pressedImage.getHeight();
        if (DialogHelper.isPointInRect(dragX, dragY, this.pressedImage.getWidth(), this.pressedImage.getHeight(), px, py)) {
            if (selectMode) {
                this.armed = true;
            }
            this.pressed = true;
        } else {
            this.armed = false;
            this.pressed = false;
        }
    }

    public boolean pressUp(int px, int py) {
        if (AppConfig.layoutMode == 1) {
            int dragX = this.x + this.width - this.pressedImage.getWidth();
            int dragY = this.y - this.pressedImage.getHeight();
            if (DialogHelper.isPointInRect(dragX, dragY, this.pressedImage.getWidth(), this.pressedImage.getHeight(), px, py)) {
                // Releasing inside without an earlier press inside, for example after pressing
                // elsewhere and dragging in, only clears the flags.
                if (this.armed) {
                    MkBookApp.controller.resumeRequest();
                }
                this.pressed = false;
                this.armed = false;
                return true;
            }
        }
        this.pressed = false;
        this.armed = false;
        return false;
    }

    protected void paintContent(Graphics g) {
        g.setColor(51, 51, 51);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(0x18B4FE);
        // The fill width is progress * (width - 2) / 80. For a 242 px bar at progress 40 that is
        // 40 * 240 / 80 = 120 px, reaching 240 px at 80.
        g.fillRect(0, 1, this.progress * (this.width - 2) / 80, this.height - 2);
        g.setColor(0xFFFFFF);
        String loadingText = "正在连接网络";
        g.drawString(loadingText, (this.width - AppConfig.smallFont.stringWidth(loadingText)) / 2, 1, 20);
        if (AppConfig.layoutMode == 1) {
            if (this.pressed) {
                // Negative y values put these images above the bar's own area, beside the hit
                // rectangle used for presses; anchor 20 is TOP|LEFT.
                g.drawImage(this.pressedImage, this.width - this.pressedImage.getWidth() - 4, -this.iconImage.getHeight() - 3 + (this.iconImage.getWidth() - this.pressedImage.getWidth()) / 2 + 1, 20);
            }
            g.drawImage(this.iconImage, this.width - this.pressedImage.getWidth() - 4 + (this.pressedImage.getWidth() - this.iconImage.getWidth()) / 2, -this.iconImage.getHeight() - 3, 20);
        }
    }

    // Advances the progress animation: fast up to 50, slower up to 80, then starts over.
    public boolean isScrollable() {
        // Each call advances at most one step. With frequent calls the first 50 steps take a
        // little over 100 ms each and steps 50 to 80 a little over 500 ms each, so one cycle lasts
        // roughly 5 s plus 15.5 s.
        long now = System.currentTimeMillis();
        if (this.progress < 50) {
            if (now - this.lastTickTime > 100L && this.progress < 81) {
                ++this.progress;
                ReaderScreen.debugMode = true;
                this.lastTickTime = now;
            }
        } else if (this.progress < 81) {
            if (now - this.lastTickTime > 500L) {
                ++this.progress;
                ReaderScreen.debugMode = true;
                this.lastTickTime = now;
            }
        } else {
            this.progress = 0;
        }
        return true;
    }
}
