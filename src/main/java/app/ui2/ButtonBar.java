package app.ui2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.dialog.DialogHelper;
import app.ui.listener.PointListener;
import app.ui.widget.Widget;
import app.ui.widget.WidgetCanvas;

/**
 * Bottom button bar of the reader. The middle button opens the icon menu; the two buttons on its
 * left are chosen by setLeftMode and the two on its right by setRightMode, with the values
 * updateMenuState picks for the current page. Each button sends its code to the listener.
 */
public final class ButtonBar extends Widget {

    // indexes into the icon array (SkinManager.touchIcons)
    private static final int HOME = 0, SEARCH = 1, BACK = 3, REFRESH = 4, NEXT_CHAPTER = 5,
            NEXT_PAGE = 6, CANCEL = 7, EXIT = 8;

    private static final int MENU_CODE = 202;

    /**
     * Left pairs, one per setLeftMode value in LEFT_MODES: {icon, code, icon, code}.
     */
    private static final byte[] LEFT_MODES = {-1, 1, 2, 9};
    private static final int[][] LEFT_SETS = {
        {HOME, 4, EXIT, 11},
        {HOME, 4, SEARCH, 7},
        {HOME, 4, NEXT_CHAPTER, 1},
        {HOME, 4, REFRESH, 90}};

    /**
     * Right pairs, one per setRightMode value in RIGHT_MODES. The last button is the one the right
     * soft key fires: back, exit on the home page, cancel while loading.
     */
    private static final byte[] RIGHT_MODES = {0, 3, 4, 5, 6, 7};
    private static final int[][] RIGHT_SETS = {
        {NEXT_CHAPTER, 3, BACK, 204},
        {REFRESH, 90, BACK, 204},
        {BACK, 204, CANCEL, 99},
        {NEXT_PAGE, 1161, BACK, 204},
        {REFRESH, 90, EXIT, 11},
        {NEXT_PAGE, 1161, CANCEL, 99}};

    private Image background;
    private Image checkedImage;
    private Image checkedMidImage;
    private Image functionImage;
    private Image[] icons;
    private PointListener listener;
    private int count;
    private boolean wrapSelection;

    private Image[] buttonIcons;
    private int[] buttonCodes;
    private byte leftMode = 1;
    private byte rightMode = 5;
    private byte loadedLeft;
    private byte loadedRight;

    private int selectedIndex = -1;
    private int pressedIndex = -1;
    private boolean active;

    public ButtonBar(int x, int y, int width, int height, Image background, Image checkedImage,
            Image checkedMidImage, Image functionImage, PointListener listener, int count,
            boolean wrapSelection, Image[] icons) {
        super(x, y, width, height);
        this.background = background;
        this.checkedImage = checkedImage;
        this.checkedMidImage = checkedMidImage;
        this.functionImage = functionImage;
        this.listener = listener;
        this.count = count;
        this.wrapSelection = wrapSelection;
        this.icons = icons;
        this.buttonIcons = new Image[count];
        this.buttonCodes = new int[count];
        loadLayout(false, true);
    }

    public final void setArea(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setLeftMode(byte mode) {
        this.leftMode = mode;
    }

    public final void setRightMode(byte mode) {
        this.rightMode = mode;
    }

    /**
     * Rebuilds the buttons from the current modes; without force only when a mode changed. The
     * selection is kept only while the bar has the keys or keepSelection is set.
     */
    public final void loadLayout(boolean keepSelection, boolean force) {
        if (!force && leftMode == loadedLeft && rightMode == loadedRight) {
            return;
        }
        int[] left = pick(LEFT_MODES, LEFT_SETS, leftMode);
        int[] right = pick(RIGHT_MODES, RIGHT_SETS, rightMode);
        int middle = count / 2;
        if (left != null) {
            loadedLeft = leftMode;
            setButton(0, left[0], left[1]);
            setButton(1, left[2], left[3]);
        }
        buttonIcons[middle] = functionImage;
        buttonCodes[middle] = MENU_CODE;
        if (right != null) {
            loadedRight = rightMode;
            setButton(middle + 1, right[0], right[1]);
            setButton(middle + 2, right[2], right[3]);
        }
        if (!keepSelection && !active) {
            selectedIndex = -1;
        }
        WidgetCanvas.debugMode = true;
    }

    private static int[] pick(byte[] modes, int[][] sets, byte mode) {
        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == mode) {
                return sets[i];
            }
        }
        return null;
    }

    private void setButton(int index, int icon, int code) {
        buttonIcons[index] = icons[icon];
        buttonCodes[index] = code;
    }

    /**
     * -1 clears the highlight.
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * The left soft key gives the bar the keys, starting at the first button.
     */
    public final void press() {
        active = true;
        selectedIndex = 0;
    }

    public final void release() {
        active = false;
        selectedIndex = -1;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Fires the last button, which is what the right soft key does.
     */
    public final void activateLast() {
        release();
        fire(count - 1);
    }

    /**
     * Game actions while the bar has the keys: left and right move, fire sends the selected
     * button, up and down give the keys back to the page.
     */
    public final void onKey(int action) {
        switch (action) {
            case Canvas.LEFT:
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else if (wrapSelection) {
                    selectedIndex = count - 1;
                }
                break;
            case Canvas.RIGHT:
                if (selectedIndex < count - 1) {
                    selectedIndex++;
                } else if (wrapSelection) {
                    selectedIndex = 0;
                }
                break;
            case Canvas.FIRE:
                int index = selectedIndex;
                release();
                fire(index);
                break;
            case Canvas.UP:
            case Canvas.DOWN:
                release();
                break;
        }
        WidgetCanvas.debugMode = true;
    }

    private void fire(int index) {
        if (index >= 0 && index < count) {
            listener.onPoint(buttonCodes[index], 0);
        }
    }

    private int indexAt(int px) {
        int index = (px - x) / (width / count);
        return index < count ? index : count - 1;
    }

    public final boolean onPress(int px, int py) {
        if (!DialogHelper.isPointInRect(x, y, width, height, px, py)) {
            pressedIndex = -1;
            return false;
        }
        pressedIndex = indexAt(px);
        selectedIndex = pressedIndex;
        return true;
    }

    /**
     * Moving off the pressed button drops its highlight; coming back restores it.
     */
    public final boolean onDrag(int px, int py) {
        if (pressedIndex == -1) {
            return false;
        }
        if (DialogHelper.isPointInRect(x, y, width, height, px, py) && indexAt(px) == pressedIndex) {
            selectedIndex = pressedIndex;
        } else {
            selectedIndex = -1;
        }
        return true;
    }

    /**
     * A button fires only when the finger goes up on the button it went down on.
     */
    public final boolean onRelease(int px, int py) {
        if (pressedIndex == -1) {
            return false;
        }
        int index = pressedIndex;
        pressedIndex = -1;
        if (!active) {
            selectedIndex = -1;
        }
        if (DialogHelper.isPointInRect(x, y, width, height, px, py) && indexAt(px) == index) {
            fire(index);
        }
        return true;
    }

    protected final void paintContent(Graphics g) {
        if (background != null) {
            for (int left = 0; left < width; left += background.getWidth()) {
                g.drawImage(background, left, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        int slot = width / count;
        int middle = count / 2;
        int centerY = height / 2;
        for (int i = 0; i < count; i++) {
            int centerX = i * slot + slot / 2;
            if (i == selectedIndex) {
                g.drawImage(i == middle ? checkedMidImage : checkedImage, centerX, centerY,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
            if (buttonIcons[i] != null) {
                g.drawImage(buttonIcons[i], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    public final boolean isScrollable() {
        return false;
    }
}
