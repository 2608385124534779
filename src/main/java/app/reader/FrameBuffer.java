/*
 * Keeps the row-buffer state for a BookView: when constructed with buffering on, it allocates
 * per-row offsets, small bookkeeping arrays, ItemList instances and an off-screen image with its
 * Graphics, and init() later resets that state from the owner's current page. The class also
 * carries static helpers for background filling, string replacement, lenient integer and boolean
 * parsing, and resolving a link against a base URL. resolveUrl relies on getBaseUrl for
 * root-relative and over-deep links and on getDirectory for every other relative link.
 */
package app.reader;

import app.ui3.AppConfig;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameBuffer {

    private BookView owner;

    /**
     * When false, the constructor allocates none of the arrays, lists or image, and init() returns
     * at once.
     */
    private boolean buffered;

    private int height;
    private int[] offsets;
    private int cursor;
    private int scrollPos;
    private int pageOffset;
    private byte state;
    private int rowCount;
    private int rowHeight;
    private int width;
    private int[] slots;
    private int[] delays;
    private int[] lengths;
    private app.ui3.ItemList queue;
    private app.ui3.ItemList velocityX;
    private app.ui3.ItemList velocityY;
    private app.ui3.ItemList accelX;
    private app.ui3.ItemList accelY;
    private Image buffer;
    private Graphics bufferGraphics;

    /**
     * The off-screen image is tall enough for every row, so 8 rows of 12 pixels give a
     * 96-pixel-high image.
     */
    public FrameBuffer(BookView owner, int rowCount, int rowHeight, int width, int height, boolean buffered) {
        this.owner = owner;
        this.rowHeight = rowHeight;
        this.rowCount = rowCount;
        this.width = width;
        this.height = height;
        this.buffered = buffered;
        if (buffered) {
            offsets = new int[rowCount];
            slots = new int[4];
            delays = new int[4];
            lengths = new int[4];
            queue = new app.ui3.ItemList(10, 1);
            velocityX = new app.ui3.ItemList(2, 1);
            velocityY = new app.ui3.ItemList(2, 1);
            accelX = new app.ui3.ItemList(1, 1);
            accelY = new app.ui3.ItemList(1, 1);
            buffer = Image.createImage(width, rowHeight * rowCount);
            bufferGraphics = buffer.getGraphics();
        }
    }

    public FrameBuffer() {}

    /**
     * The owner's page must already be set; this copies its scroll position and the owner's page
     * offset, numbers the rows from the first visible one, sets state to 5, cursor to 0 and
     * lengths[0] to -1.
     */
    public final void init() {
        if (owner.page == null || !buffered) {
            return;
        }
        scrollPos = owner.page.scrollPos;
        // Row indices start at the row holding the scroll position, so position 25 with rowHeight
        // 10 gives 2, 3, 4 and so on.
        int first = scrollPos / rowHeight;
        for (int slot = 0; slot < offsets.length; slot++) {
            offsets[slot] = first + slot;
        }
        state = 5;
        cursor = 0;
        lengths[0] = -1;
        pageOffset = owner.pageOffset;
    }

    /**
     * The fill is shifted back by the offset, so origin (10,20) with offset (4,5) fills from
     * (6,15); the clip read first is written back afterwards.
     */
    public static void fillClipped(Graphics gr, int originX, int originY, int width, int height, int offsetX, int offsetY) {
        int clipX = gr.getClipX();
        int clipY = gr.getClipY();
        int clipWidth = gr.getClipWidth();
        int clipHeight = gr.getClipHeight();
        gr.setColor(AppConfig.backgroundColor);
        gr.fillRect(originX - offsetX, originY - offsetY, width, height);
        gr.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Matches are taken left to right without overlap; when none is found pos stays 0 and the
     * original string is returned, so "a&amp;b" with "&amp;" to "&" gives "a&b".
     */
    public static String replaceAll(String source, String match, String replacement) {
        if (source == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int pos = 0, len = match.length(), idx;
        while ((idx = source.indexOf(match, pos)) >= 0) {
            sb.append(source.substring(pos, idx));
            sb.append(replacement);
            pos = idx + len;
        }
        return pos == 0 ? source : sb.toString() + source.substring(pos);
    }

    /**
     * Null and unparsable text both give 0, so a result of 0 cannot tell a real "0" from bad
     * input.
     */
    public static int parseIntSafe(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Only "true" in any letter case yields true; anything else, including " true" with spaces,
     * yields false.
     */
    public static boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        }
        if (value.equals("true")) {
            return true;
        }
        if (value.equals("false")) {
            return false;
        }
        String lower = value.toLowerCase();
        if (lower.equals("true")) {
            return true;
        }
        return false;
    }

    // Resolves a link (with "&amp;" unescaped) against the given base URL.
    public static String resolveUrl(String base, String link) {
        if (base == null && link == null) {
            return null;
        }
        if (base == null) {
            return replaceAll(link, "&amp;", "&");
        }
        if (link == null) {
            return base;
        }
        String relative = replaceAll(link, "&amp;", "&");
        if (relative == null || base == null) {
            return null;
        }
        if (relative.startsWith("http://") || relative.startsWith("https://")) {
            if (relative.startsWith("http://.")) {
                relative = relative.substring(7);
            } else {
                return relative;
            }
        } else if (relative.startsWith("/")) {
            // Skip past the last "./" found after the leading slash
            int pos = 1;
            int found;
            while ((found = relative.indexOf("./", pos)) != -1) {
                pos = found + 2;
            }
            return getBaseUrl(base) + relative.substring(pos);
        } else {
            // Fragment links are returned without any base.
            if (relative.startsWith("#")) {
                return relative;
            }
        }
        String baseDir = getDirectory(base);
        int depth = 0;
        int searchPos = 0;
        int slash;
        // Count leading "../" segments and skip "./" segments
        while ((slash = relative.indexOf('/', searchPos)) != -1) {
            String seg;
            if ((seg = relative.substring(searchPos, slash)).equals("..")) {
                ++depth;
            } else if (!seg.equals(".")) {
                break;
            }
            searchPos = slash + 1;
        }
        if (searchPos == 0) {
            return baseDir + relative;
        }
        String rest = relative.substring(searchPos);
        if (depth > 0) {
            int slashCount = 0;
            int[] positions = new int[20];
            // Record the position after each path slash following "http://"
            searchPos = 7;
            while ((slash = baseDir.indexOf('/', searchPos)) != -1 && slash > searchPos) {
                positions[slashCount] = ++slash;
                slashCount++;
                searchPos = slash;
            }
            // Climbing as many levels as there are, or more, stops at the host root.
            if (slashCount <= depth) {
                return getBaseUrl(baseDir) + rest;
            }
            int cutoff = positions[slashCount - depth - 1];
            return baseDir.substring(0, cutoff) + rest;
        }
        return baseDir + rest;
    }

    public static String getBaseUrl(String url) {
        if (url == null) {
            return "";
        }
        String subject = url;
        if (url.startsWith("http://")) {
            subject = url.substring(7);
        }
        int length;
        if ((length = subject.length()) <= 0) {
            return "";
        }
        int pos = 0;
        while (pos < length &&
               subject.charAt(pos) != '/' &&
               subject.charAt(pos) != '\\') {
            ++pos;
        }
        String fragment = pos >= length ? subject + '/' : subject.substring(0, pos + 1);
        return "http://" + fragment;
    }

    public static String getDirectory(String path) {
        if (path == null) {
            return "";
        }
        int idx = path.indexOf("?");
        if (idx != -1) {
            path = path.substring(0, idx);
        }
        if (!path.startsWith("http://")) {
            path = "http://" + path;
        }
        int pos = path.length() - 1;
        while (pos >= 0 && path.charAt(pos) != '/' && path.charAt(pos) != '\\') {
            --pos;
        }
        String prefix = path.substring(0, pos + 1);
        if (prefix.equals("http://")) {
            prefix = path + '/';
        }
        return prefix;
    }
}
