/*
 * Builds page widgets (select forms, spacers, tab bars, links, images, input fields and text) by
 * filling the fields of new item objects, and keeps the login bar at the head of an ItemList. Each
 * create method returns a fresh item, and sized ones take their layout values from AppConfig.
 * populateLoginBar first works out whether the list already starts with a bar, then appends or
 * swaps the bar entries and sets the next phase on the PageManager state. Any exception is printed
 * and swallowed, so the list keeps whatever changes were made before it.
 */
package app.book;

import app.dialog.ServerUrls;
import app.reader2.ImageItem;
import app.reader2.InputField;
import app.reader2.InputItem;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.SelectListItem;
import app.reader2.SubmitItem;
import app.reader2.TextBlock;
import app.ui3.AppConfig;
import app.ui3.ItemList;
import app.util.GradientPainter;

import javax.microedition.lcdui.Image;

public final class WidgetFactory {
    /**
     * Created on the first getInstance call; the create methods are static, so the instance holds
     * no state.
     */
    private static WidgetFactory instance;

    public static WidgetFactory getInstance() {
        if (instance == null) {
            instance = new WidgetFactory();
        }

        return instance;
    }

    /**
     * Builds a form item of itemType 6 whose field table copies the first two entries (name,
     * value) of each options row. Every row needs at least two entries or the copy throws, and an
     * empty options array gives an empty table.
     */
    public static SubmitItem createSelectItem(String text, String url, byte usePost, String[][] options, byte align) {
        SubmitItem item = new SubmitItem();
        item.itemType = 6;
        item.text = text;
        item.url = url;
        item.usePost = usePost;
        int length = options.length;
        item.fields = new String[length][2];
        for (int i = 0; i < length; i++) {
            item.fields[i][0] = options[i][0];
            item.fields[i][1] = options[i][1];
        }

        item.displayMode = 2;
        return item;
    }

    /**
     * Marker items used as separators: in populateLoginBar, type 2 sits between bar entries and
     * type 1 ends the bar, the same 1/1 marker MenuBuilder adds after breaks.
     */
    public static InputItem createSpacer(byte markerType, byte markerValue) {
        InputItem item = new InputItem();
        item.markerType = markerType;
        item.markerValue = markerValue;
        return item;
    }

    public static SelectListItem createTabBar(String name, int index, byte itemType, String[][] options) {
        SelectListItem item = new SelectListItem();
        item.paramName = name;
        item.selectedIndex = index;
        int length = options.length;
        // An index past the end is clamped to the last option, so index 5 with 3 options becomes
        // 2. With no options it becomes -1, and a negative index is left as is.
        if (item.selectedIndex >= length) {
            item.selectedIndex = length - 1;
        }

        item.displayMode = 1;
        item.items = new String[length][2];
        for (int i = 0; i < length; i++) {
            item.items[i][0] = options[i][0];
            item.items[i][1] = options[i][1];
        }

        // Width and height come from global layout values. For example, a lineWidth of 20
        // gives a listWidth of 10.
        item.listWidth = AppConfig.lineWidth / 2;
        // The height adds 2 to the line height, so 16 becomes 18.
        item.totalHeight = AppConfig.lineHeight + 2;
        return item;
    }

    public static LinkItem createLinkItem(String text, String url, byte displayMode) {
        LinkItem item = new LinkItem();
        item.text = text;
        item.url = url;
        item.displayMode = displayMode;
        return item;
    }

    /**
     * Fills the image item one of three ways, by key prefix. Keys starting with "local" load a
     * bundled PNG, other non-http keys take the given image, and http keys only record the key,
     * leaving image, size, url and display mode unset here.
     */
    public static ImageItem createImageItem(String imageKey, String name, String url, byte displayMode, Image image) {
        ImageItem item = new ImageItem();
        item.imageKey = imageKey;
        if (imageKey.startsWith("local")) {
            // Skip the "local://" prefix; the rest is "<skin>/<image>"
            String path = imageKey.substring(8);
            String folder = path.substring(0, path.indexOf("/"));
            String file = path.substring(path.indexOf("/") + 1);
            Image loaded = GradientPainter.loadImage("/Skin/" + folder + "/" + folder + file + ".png");
            item.image = loaded;
            item.height = loaded.getHeight();
            item.width = loaded.getWidth();
            item.imageName = null;
            item.url = url;
            item.displayMode = displayMode;
        } else if (!imageKey.startsWith("http")) {
            // The image must be non-null here, since its size is read at once.
            item.image = image;
            item.height = item.image.getHeight();
            item.width = image.getWidth();
            item.imageName = null;
            item.url = url;
            item.displayMode = displayMode;
        }
        return item;
    }

    public static InputField createButtonItem(String tip, String value, String label, byte inputType, byte align, int minWidth, byte displayMode) {
        InputField item = new InputField();
        item.paramName = tip;
        item.value = value;
        item.label = label;
        item.inputType = inputType;
        item.alignment = 1;
        item.minWidth = minWidth;
        // Sized like the tab bar: half the line width, and the line height plus 2.
        item.width = AppConfig.lineWidth / 2;
        item.height = AppConfig.lineHeight + 2;
        item.displayMode = displayMode;
        return item;
    }

    public static TextBlock createTextItem(String text, byte displayMode) {
        TextBlock item = new TextBlock();
        item.text = text;
        item.displayMode = 1;
        return item;
    }

    /**
     * A non-empty text selects the logged-in entries, and info is the text shown first in that
     * case; otherwise the logged-out entries are used.
     */
    public static void populateLoginBar(ItemList items, String text, String info) {
        try {
            int index = 0;
            // The bar counts as present (index 1) only when the list has more than two items and
            // either the first item is the "登录" link or the third is the "个人中心" link. itemType 2
            // is checked before each LinkItem cast.
            if (items.size() > 2) {
                MenuItem first = (MenuItem) items.get(0);
                MenuItem third = (MenuItem) items.get(2);
                if ((first.itemType != 2 || !((LinkItem) first).text.equals("登录"))
                        && (third.itemType != 2 || !((LinkItem) third).text.equals("个人中心"))) {
                    index = 0;
                } else {
                    index = 1;
                }
            }

            if (index == 0) {
                LinkItem link;
                TextBlock block;
                InputItem spacer;
                // Logged in with no bar yet: six items are appended (info text, spacer, "个人中心"
                // link, spacer, "注销" link and a closing spacer) with no positions set.
                if (text != null && !text.equals("")) {
                    block = getInstance().createTextItem(info, (byte) 1);
                    items.add(block);
                    spacer = getInstance().createSpacer((byte) 2, (byte) 1);
                    items.add(spacer);
                    link = getInstance().createLinkItem("个人中心", ServerUrls.getInstance().getPCenterUrl(), (byte) 1);
                    items.add(link);
                    spacer = getInstance().createSpacer((byte) 2, (byte) 1);
                    items.add(spacer);
                    link = getInstance().createLinkItem("注销", "local://GGcancellation", (byte) 1);
                    items.add(link);
                    spacer = getInstance().createSpacer((byte) 1, (byte) 1);
                    items.add(spacer);
                } else {
                    // Logged out with no bar yet: four items are appended (the "登录" link, a " | "
                    // text, the "注册" link and a closing spacer).
                    link = getInstance().createLinkItem("登录", "local://na=logon", (byte) 1);
                    items.add(link);
                    block = getInstance().createTextItem(" | ", (byte) 1);
                    items.add(block);
                    link = getInstance().createLinkItem("注册", "local://GGregister", (byte) 1);
                    items.add(link);
                    spacer = getInstance().createSpacer((byte) 1, (byte) 1);
                    items.add(spacer);
                }
            } else if (text != null && !text.equals("")) {
                MenuItem first = (MenuItem) items.get(0);
                // Only a logged-out bar is swapped: its four items are removed and the six
                // logged-in items are written at indices 0 to 5, laid out on one row. A bar that
                // already shows the logged-in entries is left as it is.
                if (first.itemType == 2 && ((LinkItem) first).text.equals("登录")) {
                    for (int i = 0; i < 4; i++) {
                        items.remove(0);
                    }

                    TextBlock block = getInstance().createTextItem(info, (byte) 1);
                    block.x = 0;
                    block.y = 0;
                    block.width = AppConfig.font.stringWidth(info);
                    block.height = AppConfig.lineHeight;
                    items.set(0, block);
                    InputItem spacer = getInstance().createSpacer((byte) 2, (byte) 1);
                    items.set(1, spacer);
                    LinkItem link = getInstance().createLinkItem("个人中心", ServerUrls.getInstance().getPCenterUrl(), (byte) 1);
                    // Entries run left to right. With an info width of 60 and a charWidth of 12,
                    // the "个人中心" link starts at 72 and is 48 wide, and "注销" starts at 72 plus the
                    // width of five characters, which is 132 with a 12-wide font.
                    link.x = block.width + AppConfig.charWidth;
                    link.y = 0;
                    link.width = AppConfig.charWidth * 4;
                    link.height = AppConfig.lineHeight;
                    items.set(2, link);
                    spacer = getInstance().createSpacer((byte) 2, (byte) 1);
                    items.set(3, spacer);
                    link = getInstance().createLinkItem("注销", "local://GGcancellation", (byte) 1);
                    link.x = block.width + AppConfig.charWidth + AppConfig.font.stringWidth("个人中心心");
                    link.y = 0;
                    link.width = AppConfig.charWidth * 2;
                    link.height = AppConfig.lineHeight;
                    items.set(4, link);
                    spacer = getInstance().createSpacer((byte) 1, (byte) 1);
                    items.set(5, spacer);
                }

                // This runs whether or not the items were swapped: a state still in phase 0 is
                // told to move to phase 2.
                GameState state = PageManager.getInstance().getState();
                if (state != null && state.phase == 0) {
                    state.nextPhase = 2;
                }
            } else {
                // Logged out: when the bar shows the logged-in entries, the six leading items are
                // removed and the login, separator, register and spacer entries are inserted in
                // their place (ItemList.set inserts, so the page items after them stay).
                MenuItem third = (MenuItem) items.get(2);
                if (third.itemType == 2 && ((LinkItem) third).text.equals("个人中心")) {
                    for (int i = 0; i < 6; i++) {
                        items.remove(0);
                    }

                    LinkItem link = getInstance().createLinkItem("登录", "local://na=logon", (byte) 1);
                    link.x = 0;
                    link.y = 0;
                    link.width = AppConfig.charWidth * 2;
                    link.height = AppConfig.lineHeight;
                    items.set(0, link);
                    TextBlock block = getInstance().createTextItem(" | ", (byte) 1);
                    // With a 12-wide font, the "登录" link spans 0 to 24, the separator starts at
                    // 24, and "注册" starts at 24 plus the width of " | ".
                    block.x = AppConfig.font.stringWidth("登录");
                    block.y = 0;
                    block.width = AppConfig.font.stringWidth("登录");
                    block.height = AppConfig.lineHeight;
                    items.set(1, block);
                    link = getInstance().createLinkItem("注册", "local://GGregister", (byte) 1);
                    link.x = AppConfig.font.stringWidth("登录 | ");
                    link.y = 0;
                    link.width = AppConfig.charWidth * 2;
                    link.height = AppConfig.lineHeight;
                    items.set(2, link);
                    InputItem spacer = getInstance().createSpacer((byte) 1, (byte) 1);
                    items.set(3, spacer);
                }

                // A state still in phase 0 gets phase 0 as its next phase.
                GameState state = PageManager.getInstance().getState();
                if (state != null && state.phase == 0) {
                    state.nextPhase = 0;
                }
            }
        } catch (Exception e) {
            // Lists that don't fit the expected shape end here, for example a non-MenuItem at
            // index 0 or 2, or fewer items than are removed.
            e.printStackTrace();
        }
    }
}
