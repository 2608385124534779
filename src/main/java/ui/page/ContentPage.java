package ui.page;

import app.book.BookPage;
import app.book.PageManager;
import app.reader.BookView;
import app.ui.screen.ScreenManager;
import app.ui.widget.WidgetGroup;
import app.ui3.AppConfig;

/**
 * Reading area of the reader screen. Its only child is the text view that paints the current
 * page; the canvas ticks the child every frame, so the view's animations run through this group.
 */
public final class ContentPage extends WidgetGroup {

    public BookView textView;

    public ContentPage(int style, int x, int y, int width, int height) {
        super(style, x, y, width, height);
    }

    /**
     * Builds a new text view for the current metrics and binds the current page to it. The view
     * takes its row height and buffer size from AppConfig when it is created, so a font, spacing
     * or layout change needs a new one.
     */
    public final void createView() {
        if (textView != null) {
            children.remove(textView);
        }
        textView = new BookView(0, 1, viewTop(), AppConfig.lineWidth, AppConfig.textAreaHeight, false, true);
        addChild(textView);
        refreshText();
    }

    /**
     * Re-binds the text view to the page that is current now.
     */
    public final void refreshText() {
        BookPage page = PageManager.getInstance().getCurrentPage();
        if (textView != null && page != null) {
            textView.setPage(page);
        }
    }

    public final void setTextVisible(boolean visible) {
        if (textView != null) {
            textView.setVisible(visible);
        }
    }

    /**
     * The page always starts at the origin, so x and y are not used. The text view is rebuilt to
     * fit the new size.
     */
    public final void setArea(int x, int y, int width, int height) {
        this.width = width;
        this.height = height;
        createView();
    }

    /**
     * Fits the page to the screen and places the text view for the current layout mode: below the
     * status bar in mode 0, at the top in full screen.
     */
    public final void layoutPage() {
        this.width = ScreenManager.screenWidth;
        this.height = ScreenManager.screenHeight;
        if (textView != null) {
            textView.x = 0;
            textView.y = viewTop();
            textView.setSize(AppConfig.lineWidth, AppConfig.textAreaHeight);
        }
    }

    private static int viewTop() {
        return AppConfig.layoutMode == 0 ? 4 + AppConfig.titleBarHeight : 4;
    }
}
