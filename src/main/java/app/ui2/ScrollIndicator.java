package app.ui2;

import javax.microedition.lcdui.Graphics;

import app.book.PageManager;
import app.ui.screen.ScreenManager;
import app.ui.widget.Widget;
import app.ui3.AppConfig;
import midlet.MkBookApp;

/**
 * Scroll bar drawn along the right edge of the screen.
 */
public final class ScrollIndicator extends Widget {

    public int top;
    public int barHeight;

    private int[] COLORS = {0x333333, 0x9B8631, 0xBDBABD};
    private int barWidth = 6;

    public ScrollIndicator(int colorTheme) {
        super(0, 0, 0, 0);
        layoutForState(1);
    }

    /**
     * Position the widget at the right screen edge for the given layout mode.
     */
    public final void layoutForState(int layoutMode) {
        // Mode 1 spans the full height when AppConfig.layoutMode is 1. Otherwise it starts
        // AppConfig.titleBarHeight down and stops AppConfig.buttonBarHeight short of the bottom. Modes 2 and
        // 3 keep the current width and reset the bar to the top, and any other mode leaves the
        // bounds unchanged.
        switch (layoutMode) {
            case 1:
                if (AppConfig.layoutMode == 1) {
                    x = ScreenManager.screenWidth - barWidth;
                    y = 0;
                    width = barWidth;
                    height = ScreenManager.screenHeight;
                } else {
                    x = ScreenManager.screenWidth - barWidth;
                    y = AppConfig.titleBarHeight;
                    width = barWidth;
                    height = ScreenManager.screenHeight - AppConfig.titleBarHeight - AppConfig.buttonBarHeight;
                }
                break;
            default:
                break;
            case 2:
            case 3:
                top = 0;
                x = (ScreenManager.screenWidth - barWidth);
                height = (ScreenManager.screenHeight - AppConfig.buttonBarHeight);
                y = 0;
                break;
        }
    }

    protected final void paintContent(Graphics g) {
        // With forcePaint set this check falls through, and the loading check below still stops
        // painting.
        if (!isVisible() || MkBookApp.controller.isLoading()) {
            if (!AppConfig.forcePaint) {
                return;
            }
        }

        if (MkBookApp.controller.isLoading()) {
            return;
        }

        if (PageManager.getInstance().getCurrentPage() == null) {
            return;
        }

        // Nothing is drawn while there is nothing to scroll.
        if (barHeight == 0) {
            return;
        }

        g.setColor(AppConfig.barColor);
        // The bar is inset 1 px from the left of the widget and 2 px from the right.
        g.fillRoundRect(1, top, width - 3, barHeight, 6, 6);

        // touchMode 2 has no highlight line. Mode 1 draws it one pixel further right, 2 px in from
        // each end of the bar.
        if (AppConfig.touchMode != 2) {
            g.setColor(COLORS[2]);
            if (AppConfig.touchMode == 1) {
                g.drawLine(2, top + 2, 2, (top + barHeight) - 3);
            } else {
                g.drawLine(1, top + 2, 1, (top + barHeight) - 3);
            }
        }
    }

    public final boolean isScrollable() {
        return false;
    }
}
