/*
 * Loads skin images, builds screen-wide gradient and faded images, derives layout metrics into
 * AppConfig and copies the color row chosen by AppConfig.touchMode into AppConfig's color fields.
 * loadImages is the entry point. It reads ScreenManager's screen size and AppConfig's
 * smallFontHeight, lineHeight, lineGap and charWidth, so these must already be set. It then
 * recomputes the layout and finishes by calling applyPalette. Images guarded by a null check are
 * loaded only on the first call, while the others are rebuilt on every call. An exception inside
 * loadImages is printed, and the steps after it are skipped.
 */
package app.ui3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.dialog.DialogHelper;
import app.ui.screen.ScreenManager;
import app.util.GradientPainter;
import midlet.MkBookApp;

// Keeps the skin images and applies the color palette of the current touch mode
public final class SkinManager {

    // singleton
    private static SkinManager instance;

    // screen and control graphics
    public static Image arrowImage1, arrowImage2, popupBackLightImage, popupBackImage,
           warnImage, bannerImage;

    // bottomImage is tiled into the bottom bar; cachedImage is reset on every palette change
    private Image bottomImage;
    /**
     * applyPalette sets this to null in each of touch modes 0, 1 and 2.
     */
    public static Image cachedImage;
    public static Image[] menuIcons = new Image[25];

    // parts of the input box frame, the faded back icon and the button bar background
    public static Image rightUpImage, rightDownImage,
           rightCenterImage,
           leftUpImage, leftDownImage,
           leftCenterImage, centerUpImage, centerDownImage,
           centerImage, backButtonImage, buttonBarImage;

    // menu icons loaded from /Skin/TouchSkin/menu/
    public static Image[] touchIcons;

    /**
     * The order fixes the indices into touchIcons: entry 2 sets the button bar height and entry 3
     * is faded into backButtonImage.
     */
    private static final String[] iconFileNames = {
        "home.png", "search.png", "function.png", "back.png",
        "refurbish.png", "nextchapter.png", "nextpage.png", "cancel.png",
        "exit.png"};

    // color palettes, one row per touch mode
    private static int[][] paletteTable = {
        {13419440, 6737151, 13434639, 16750378, 3947580, 8948888, 9605778,
         2631720, 5526612, 7632515, 13949670, 5658198, 3487029, 7895160},

        {0, 3238597, 15921906, 8454273, 3238597, 13164274, 16777215, 4032208,
         1203381, 11776947, 16777215, 620523, 11447982, 15066597},

        {6052956, 2638955, 5212634, 7547565, 2508405, 7960953, 10461087,
         2631720, 5526612, 7567486, 13949153, 5658198, 3487029, 7895160}};

    /**
     * Indexed by AppConfig.touchMode, like the palette rows, so only modes 0 to 2 are valid. Any
     * other mode throws ArrayIndexOutOfBoundsException at this lookup, which lies outside
     * applyPalette's try block.
     */
    public static final int[] backgroundColors = {1710618, 15921906, 1710618};

    // singleton handle
    public static SkinManager getInstance() {
        // Created on the first call and returned on every later call.
        if (instance == null) {
            instance = new SkinManager();
        }

        return instance;
    }

    public SkinManager() {
    }

    /**
     * computeLayout and the image builders read these values, so call this before loadImages
     * whenever the controller's size changes.
     */
    public static void updateScreenSize() {
        ScreenManager.screenWidth = MkBookApp.controller.getWidth();
        ScreenManager.screenHeight = MkBookApp.controller.getHeight();
    }

    // loads all images and sets the current palette
    public final void loadImages() {
        try {
            // The icons are loaded only on the first call, while the images derived from them
            // below are rebuilt on every call.
            if (touchIcons == null) {
                touchIcons = new Image[iconFileNames.length];

                for (int i = 0; i < iconFileNames.length; i++) {
                    touchIcons[i] = GradientPainter.loadImage(
                                            "/Skin/TouchSkin/menu/"
                                            + iconFileNames[i]);
                }
            }

            backButtonImage =
                GradientPainter.fadeImage(touchIcons[3], 40);
            // The bar is as wide as the screen and as tall as touchIcons[2], which is the same
            // height that computeLayout stores as buttonBarHeight.
            buttonBarImage =
                createGradient(ScreenManager.screenWidth, touchIcons[2].getHeight
                               (), 0x222222, 0x666666);

            // The banner below is smallFontHeight + 10 tall, the value that computeLayout also
            // stores as titleBarHeight and, in layout mode 0, as textTop.
            bannerImage = null;
            // As wide as the screen, as the button bar background.
            bannerImage =
                createGradient(ScreenManager.screenWidth, AppConfig.smallFontHeight
                               + 10, 0x1d1d1d, 0x5f5f5f);

            // read bottom bar graphics
            bottomImage = GradientPainter.loadImage("/Skin/ku1/bottom.png");

            // calculate view areas according to image dimensions
            computeLayout();

            // read input box frame graphics
            centerImage =
                GradientPainter.loadImage("/Skin/local/write/input_2/center_2.png");
            rightUpImage =
                GradientPainter.loadImage("/Skin/local/write/input_2/right_up_2.png");
            rightDownImage =
                GradientPainter.loadImage("/Skin/local/write/input_2/right_down_2.png");
            rightCenterImage =
                GradientPainter.loadImage("/Skin/local/write/input_2/right_cent_2.png");
            leftUpImage =
                GradientPainter.loadImage("/Skin/local/write/input_2/left_up_2.png");
            leftDownImage =
                GradientPainter.loadImage("/Skin/local/write/input_2/left_down_2.png");
            leftCenterImage =
                GradientPainter.loadImage("/Skin/local/write/input_2/left_cent_2.png");
            centerUpImage =
                GradientPainter.loadImage("/Skin/local/write/input_2/cent_up_2.png");
            centerDownImage =
                GradientPainter.loadImage("/Skin/local/write/input_2/cent_down_2.png");

            // These five images survive later calls, because each one is loaded only while its
            // field is still null.
            if (warnImage == null) {
                warnImage = GradientPainter.loadImage("/Skin/warn.png");
            }

            if (arrowImage2 == null) {
                arrowImage2 = GradientPainter.loadImage("/Skin/arrow2.png");
            }

            if (arrowImage1 == null) {
                arrowImage1 = GradientPainter.loadImage("/Skin/arrow1.png");
            }

            if (popupBackLightImage == null) {
                popupBackLightImage = GradientPainter.loadImage("/Skin/kk2.png");
            }

            if (popupBackImage == null) {
                popupBackImage = GradientPainter.loadImage("/Skin/kk.png");
            }

            // This runs last, so a failure in any load above leaves the previous colors in
            // AppConfig.
            applyPalette();
        } catch (Exception e) {
            // Fields assigned before the failure keep their new images, and fields after it keep
            // their old ones.
            e.printStackTrace();
        }
    }

    // applies the color palette of the current touch mode
    public final void applyPalette() {
        try {
            // Mode 1 and modes 0 and 2 differ only in which popup resource they load, and the
            // loaded image is not stored. Load errors are printed, and the color copy below still
            // runs.
            switch (AppConfig.touchMode) {
            case 1: {
                GradientPainter.loadImage(
                    "/Skin/kk2.png");
                cachedImage = null;

                break;
            }

            case 2:
            case 0:
                GradientPainter.loadImage(
                    "/Skin/kk.png");
                cachedImage = null;

                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Copies one row of fourteen values, with column 0 going to textColor and column 13 to
        // separatorShadeColor. For example, touchMode 1 gives backgroundColor 15921906 and
        // textColor 0.
        AppConfig.backgroundColor = backgroundColors[AppConfig.touchMode];
        AppConfig.textColor = paletteTable[AppConfig.touchMode][0];
        AppConfig.linkColor = paletteTable[AppConfig.touchMode][1];
        AppConfig.focusTextColor = paletteTable[AppConfig.touchMode][2];
        AppConfig.highlightedLinkColor = paletteTable[AppConfig.touchMode][3];
        AppConfig.focusColor = paletteTable[AppConfig.touchMode][4];
        AppConfig.selectedColor = paletteTable[AppConfig.touchMode][5];
        AppConfig.keyRepeat = paletteTable[AppConfig.touchMode][6];
        AppConfig.dragStart = paletteTable[AppConfig.touchMode][7];
        AppConfig.bookmarkIndex = paletteTable[AppConfig.touchMode][8];
        AppConfig.pageCursor = paletteTable[AppConfig.touchMode][9];
        AppConfig.chapterIndex = paletteTable[AppConfig.touchMode][10];
        AppConfig.barColor = paletteTable[AppConfig.touchMode][11];
        AppConfig.separatorColor = paletteTable[AppConfig.touchMode][12];
        AppConfig.separatorShadeColor = paletteTable[AppConfig.touchMode][13];
    }

    // draws the two separator lines, two filled bars and the tiled bottom bar;
    // the resulting images are not kept
    public final void createBottomBar() {
        // first line
        int x = AppConfig.lineWidth, color = AppConfig.separatorColor;
        // Image.createImage rejects widths below 1, so a screen narrower than 17 px fails here,
        // since lineWidth is width minus 16.
        Graphics g = Image.createImage(x, 2).getGraphics();
        // This needs computeLayout for lineWidth and applyPalette for both separator colors to
        // have run first.
        g.setColor(color);
        g.drawLine(0, 0, x, 0);
        // second line
        color = AppConfig.separatorShadeColor;
        g.setColor(color);
        g.drawLine(0, 1, x, 1);

        // filled bars
        createFilledBar(ScreenManager.screenWidth, 20,
                        0x4b1286, 70);

        createFilledBar(ScreenManager.screenWidth, 20, 0xa0213, 70);

        // bottom bar tiled from the bottom image

        Image src = bottomImage;
        // bottomImage is set only by loadImages and bottomBarWidth only by computeLayout, so both
        // must have run before this.
        int w = AppConfig.bottomBarWidth, h = bottomImage.getHeight();
        Graphics g2 = Image.createImage(w, h).getGraphics();

        // One extra tile per axis covers the remainder. A 240 px bar with 36 px tiles gives 240 /
        // 36 + 1 = 7 tiles, or 252 px, which the clip trims to 240. Because h equals the tile
        // height, tilesY is always 2, and the second row lies outside the clip.
        int tilesX = w / src.getWidth() + 1, tilesY =
                h / src.getHeight() + 1;
        g2.setClip(0, 0, w, h);

        for (int j = 0; j < tilesX; j++) {
            for (int k = 0; k < tilesY; k++) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so each tile's top-left
                // corner sits at its grid point.
                g2.
                drawImage(src, j * src.getWidth(), k * src.getHeight(),
                                   20);
            }
        }
    }

    // computes the layout according to image dimensions
    public static void computeLayout() {
        // touchIcons must already be loaded, because the button bar height is read from
        // touchIcons[2].
        AppConfig.titleBarHeight = AppConfig.smallFontHeight + 10;
        AppConfig.buttonBarHeight = touchIcons[2].getHeight();
        // Leaves an 8 px margin on each side, so a 240 px screen gives lineWidth 224.
        AppConfig.lineWidth = ScreenManager.screenWidth - 8 - 8;
        AppConfig.bottomBarWidth = ScreenManager.screenWidth;

        // Layout mode 0 reserves the title and button bars. With a 320 px screen, smallFontHeight
        // 16 and an icon height of 40, textAreaHeight = 320 - (26 + 40) = 254, and text starts at
        // 26. Any other mode uses the full height starting from the top.
        if (AppConfig.layoutMode == 0) {
            AppConfig.textAreaHeight = ScreenManager.screenHeight - (AppConfig.titleBarHeight +
                    AppConfig.buttonBarHeight);
            AppConfig.textTop = AppConfig.smallFontHeight + 10;
        } else {
            AppConfig.textAreaHeight = ScreenManager.screenHeight;
            AppConfig.textTop = 0;
        }

        AppConfig.savedButtonBarHeight = AppConfig.buttonBarHeight;
        AppConfig.centeringWidth = AppConfig.lineWidth;
        // The page line count comes from textAreaHeight and the line pitch lineHeight + lineGap,
        // which must already be set in AppConfig.
        AppConfig.pageLineCount = DialogHelper.divideCeil(AppConfig.textAreaHeight, 
                AppConfig.lineHeight + AppConfig.lineGap);
        // charWidth must not be zero, or this throws ArithmeticException.
        AppConfig.columnCount = AppConfig.lineWidth / AppConfig.charWidth;
    }

    // this method returns a two-color gradient
    private static Image createGradient(int width, int height, int col1,
                                        int col2)
    {
        // The image is filled in two bands: the top half gets height / 2 rows and the bottom gets
        // the rest, so odd heights stay covered. For example, a height of 27 gives bands of 13 and
        // 14 rows.
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        // two gradients: upper and lower half
        GradientPainter.drawGradient(g, col2, col1, 0, 0, width,
                                          height / 2, 16);
        
        GradientPainter.drawGradient(g, col2, col1, 0, height / 2, width,
                                          height - height / 2, 1);
        return img;
    }

    // creates a faded bar filled with one color
    private static Image createFilledBar(int width, int height, int color,
                                         int alpha)
    {
        Image im = Image.createImage(width, 20);
        Graphics g = im.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, 20);

        return GradientPainter.fadeImage(im, 70);
    }
}
