/*
 * Shows a scrollable grid of icon buttons and turns taps or directional keys into action codes for
 * a PointListener. layoutItems picks the item set from the current page and fills cellPositions,
 * contentHeight and scrollBarLength, which painting, touch hit-testing and key navigation all
 * read. A press records the touched cell, a drag either moves the content or drives the shared
 * scroll indicator, and a release fires the action if the finger ends on the pressed cell.
 * scrollOffset is kept in step with the controller's indicator through its top and barHeight
 * fields.
 */
package app.ui2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.book.PageManager;
import app.dialog.DialogHelper;
import app.ui.listener.PointListener;
import app.ui.screen.ScreenManager;
import app.ui.widget.Widget;
import app.ui3.AppConfig;
import app.ui3.SkinManager;
import app.util.GradientPainter;
import midlet.MkBookApp;

/**
 * Icon grid menu.
 */
public final class IconMenuPanel extends Widget {

    private PointListener listener;
    /**
     * Vertical content offset in pixels, kept between 0 and contentHeight - height; it is
     * subtracted from every cell's y when painting and hit-testing.
     */
    public int scrollOffset;
    private int scrollBarLength;
    private int contentHeight;
    /**
     * Y of the last press, used to cancel a pending tap once a drag moves 12 pixels or more away
     * from it.
     */
    private int lastTouchY;

    private Image[] icons;
    private Image[] visibleIcons;
    private Image touchIcon;
    private Image backIcon;
    private int cellWidth;
    private int cellHeight;

    /**
     * Content-space top-left x and y of each cell, in the same order as visibleIcons and
     * activeItems.
     */
    private int[][] cellPositions;
    private boolean itemPressed;
    /**
     * pressedIndex is set only on press and selectedIndex also on drag, so a release can tell
     * whether the finger stayed on the same cell.
     */
    private int pressedIndex = -1;
    private int selectedIndex = 0;
    private int[] defaultMenuItems;
    private int[] pCenterMenuItems;
    private int[] activeItems;
    private int dragStartY;
    /**
     * True while a press that began in the right-edge strip is dragging the scroll bar; cleared on
     * every release.
     */
    private boolean scrolling;

    // Resource names and their associated action codes
    private static String[] ICON_NAMES = {
        "personal.png", "lastRead.png", "bookPacket.png",
        "bookMark.png", "addMark.png", "fullScreenOn.png",
        "replaceAccount.png", "setting.png", "replaceSkin.png",
        "share.png", "help.png", "exit.png",
        "freerecord.png", "secretedit.png", "secretprotect.png", "logout.png"
    };

    /**
     * Parallel to ICON_NAMES: the action sent for icon i is ACTION_CODES[i].
     */
    private static int[] ACTION_CODES = {
        201, 305, 91,
        312, 313, 69,
        17, 6, 1118,
        18, 19, 11,
        207, 203, 206, 205
    };

    public IconMenuPanel(int x, int y, int width, int height, PointListener listener) {
        // The x argument is not used, so the panel always starts at the left edge.
        super(0, y, width, height);

        // Both arrays hold indexes into icons and ACTION_CODES: the default menu uses the first
        // twelve and the pCenter menu the last four.
        defaultMenuItems = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        pCenterMenuItems = new int[]{12, 13, 14, 15};

        icons = new Image[ICON_NAMES.length];

        touchIcon = GradientPainter.loadImage("/Skin/TouchSkin/otherMenu/touch.png");
        backIcon = GradientPainter.loadImage("/Skin/TouchSkin/otherMenu/back.png");
        for (int i = 0; i < icons.length; i++) {
            icons[i] = GradientPainter.loadImage("/Skin/TouchSkin/otherMenu/" + ICON_NAMES[i]);
        }

        // Every cell takes the size of back.png, and icons of other sizes are centred inside that
        // box when painted.
        cellWidth = backIcon.getWidth();
        cellHeight = backIcon.getHeight();
        this.listener = listener;
    }

    /**
     * Position is always forced to the origin; then the grid is rebuilt.
     */
    public final void setBounds(int newX, int newY, int newWidth, int newHeight) {
        x = 0;
        y = 0;
        width = newWidth;
        height = newHeight;
        layoutItems();
    }

    public final void layoutItems() {
        // Pages whose node key contains "pCenter" get the four-item menu. When there is no current
        // page, the default menu is used.
        activeItems = (PageManager.getInstance().getCurrentPage() == null
                || -1 == PageManager.getInstance().getCurrentPage().getNodeKey().indexOf("pCenter"))
                ? defaultMenuItems : pCenterMenuItems;

        // Grid slot i shows icons[activeItems[i]] and fires ACTION_CODES[activeItems[i]].
        visibleIcons = new Image[activeItems.length];
        for (int i = 0; i < activeItems.length; i++) {
            visibleIcons[i] = icons[activeItems[i]];
        }

        int padding = 6;
        int spacing = 5;
        // One spacing is added back because the last column needs no gap after it. Example: width
        // 240, cellWidth 50 gives 240 - 12 + 5 = 233, so 233 / 55 = 4 columns, leftOffset (233 %
        // 55) / 2 = 6, and x positions 12, 67, 122, 177.
        int availableWidth = (width - padding * 2 + spacing);

        // columns must be at least one; a width too narrow for a single cell makes the modulo
        // below divide by zero.
        int columns = availableWidth / (cellWidth + spacing);
        int leftOffset = (availableWidth % (cellWidth + spacing)) / 2;

        cellPositions = new int[visibleIcons.length][2];
        int rowY = padding;
        int col = 0;

        for (int i = 0; i < cellPositions.length; i++) {
            // A new row starts every columns items and moves down by cellHeight + padding + 1.
            if (i % columns == 0 && i != 0) {
                col = 0;
                rowY += cellHeight + padding + 1;
            }
            cellPositions[i][0] = padding + leftOffset + col * (cellWidth + spacing);
            cellPositions[i][1] = rowY;
            col++;
        }

        // Leaves half a cell of space below the last row.
        contentHeight = cellPositions[cellPositions.length - 1][1] + cellHeight * 3 / 2;
        if (contentHeight > height) {
            // The bar length is proportional to the visible share of the content: height 200 and
            // contentHeight 400 give 40000 / 400 = 100. It is zero when everything fits, and a
            // zero indicator barHeight disables scroll-bar dragging.
            scrollBarLength = (height * height) / contentHeight;
        } else {
            scrollBarLength = 0;
        }
    }

    public final boolean onPointerPressed(int px, int py) {
        lastTouchY = py;
        // The hit area runs 6 pixels past the panel width so touches on the scroll indicator at
        // the right edge are also accepted.
        if (DialogHelper.isPointInRect(x, y, width + 6, height, px, py)) {
            handleTouch(px, py, true);
            return true;
        }
        return false;
    }

    public final boolean onPointerReleased(int px, int py) {
        scrolling = false;
        if (DialogHelper.isPointInRect(x, y, width + 6, height, px, py)) {
            // An action fires only if the press landed on a cell, the drag did not move 12 pixels
            // from the press, and the finger is still on that cell.
            if (itemPressed && selectedIndex != -1 && pressedIndex == selectedIndex) {
                listener.onPoint(ACTION_CODES[activeItems[selectedIndex]], 0);
            }
            itemPressed = false;
            selectedIndex = 0;
            dragStartY = 0;
            return true;
        }
        return false;
    }

    public final boolean onPointerDragged(int px, int py) {
        if (DialogHelper.isPointInRect(x, y, width + 6, height, px, py)) {
            handleTouch(px, py, false);
            // With no scroll bar showing, drags only update the selection.
            if (MkBookApp.controller.getIndicator().barHeight == 0) {
                return true;
            }

            if (!scrolling) {
                // Dragging on the menu area
                int gap = py - dragStartY;
                // Content follows the finger: dragging down 10 pixels lowers scrollOffset by 10.
                scrollOffset = scrollOffset - gap;
            } else {
                // Dragging on the scrollbar -- proportional scroll
                int gap = py - dragStartY;
                // Bar travel is mapped onto content travel. Example: height 200, contentHeight
                // 400, barHeight 100 turns a 10 pixel drag into 10 * 200 / 100 = 20 pixels of
                // scroll.
                int delta = gap * (contentHeight - height) / (height - MkBookApp.controller.getIndicator().barHeight);
                scrollOffset = scrollOffset + delta;
            }

            // At either end the offset is clamped and the indicator pinned to its end; in between
            // its position is recomputed from the offset.
            if (scrollOffset + height >= contentHeight) {
                scrollOffset = contentHeight - height;
                MkBookApp.controller.getIndicator().top = MkBookApp.controller.getIndicator().getHeight() - MkBookApp.controller.getIndicator().barHeight;
            } else if (scrollOffset < 0) {
                scrollOffset = 0;
                MkBookApp.controller.getIndicator().top = 0;
            } else {
                syncScrollToReader();
            }
            // The next drag event measures its movement from this point.
            dragStartY = py;
            return true;
        }
        return false;
    }

    /**
     * Compute the scrollbar position and length and apply to reader state.
     */
    public final void syncScrollToReader() {
        // Maps the offset onto the bar's travel: offset 100 with height 200, barHeight 100 and
        // contentHeight 400 gives top 100 * 100 / 200 = 50. It divides by contentHeight - height,
        // so the content must be taller than the panel. top uses the indicator's current barHeight
        // before that is replaced by scrollBarLength.
        MkBookApp.controller.getIndicator().top = scrollOffset * (height - MkBookApp.controller.getIndicator().barHeight) / (contentHeight - height);
        MkBookApp.controller.getIndicator().barHeight = scrollBarLength;
    }

    /**
     * On a press, a touch in the scroll strip while a bar is showing returns before hit-testing,
     * so no cell becomes pressed. A miss on every cell leaves the selection as it was.
     */
    private void handleTouch(int px, int py, boolean pressed) {
        if (pressed) {
            dragStartY = py;
            // A press in the 10px strip at the right screen edge grabs the scrollbar
            boolean onScrollbar = DialogHelper.isPointInRect(ScreenManager.screenWidth - 10, 0, 10, ScreenManager.screenHeight - AppConfig.buttonBarHeight, px, py) && pressed;
            if (onScrollbar && MkBookApp.controller.getIndicator().barHeight != 0) {
                scrolling = true;
                return;
            }
        } else if (py - lastTouchY >= 12 || py - lastTouchY <= -12) {
            itemPressed = false;
        }

        int localX = px - x;
        int localY = py - y;

        for (int i = 0; i < visibleIcons.length; i++) {
            // Cells are compared in screen terms, so their content y is shifted up by
            // scrollOffset.
            if (DialogHelper.isPointInRect(cellPositions[i][0], cellPositions[i][1] - scrollOffset, cellWidth, cellHeight, localX, localY)) {
                if (pressed) {
                    itemPressed = true;
                    selectedIndex = i;
                    pressedIndex = i;
                    return;
                }
                selectedIndex = i;
                return;
            }
        }
    }


    protected final void paintContent(Graphics g) {
        // Returns early only when the panel is hidden or loading and forcePaint is not set. With
        // forcePaint set it always paints.
        if (!isVisible() || MkBookApp.controller.isLoading()) {
            if (!AppConfig.forcePaint) {
                return;
            }
        }

        g.setFont(AppConfig.smallFont);
        g.setColor(SkinManager.backgroundColors[0]);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);

        for (int i = 0; i < cellPositions.length; i++) {
            g.drawImage(visibleIcons[i], cellPositions[i][0] + (cellWidth - visibleIcons[i].getWidth()) / 2, cellPositions[i][1] + (backIcon.getHeight() - visibleIcons[i].getHeight()) / 2 - scrollOffset, Graphics.LEFT | Graphics.TOP);
        }

        // The selection is reset when the item set shrinks, for example from twelve items to four.
        if (selectedIndex > cellPositions.length - 1) {
            selectedIndex = 0;
        }

        if (selectedIndex != -1) {
            // The highlight image is centred over the selected cell, whatever its size.
            g.drawImage(touchIcon, cellPositions[selectedIndex][0] - (touchIcon.getWidth() - cellWidth) / 2, cellPositions[selectedIndex][1] - (touchIcon.getHeight() - cellHeight) / 2 - scrollOffset, Graphics.LEFT | Graphics.TOP);
        }
        g.setFont(AppConfig.smallFont);
    }

    /**
     * Navigation works on cell coordinates, not indexes, so moves follow the visual grid for any
     * column count.
     */
    public final void handleKey(int action) {
        switch (action) {
            case Canvas.UP:
                // Move up
                int currentX = cellPositions[selectedIndex][0];
                int currentY = cellPositions[selectedIndex][1];
                // bestY becomes the nearest row above. On the top row it stays -1, selectCell
                // finds nothing and the selection stays put.
                int bestY = -1;
                int bestX = -1;
                int bestPassX = -1;
                int passMinX = 999;
                for (int i = 0; i < cellPositions.length; i++) {
                    int cellY = cellPositions[i][1];
                    if (cellY < currentY) {
                        if (cellY > bestY) {
                            bestY = cellY;
                        }
                    }
                }
                for (int i = 0; i < cellPositions.length; i++) {
                    int cellX = cellPositions[i][0];
                    int cellY = cellPositions[i][1];
                    if (cellY == bestY && cellX == currentX) {
                        bestX = cellX;
                        break;
                    }
                }
                // With no cell in the same column, the move falls back to the leftmost or
                // rightmost cell of that row, whichever is closer; a tie goes to the leftmost.
                if (bestX == -1) {
                    for (int i = 0; i < cellPositions.length; i++) {
                        int cellX = cellPositions[i][0];
                        int cellY = cellPositions[i][1];
                        if (cellY == bestY && cellX > bestPassX) {
                            bestPassX = cellX;
                        }
                        if (cellY == bestY && cellX < passMinX) {
                            passMinX = cellX;
                        }
                    }
                }
                if (bestPassX != -1) {
                    int toRight = bestPassX - currentX;
                    int toLeft = currentX - passMinX;
                    if (toRight < toLeft) {
                        bestX = bestPassX;
                    } else {
                        bestX = passMinX;
                    }
                }

                selectCell(cellPositions, bestX, bestY);

                // Adjust scroll
                if (cellPositions[selectedIndex][1] < scrollOffset) {
                    scrollOffset -= cellHeight;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                        MkBookApp.controller.getIndicator().top = 0;
                    } else {
                        syncScrollToReader();
                    }
                }
                break;

            case Canvas.LEFT:
                // Move left
                currentX = cellPositions[selectedIndex][0];
                currentY = cellPositions[selectedIndex][1];
                bestX = -1;
                // The current cell always lies in its own row, so bestY is the current row. With
                // nothing further left, bestX stays -1 and the selection does not wrap.
                bestY = findRowValue(cellPositions, currentY, -1);
                for (int i = 0; i < cellPositions.length; i++) {
                    int cellX = cellPositions[i][0];
                    int cellY = cellPositions[i][1];
                    if (cellY == bestY && cellX < currentX && cellX > bestX) {
                        bestX = cellX;
                    }
                }
                selectCell(cellPositions, bestX, bestY);
                break;

            case Canvas.RIGHT:
                // Move right
                currentX = cellPositions[selectedIndex][0];
                currentY = cellPositions[selectedIndex][1];
                bestX = 999;
                // 999 acts as "none found", which assumes every cell x is below 999; at the right
                // end the selection stays put.
                bestY = findRowValue(cellPositions, currentY, 999);
                for (int i = 0; i < cellPositions.length; i++) {
                    int cellX = cellPositions[i][0];
                    int cellY = cellPositions[i][1];
                    if (cellY == bestY && cellX > currentX && cellX < bestX) {
                        bestX = cellX;
                    }
                }
                selectCell(cellPositions, bestX, bestY);
                break;

            case Canvas.DOWN:
                // Move down
                currentX = cellPositions[selectedIndex][0];
                currentY = cellPositions[selectedIndex][1];
                bestX = 999;
                bestY = 999;
                bestPassX = -1;
                passMinX = 999;
                for (int i = 0; i < cellPositions.length; i++) {
                    int cellY = cellPositions[i][1];
                    if (cellY > currentY && cellY < bestY) {
                        bestY = cellY;
                    }
                }
                for (int i = 0; i < cellPositions.length; i++) {
                    int cellX = cellPositions[i][0];
                    int cellY = cellPositions[i][1];
                    if (cellY == bestY && cellX == currentX) {
                        bestX = cellX;
                        break;
                    }
                }
                // Needed when the last row is shorter. Example: cells at x 10, 60, 110, 160, 210
                // and a last row holding only 10 and 60; moving down from 160 gives toRight -100
                // and toLeft 150, so 60 is chosen. A tie goes to the rightmost.
                if (bestX == 999) {
                    for (int i = 0; i < cellPositions.length; i++) {
                        int cellX = cellPositions[i][0];
                        int cellY = cellPositions[i][1];
                        if (cellY == bestY && cellX > bestPassX) {
                            bestPassX = cellX;
                        }
                        if (cellY == bestY && cellX < passMinX) {
                            passMinX = cellX;
                        }
                    }
                }
                if (bestPassX != -1) {
                    int toRight = bestPassX - currentX;
                    int toLeft = currentX - passMinX;
                    if (toRight > toLeft) {
                        bestX = passMinX;
                    } else {
                        bestX = bestPassX;
                    }
                }
                selectCell(cellPositions, bestX, bestY);

                // Holds the bottom edge of the selected cell in content coordinates.
                int selTop = cellHeight + cellPositions[selectedIndex][1];
                // The visible bottom is the panel height, in content coordinates. The view scrolls
                // just enough to show the whole selected cell.
                int viewBottom = height + scrollOffset;
                if (selTop > viewBottom) {
                    int overflow = selTop - viewBottom;
                    scrollOffset += overflow;
                }

                // The contentHeight > height checks keep syncScrollToReader from dividing by zero
                // and stop the indicator from being pinned when everything fits.
                if (scrollOffset + height >= contentHeight && contentHeight > height) {
                    scrollOffset = contentHeight - height;
                    MkBookApp.controller.getIndicator().top = MkBookApp.controller.getIndicator().getHeight() - MkBookApp.controller.getIndicator().barHeight;
                } else if (scrollOffset < 0) {
                    scrollOffset = 0;
                    MkBookApp.controller.getIndicator().top = 0;
                } else if (contentHeight > height) {
                    syncScrollToReader();
                }
                break;

            case Canvas.FIRE:
                // Confirm / OK
                listener.onPoint(ACTION_CODES[activeItems[selectedIndex]], 0);
                break;
        }
    }

    /**
     * Returns currentY if some cell sits on that row, otherwise defaultVal.
     */
    private static int findRowValue(int[][] positions, int currentY, int defaultVal) {
        for (int i = 0; i < positions.length; i++) {
            if (positions[i][1] == currentY) {
                defaultVal = currentY;
                break;
            }
        }
        return defaultVal;
    }


    /**
     * Picks the first cell at exactly (x, y). With no match selectedIndex is left unchanged, which
     * is how moves past the grid edge are ignored.
     */
    private void selectCell(int[][] positions, int x, int y) {
        for (int i = 0; i < positions.length; i++) {
            int cellX = positions[i][0];
            int cellY = positions[i][1];
            if (x == cellX && y == cellY) {
                selectedIndex = i;
                break;
            }
        }
    }

    public final boolean isScrollable() {
        return false;
    }
}
