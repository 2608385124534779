/*
 * Builds, runs and draws one node of a parsed markup tree. Each node carries a numeric kind,
 * looked up from its tag name, plus a string array args whose layout depends on that kind, along
 * with parent and children links. After the parser links a node into the tree, loadAttributes
 * fills args. execute then walks the tree and performs actions such as navigation, requests,
 * variable assignment, dialogs and timers, expanding $(name) and ((expr)) or [[expr]] text on the
 * way. paint lays the tree out by advancing one shared Bounds pen, and handleKey handles keys. For
 * post, remotepost, alert and print, execute blocks in wait() on the node; onDialogResult notifies
 * for alert and print, and onData takes network replies.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import app.collections.AttributeUtil;
import app.ui3.ItemList;
import app.expr.ExprEvaluator;
import app.expr.ExprException;
import app.model.Bounds;
import app.model.Info;
import app.net.PageLoader;
import app.net.Request;
import app.wml.ParseContext;
import app.wml.WmlParser;

/**
 * Runnable is used only by the timer kind: run counts args[2] down once per second on its own
 * thread.
 */
public class TagElement
    implements Runnable {

    /**
     * Compared with the type attribute of a print tag in loadAttributes to choose the dialog type
     * and countdown.
     */
    private static String printOkStatus = "PRINT.OK";
    private static String printTimeoutStatus = "PRINT.TIMEOUT"; //打印超时

    /**
     * Colour of the upper of the two rules drawn for an hr element; the lower rule is white.
     */
    private static int highlightColor = 0xa8b0b3;

    /**
     * Font metrics are computed once in the static block and shared by every layout and drawing
     * method.
     */
    public static final Font defaultFont;
    /**
     * At least 14 pixels and always two pixels taller than the font: a 16-pixel font gives 18, and
     * a 10-pixel font gives 14.
     */
    public static final int lineHeight;
    /**
     * Vertical offset that centres the font inside a line: for a 10-pixel font, (14 - 10) / 2 = 2.
     */
    private static int baselineY;
    private static int spaceWidth;

    /**
     * Set only by addChild and cleared by detachChildren; getPage, findScope and findMenu all walk
     * upward through it.
     */
    public TagElement parent;
    public ItemList children;
    /**
     * Kind 0 means no tag code has been assigned yet; loadAttributes overwrites it only when the
     * tag name is in tagCodes.
     */
    public int kind = 0;
    /**
     * Layout depends on kind and is fixed in loadAttributes. For value-holding kinds (input,
     * select, timer), args[2] holds the current value, and the literal string "null" marks it as
     * not yet initialised.
     */
    public String[] args;
    /**
     * emphasized and focused are always set on a whole subtree at once, through setEmphasized and
     * setFocused.
     */
    boolean emphasized = false;
    boolean focused = false;

    /**
     * Taken from the id attribute; setfocus matches it against the page's items.
     */
    String elementId;
    /**
     * Created lazily on the first add-account key press and reused afterwards, so its args persist
     * between dialogs.
     */
    private TagElement noteInput;
    private Image image;

    /**
     * Cache of the owning CardPage, filled by getPage; many methods read page directly, but only
     * after getPage() has returned non-null.
     */
    public CardPage page = null;
    /**
     * refreshTree calls onRefresh only for elements whose dirty flag equals its backward argument.
     */
    private boolean dirty = true;
    /**
     * The pen's y when this element was last painted; for an input it is the row the field was
     * drawn on, after any wrap caused by a label.
     */
    int currentY;

    private static Hashtable tagCodes;

    /**
     * The nearest isScope ancestor, including this element, captured in loadAttributes for
     * remotepost, alert, substring, define and setvar.
     */
    private TagElement targetElement;
    /**
     * Variable table of a scope element; putVariable and updateVariable write it, and
     * resolveVariable reads it on the scope that findScope finds.
     */
    Hashtable variables;
    /**
     * expandText evaluates [[...]] only in modeBracket and ((...)) only in modePlain. While
     * defaultMode stays -1 it matches neither, so only $(name) substitution happens.
     */
    private static byte modeBracket = 1; //括号模式
    private static byte modePlain = 0; //（）模式
    static byte defaultMode = -1;//默认模式

    /**
     * Built from the name, value and des attributes for addparam and set. Its type field holds the
     * raw value expression, and value is filled in by expanding it at execute or key time.
     */
    private Info pendingAccount;

    private static Image linkBackground;
    private static Image popupBackground;
    public static Image inputBackground;
    /**
     * Marks this element as a variable scope, which findScope stops at.
     */
    public boolean isScope = false;
    static {
        defaultFont = Font.getDefaultFont();
        lineHeight = Math.max(defaultFont.getHeight() + 2, 14);
        baselineY = (lineHeight - defaultFont.getHeight()) / 2;
        spaceWidth = defaultFont.charWidth(' ');
        // The tag table is filled before the images load, so an IOException from a missing image
        // leaves every tag code in place but skips the image loads after it.
        tagCodes = new Hashtable();
        try {
            tagCodes.put("exit", new Integer(2));
            tagCodes.put("close", new Integer(1));
            tagCodes.put("if", new Integer(3));
            tagCodes.put("while", new Integer(4));
            tagCodes.put("p", new Integer(5));
            tagCodes.put("object", new Integer(6));
            tagCodes.put("sleep", new Integer(7));
            tagCodes.put("host", new Integer(8));
            tagCodes.put("go", new Integer(9));
            tagCodes.put("post", new Integer(10));
            tagCodes.put("remotepost", new Integer(42));
            tagCodes.put("getfield", new Integer(11));
            tagCodes.put("param", new Integer(12));
            tagCodes.put("sms", new Integer(13));
            tagCodes.put("br", new Integer(14));
            tagCodes.put("hr", new Integer(15));
            tagCodes.put("wap", new Integer(16));
            tagCodes.put("img", new Integer(17));
            tagCodes.put("get", new Integer(18));
            tagCodes.put("space", new Integer(19));
            tagCodes.put("softkey", new Integer(20));
            tagCodes.put("open", new Integer(21));
            tagCodes.put("tel", new Integer(22));
            tagCodes.put("alert", new Integer(23));
            tagCodes.put("substring", new Integer(43));
            tagCodes.put("print", new Integer(24));
            tagCodes.put("service", new Integer(25));
            tagCodes.put("base", new Integer(26));
            tagCodes.put("postfield", new Integer(27));
            tagCodes.put("getparam", new Integer(28));
            tagCodes.put("text", new Integer(29));
            tagCodes.put("delete", new Integer(30));
            tagCodes.put("timer", new Integer(31));
            tagCodes.put("setvar", new Integer(32));
            tagCodes.put("define", new Integer(33));
            tagCodes.put("params", new Integer(34));
            tagCodes.put("input", new Integer(35));
            tagCodes.put("select", new Integer(36));
            tagCodes.put("addparam", new Integer(37));
            tagCodes.put("set", new Integer(38));
            tagCodes.put("item", new Integer(39));
            tagCodes.put("setfocus", new Integer(40));
            linkBackground = Image.createImage("/linkbg.png");
            popupBackground = Image.createImage("/popbg.png");
            inputBackground = Image.createImage("/input.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves kind at 0 and args null. It expands a fixed expression once in plain mode, discards
     * the result, and prints any ExprException instead of throwing it.
     */
    public TagElement() {
        try {
            this.expandText("(( -not ( -eq 1) ))", modePlain);
        }
        catch (ExprException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a text node (kind 29) directly. paint draws args[1], which execute fills from
     * args[0], so a text node that has never been executed draws nothing.
     */
    public TagElement(String textValue) {
        this.kind = 29;
        this.args = new String[3];
        this.args[0] = textValue;
    }

    /**
     * With argCount 0, args stays null; handleKey and validateInput use this form for br nodes
     * built in code.
     */
    public TagElement(int kind, int argCount) {
        this.kind = kind;
        if (argCount > 0) {
            this.args = new String[argCount];
        }
    }

    /**
     * Fills kind and args from the parsed attributes. The element must already be linked to its
     * parent, because several cases call findScope, getPage or findMenu, which walk upward. Tag
     * names missing from tagCodes leave kind unchanged and fall into the default case, so args
     * stays as it was.
     */
    public void loadAttributes(ParseContext parser, Hashtable attributes) {
        Integer code = (Integer) tagCodes.get(parser.getTagName());
        elementId = (String) attributes.get("id");
        if (code != null) {
            kind = code.intValue();
        }
        switch (kind) {
            case 19:
                args = new String[1];
                args[0] = (String) attributes.get("n");
                return;
            // wap keeps every attribute as name/value pairs, where args[2i] is a name and
            // args[2i+1] its value. The order follows Hashtable enumeration, so it is not the
            // document order.
            case 16:
                ItemList list = new ItemList();
                for (Enumeration iter = attributes.keys(); iter.hasMoreElements();) {
                    list.add(iter.nextElement());
                }
                args = new String[list.size() * 2];
                for (int i = 0; i < list.size(); i++) {
                    args[i * 2] = (String) list.get(i);
                    args[i * 2 + 1] = (String) attributes.get(args[i * 2]);
                }
                return;
            case 8:
                args = new String[2];
                args[0] = (String) attributes.get("status");
                args[1] = (String) attributes.get("value");
                return;
            // addparam and set share one layout: args[0] names the stored info group, and
            // pendingAccount carries the key, the value expression and the description.
            case 37:
                args = new String[1];
                args[0] = (String) attributes.get("group");
                pendingAccount = new Info();
                pendingAccount.key = (String) attributes.get("name");
                pendingAccount.type = (String) attributes.get("value");
                pendingAccount.description = (String) attributes.get("des");
                return;
            case 38:
                args = new String[1];
                args[0] = (String) attributes.get("group");
                pendingAccount = new Info();
                pendingAccount.key = (String) attributes.get("name");
                pendingAccount.type = (String) attributes.get("value");
                pendingAccount.description = (String) attributes.get("des");
                return;
            case 28:
                args = new String[3];
                args[0] = (String) attributes.get("var");
                args[1] = (String) attributes.get("group");
                args[2] = (String) attributes.get("use");
                return;
            case 18:
                args = new String[3];
                args[0] = (String) attributes.get("var");
                args[1] = (String) attributes.get("group");
                args[2] = (String) attributes.get("name");
                return;
            // go and post share this layout; args[2] (msg) is passed to PageLoader.enqueue with
            // the request.
            case 9:
            case 10:
                args = new String[3];
                args[0] = (String) attributes.get("href");
                args[1] = (String) attributes.get("method");
                args[2] = (String) attributes.get("msg");
                return;
            // remotepost: args[2] is sent as the raw body, encoded in args[3] (utf-8 when absent),
            // and the reply is written to the variable named by args[4].
            case 42:
                args = new String[5];
                args[0] = (String) attributes.get("href");
                args[1] = (String) attributes.get("msg");
                args[2] = (String) attributes.get("value");
                args[3] = (String) attributes.get("charset");
                if (args[3] == null) {
                    args[3] = "utf-8";
                }
                args[4] = (String) attributes.get("returnvalue");
                this.targetElement = findScope(this);
                return;
            // select starts with args[2] = "null" so execute knows to take its initial selection
            // from the value expression. Registering the element under its name lets
            // resolveVariable read its value.
            case 36:
                args = new String[4];
                args[0] = (String) attributes.get("name");
                args[1] = (String) attributes.get("value");
                args[2] = "null";
                args[3] = (String) attributes.get("multiple");
                if (getPage() != null) {
                    page.register(args[0], this);
                }
                return;
            // input layout: 0 name, 1 value expression, 2 current value, 3 maximum length, 4
            // format, 5 TextField constraint, 6 type, 7 label, 8 field width in pixels, 9
            // inline-editing flag.
            case 35:
                args = new String[10];
                args[0] = (String) attributes.get("name");
                args[1] = (String) attributes.get("value");
                args[2] = "null";
                if (getPage() != null) {
                    page.register(args[0], this);
                }
                args[3] = (String) attributes.get("size");
                // A size that AttributeUtil.parseInt reads as zero or below becomes a limit of 255
                // characters.
                if (AttributeUtil.parseInt(args[3]) <= 0) {
                    args[3] = "255";
                }
                args[4] = (String) attributes.get("format");
                args[6] = (String) attributes.get("type");
                if ("password".equals(args[6])) {
                    args[5] = String.valueOf(TextField.PASSWORD);
                }
                else {
                    // A password type forces the PASSWORD constraint and ignores the format;
                    // otherwise the constraint comes from the format through
                    // AttributeUtil.parseFormat.
                    args[5] = String.valueOf(AttributeUtil.parseFormat(args[4]));
                }

                args[7] = (String) attributes.get("label");
                args[8] = (String) attributes.get("length");
                if (AttributeUtil.parseInt(args[8]) <= 0) {
                    args[8] = "50";
                }
                else {
                    // length is in characters and is turned into pixels using the width of 'A':
                    // length 10 with a 7-pixel 'A' gives 70. A missing or non-positive length
                    // gives 50 pixels.
                    args[8] = String.valueOf(AttributeUtil.parseInt(args[8]) * defaultFont.charWidth('A'));
                }
                // Only a NUMERIC constraint enables inline editing with the digit keys in
                // handleKey; every other input opens a TextInputForm.
                if (AttributeUtil.parseInt(args[5]) == TextField.NUMERIC) {
                    args[9] = "true";
                }
                else {
                    args[9] = "false";
                }
                return;
            // img leaves args[0] unused; src, localsrc, width and height go to slots 1 to 4, and
            // the image is requested at once.
            case 17:
                args = new String[5];
                args[1] = (String) attributes.get("src");
                args[2] = (String) attributes.get("localsrc");
                args[3] = (String) attributes.get("width");
                args[4] = (String) attributes.get("height");
                loadImage();
                return;
            // The return variable is declared in the scope with the value "null" so that
            // setVariable's updateVariable call can later store the answer. Without a scope, the
            // ExprException is printed, not thrown.
            case 23:
                args = new String[3];
                args[0] = (String) attributes.get("msg");
                args[1] = String.valueOf(17);
                args[2] = (String) attributes.get("returnvar");
                try {
                    targetElement = findScope(this);
                    if (targetElement != null) {
                        targetElement.putVariable(args[2], "null");
                    }
                    else {
                        throw new ExprException((byte) 17, args[2]);
                    }
                }
                catch (ExprException ex) {
                    ex.printStackTrace();
                }
                return;

            case 24:
                args = new String[3];
                args[0] = (String) attributes.get("value");
                args[1] = (String) attributes.get("type");
                // PRINT.TIMEOUT uses dialog type 4352 with a countdown of n times 4 (n << 2), so n
                // = 5 gives 20, and a missing or non-positive n gives 4. Every other type,
                // including PRINT.OK and a missing one, becomes type 1 with no countdown.
                if (printTimeoutStatus.equals(args[1])) {   //设置打印状态
                    args[1] = String.valueOf(4352);
                    int n = AttributeUtil.parseInt((String) attributes.get("n"));
                    if (n <= 0) {   //解析打印超时时间
                        n = 4;
                    }
                    else {
                        n <<= 2;
                    }
                    args[2] = String.valueOf(n);
                }
                else if (!printOkStatus.equals(args[1]) && (args[1] != null)) {
                    //default print status
                    args[1] = String.valueOf(1);
                }
                else {
                    args[1] = String.valueOf(1);
                }
                return;

            case 25:
                args = new String[2];
                args[0] = (String) attributes.get("version");
                args[1] = (String) attributes.get("status");
                return;

            case 13:
                args = new String[4];
                args[0] = (String) attributes.get("to");
                args[1] = (String) attributes.get("text");
                args[2] = (String) attributes.get("returnvar");
                args[3] = (String) attributes.get("msg");
                return;

            // keywords holds "start;end"; execute extracts the text between the two markers.
            case 43:
                args = new String[2];
                args[0] = (String) attributes.get("var");
                args[1] = (String) attributes.get("keywords");
                this.targetElement = findScope(this);
                return;

            case 21:
                args = new String[2];
                args[0] = (String) attributes.get("href");
                args[1] = (String) attributes.get("returnvar");
                return;

            case 22:
                args = new String[2];
                args[0] = (String) attributes.get("to");
                args[1] = (String) attributes.get("returnvar");
                return;

            case 40:
                args = new String[2];
                args[0] = (String) attributes.get("setid");
                args[1] = (String) attributes.get("focus");
                return;

            case 7:
                args = new String[1];
                args[0] = (String) attributes.get("value");
                return;

            // getfield: args[1] is the name of a parameter in a post reply, and args[0] is the
            // page variable that receives it in onData.
            case 11:
                args = new String[2];
                args[0] = (String) attributes.get("var");
                args[1] = (String) attributes.get("name");
                return;

            // base: resolveUrl prefixes relative URLs with args[1] (href) of whichever base item
            // App.pickPriorityItem returns.
            case 26:
                args = new String[2];
                args[0] = (String) attributes.get("priority");
                args[1] = (String) attributes.get("href");
                return;

            case 27:
                args = new String[3];
                args[0] = (String) attributes.get("name");
                args[1] = (String) attributes.get("value");
                args[2] = (String) attributes.get("safe");
                return;

            // param has the same name/value/safe layout as postfield; onData reads param nodes of
            // this shape from a parsed reply.
            case 12:
                args = new String[3];
                args[0] = (String) attributes.get("name");
                args[1] = (String) attributes.get("value");
                args[2] = (String) attributes.get("safe");
                return;

            case 4:
            case 3:
                args = new String[1];
                args[0] = (String) attributes.get("istrue");
                return;

            // define declares its variable in the scope as "null" so later updates succeed. setvar
            // declares nothing and relies on the variable already existing somewhere.
            case 33:
            case 32:
                args = new String[2];
                args[0] = (String) attributes.get("var");
                args[1] = (String) attributes.get("value");
                if (args[1] == null) {
                    args[1] = "null";
                }
                targetElement = findScope(this);
                if (kind == 33 && targetElement != null) {
                    targetElement.putVariable(args[0], "null");
                }
                return;

            // timer: args[1] is the start value and args[2] the remaining seconds, which stays
            // "null" until the first execute copies the start value in.
            case 31:
                args = new String[3];
                args[0] = (String) attributes.get("name");
                args[1] = (String) attributes.get("value");
                args[2] = "null";
                if (getPage() != null) {
                    page.register(args[0], this);
                }
                return;

            // An item with no label gets "" and draws nothing; it adds itself to the nearest
            // enclosing SoftKeyButton menu.
            case 39:
                args = new String[1];
                args[0] = (String) attributes.get("label");
                if (args[0] == null) {
                    args[0] = "";
                }
                SoftKeyButton menu;
                if ((menu = findMenu()) != null) {
                    menu.addItem(this);
                }
                return;
            default:
                return;

        }
    }

    /**
     * Runs at most once while an image is set. A src value becomes a GET request through
     * PageLoader with this element as target. A localsrc value of the form ".name" picks the
     * preloaded image App.logoImages holds under that name.
     */
    protected void loadImage() {
        if (image != null) {
            return;
        }
        if (args[1] != null) {
            String url = resolveUrl(args[1]);
            Request req = new Request(url, "get", false, (byte) 2);
            req.target = this;
            PageLoader.instance.enqueue(req, null);
        }
        if (args[2] != null && args[2].startsWith(".")) {
            String name = args[2].substring(1);
            image = (Image) App.logoImages.get(name);
        }
    }

    /**
     * Creates the child list on first use with capacity 5 and sets the back link. The child is not
     * removed from any previous parent.
     */
    public final void addChild(TagElement child) {
        if (children == null) {
            children = new ItemList(5);
        }
        children.add(child);
        child.parent = this;
    }

    /**
     * bounds acts as a pen shared by the whole tree: x and y advance as each element is drawn, and
     * wrapping means setting x back to bounds.left and adding lineHeight to y. Leaf kinds set
     * skipChildren; any other kind paints its children after the switch.
     */
    public void paint(Graphics g, Bounds bounds) {
        boolean skipChildren = false;
        this.currentY = bounds.y;
        switch (this.kind) {
            // hr starts a new line if the pen is not at the line start, then draws a highlight
            // rule and a white rule one pixel apart. It moves y down 4 pixels in total (1 + 3) and
            // leaves x at the left margin.
            case 15:
                if (bounds.x != bounds.left) {
                    bounds.x = bounds.left;
                    bounds.y += lineHeight;
                }
                int pSavedColor = g.getColor();
                g.setColor(highlightColor);
                bounds.y += 1;
                g.drawLine(bounds.x, bounds.y, bounds.right, bounds.y);
                g.setColor(0xffffff);
                g.drawLine(bounds.x, bounds.y + 1, bounds.right, bounds.y + 1);
                bounds.y += 3;
                g.setColor(pSavedColor);
                skipChildren = true;
                break;

            case 14:
                bounds.x = bounds.left;
                bounds.y += lineHeight;
                skipChildren = true;
                break;

            // p paints its children first and then ends the line only when something was drawn on
            // it, so an empty paragraph adds no blank line.
            case 5:
                paintChildren(g, bounds);
                if (bounds.x != bounds.left) {
                    bounds.x = bounds.left;
                    bounds.y += lineHeight;
                }
                skipChildren = true;
                break;

            case 19:
                // Each space moves x by spaceWidth and wraps past the right edge. With n = 3 and
                // spaceWidth 4, x grows by 12; after a wrap, x starts one space in from the left.
                for (int n = AttributeUtil.parseInt(args[0]); n > 0; n--) {
                    bounds.x += spaceWidth;
                    if (bounds.x > bounds.right) {
                        bounds.x = bounds.left + spaceWidth;
                        bounds.y += lineHeight;
                    }
                }
                skipChildren = true;
                break;

            case 17:
                if (image != null) {
                    int width = AttributeUtil.parseInt(args[3]);
                    int height = AttributeUtil.parseInt(args[4]);
                    if (width <= 0) {
                        width = image.getWidth();
                    }
                    if (height <= 0) {
                        height = image.getHeight();
                    }
                    // Width and height default to the image's own size. An image that does not fit
                    // wraps only when something is already on the line. A tall image pushes y down
                    // by height - lineHeight: at height 40 and lineHeight 18, y grows by 22 and
                    // the next wrap adds 18, so the next line starts 40 below.
                    if (width > 0 && height > 0) {
                        // 放不下且左边已有内容时先换行
                        if (bounds.x + width > bounds.right && bounds.x != bounds.left) {
                            bounds.x = bounds.left;
                            bounds.y += lineHeight;
                        }
                        g.drawImage(image, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
                        if (lineHeight < height) {
                            bounds.y += height - lineHeight;
                        }
                        bounds.x += width;
                    }
                }
                skipChildren = true;
                break;

            case 29:
                drawText(g, bounds, args[1]);
                skipChildren = true;
                break;

            case 39:
                // A menu item uses one full line; when focused, a blue bar spanning bounds.width
                // plus 3 pixels on each side is drawn behind white text.
                if (args[0] != null && !"".equals(args[0])) {
                    int originColor = g.getColor();
                    if (focused) {
                        g.setColor(0x4bbcff);
                        g.fillRect(bounds.x - 3, bounds.y + (lineHeight - TagElement.defaultFont.getHeight()) / 2, bounds.width + 6, TagElement.defaultFont.getHeight());
                        g.setColor(0xffffff);
                    }
                    g.drawString(args[0], bounds.x, bounds.y + (lineHeight - TagElement.defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    g.setColor(originColor);
                    bounds.y += lineHeight;
                }
                skipChildren = true;
                break;
            case 36: // 选择组件
                if (this.children != null) {
                    // The select wraps when its widest checkbox label, plus the checkbox image
                    // width and a 12-pixel margin, would pass the right edge. Each CheckBox then
                    // takes its own line, other children paint normally, and x returns to the left
                    // margin.
                    int maxWidth = 0;
                    for (int i = 0; i < children.size(); i++) {
                        if (children.get(i) instanceof CheckBox) {
                            CheckBox box = (CheckBox) children.get(i);
                            maxWidth = Math.max(maxWidth, defaultFont.stringWidth(box.getLabel()));
                        }
                    }
                    if (CheckBox.focusUncheckedImage != null) {
                        maxWidth+=CheckBox.focusUncheckedImage.getWidth();
                    }
                    if (bounds.x + maxWidth + 12 > bounds.right) {
                        bounds.x = bounds.left;
                        bounds.y += lineHeight;
                    }
                    for (int i = 0; i < children.size(); i++) {
                        if (children.get(i) instanceof CheckBox) {
                            CheckBox box = (CheckBox) children.get(i);
                            box.paintItem(g, bounds, AttributeUtil.parseBool(this.args[3]));
                            bounds.y += TagElement.lineHeight;
                        }
                        else {
                            TagElement other = (TagElement) children.get(i);
                            other.paint(g, bounds);

                        }
                    }
                    bounds.x = bounds.left;
                }
                skipChildren = true;

                break;
            case 35: // 输入组件
                // A hidden input neither draws nor moves the pen. The input branch also accepts a
                // null Graphics and then only moves the pen.
                if ("hidden".equals(args[6])) {
                    return;
                }
                int savedColor = g == null ? 0x111111 : g.getColor();

                // The field wraps only when its pixel width (args[8]) would overflow and the line
                // already has content; a label always starts a fresh line.
                if (bounds.x != bounds.left && bounds.x + AttributeUtil.parseInt(args[8]) > bounds.right) {
                    bounds.x = bounds.left;
                    bounds.y += lineHeight;
                }
                if (args[7] != null) {
                    if (bounds.x != bounds.left) {
                        bounds.x = bounds.left;
                        bounds.y += lineHeight;

                    }
                    if (g != null) {
                        g.drawString(args[7], bounds.x, bounds.y + (inputBackground.getHeight() - defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

                    }
                    bounds.x += defaultFont.stringWidth(args[7]);
                }
                this.currentY = bounds.y;
                if (g != null) {
                    bounds.x += 3;//左竖线距离点的距离
                    // The field is drawn from three 8-pixel slices of input.png: left cap at srcX,
                    // repeated fill at srcX + 8, and right cap at srcX + 16. Focus moves srcX to
                    // 24, so the slices come from 24, 32 and 40.
                    int srcX = 0;
                    if (focused) {
                        srcX = 24; //使用获得焦点的资源
                        if (g != null) {
                            g.setColor(0x4bbcff);
                        }
                    }
                    //画左竖线
                    g.drawRegion(inputBackground, srcX, 0, 8, inputBackground.getHeight(), 0, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
                    bounds.x += 8;
                    int textX = bounds.x;
                    // Space for the fill after the 8-pixel right cap and 2 pixels are reserved.
                    // With right 200 and x 30 after the left cap, 160 remains, which takes 19 full
                    // tiles in the loop plus one final 8-pixel tile.
                    int realRight = bounds.right - bounds.x - 2 - 8;
                    //逐列绘制点
                    for (; realRight > 0;) {
                        if (realRight > 8) {
                            g.drawRegion(inputBackground, srcX + 8, 0, 8, inputBackground.getHeight(), 0, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
                            bounds.x += 8;
                            realRight -= 8;
                        }
                        else {
                            g.drawRegion(inputBackground, srcX + 8, 0, realRight, inputBackground.getHeight(), 0, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
                            bounds.x += realRight;
                            realRight -= realRight;
                        }
                    }
                    //在两点之间绘制文字
                    if (args[2] != null) {
                        String shown;

                        // "null" displays as an empty field; any other value has its escape
                        // backslashes removed for display.
                        if ("null".equals(args[2])) {
                            shown = "";
                        }
                        else {
                            shown = unescape(args[2]);
                        }
                        if ((AttributeUtil.parseInt(args[5])) == TextField.PASSWORD && args[2].length() > 0) {
                            int len = shown.length();
                            StringBuffer buf = new StringBuffer();
                            for (int i = 0; i < len; i++) {
                                buf.append('*');
                            }
                            shown = buf.toString();
                        }
                        // When the text is too wide, characters are taken from the end until the
                        // next one would pass the field width, so the end where typing happens
                        // stays visible. needWidth ends as the width of the kept tail and places
                        // the caret.
                        int realLen = bounds.right - textX - 2 - 8;
                        int needWidth = defaultFont.stringWidth(shown);
                        if (needWidth >= realLen) {
                            StringBuffer buf = new StringBuffer();
                            needWidth = 0;
                            for (int i = shown.length() - 1; i >= 0; i--) {
                                needWidth += defaultFont.charWidth(shown.charAt(i));
                                if (needWidth >= realLen) {
                                    needWidth -= defaultFont.charWidth(shown.charAt(i));
                                    break;
                                }
                                buf.append(shown.charAt(i));
                            }
                            shown = buf.reverse().toString();
                        }

                        g.drawString(shown, textX, bounds.y + (inputBackground.getHeight() - defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

                        // The two-pixel caret appears only on a focused inline-editable field, and
                        // only while App.instance.blinkTick is above 2.
                        if (focused && AttributeUtil.parseBool(args[9])) {
                            if (App.instance.blinkTick > 2) { //blink statement
                                g.setColor(0x111111);
                                g.drawLine(textX + needWidth, bounds.y + (inputBackground.getHeight() - defaultFont.getHeight()) / 2,
                                           textX + needWidth, bounds.y + (inputBackground.getHeight() + defaultFont.getHeight()) / 2);
                                g.drawLine(textX + needWidth + 1, bounds.y + (inputBackground.getHeight() - defaultFont.getHeight()) / 2,
                                           textX + needWidth + 1, bounds.y + (inputBackground.getHeight() + defaultFont.getHeight()) / 2);

                            }
                        }
                    }
                    g.drawRegion(inputBackground, srcX + 16, 0, 8, inputBackground.getHeight(), 0, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
                    g.setColor(savedColor);
                }
                // y grows by how much the input image is taller than a line. Setting x to the
                // right edge makes the next element wrap onto a new line.
                bounds.y += (inputBackground.getHeight() - lineHeight);
                bounds.x = bounds.right; //保证下次绘制换行
                skipChildren = true;
                break;

            default:
                break;
        }
        if (skipChildren) {
            return;
        }
        paintChildren(g, bounds);
    }

    private void paintChildren(Graphics g, Bounds bounds) {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                TagElement other = (TagElement) children.get(i);
                other.paint(g, bounds);
            }
        }
    }

    /**
     * Fills the frame with the caller's current colour, draws a two-pixel border, and lays 8x8
     * corner pieces from popbg.png. The pieces come from x 0, 8, 16 and 24 for top-left,
     * top-right, bottom-left and bottom-right. The Graphics colour is left set to the border
     * colour.
     */
    public static void drawFrame(Graphics g, Bounds bounds, int startX, int realWidth, int realHeight) {
        g.fillRect(startX, bounds.y, realWidth, realHeight);
        g.setColor(0xb4cad8);
        g.drawRect(startX, bounds.y, realWidth - 1, realHeight - 1);
        g.drawRect(startX + 1, bounds.y + 1, realWidth - 3, realHeight - 3);
        g.drawRegion(popupBackground, 0, 0, 8, 8, 0, startX, bounds.y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(popupBackground, 8, 0, 8, 8, 0, startX + realWidth - 8, bounds.y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(popupBackground, 16, 0, 8, 8, 0, startX, bounds.y + realHeight - 8, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(popupBackground, 24, 0, 8, 8, 0, startX + realWidth - 8, bounds.y + realHeight - 8, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the value of the first entry in the named info list whose key matches. The string
     * "null" means no match or a null argument.
     */
    private static String findInfoValue(String key, String name) {
        if (key == null || name == null) {
            return "null";
        }
        ItemList infoList = AttributeUtil.loadInfoList(name);
        for (int i = 0; i < infoList.size(); i++) {
            Info info = (Info) infoList.get(i);
            if (key.equals(info.key)) {
                return info.value;
            }
        }
        return "null";
    }

    /**
     * Runs this element's action. Leaf kinds set skipChildren; for the rest, onRefresh runs and
     * then the children execute in order. An ExprException thrown anywhere stops the remaining
     * siblings and travels up to the caller.
     */
    public void execute() throws ExprException {
        int code = this.kind;
        boolean skipChildren = false;
        switch (code) {
            case 1:
            case 2:
                // close returns to the home screen and throws code -3; exit throws code -1. Both
                // unwind every execute call above them, and the caller tells them apart by code.
                if (code == 1) {
                    App.getInstance().exitToHome();
                    throw new ExprException((byte) -3, "退出支付平台.");
                }
                else {
                    throw new ExprException((byte) -1, "退出子程序.");
                }
            case 3:
            case 4:
                // Only the exact expansion "true", in plain mode, counts. A while node runs its
                // children and then calls execute on itself again, so each further iteration nests
                // one more call.
                if ((args[0] != null)
                    && "true".equals(expandText(args[0], modePlain))) {
                    if (children != null) {
                        for (int i = 0; i < children.size(); i++) {
                            TagElement other = (TagElement) children.get(i);
                            other.execute();
                        }

                    }
                    if (this.kind == 4) {
                        execute();
                    }
                }
                skipChildren = true;
                break;

            case 7:
                // Blocks the executing thread for args[0] milliseconds; a value parsed as zero or
                // below skips the sleep.
                if (AttributeUtil.parseInt(args[0]) > 0) {
                    try {
                        Thread.sleep(AttributeUtil.parseInt(args[0]));
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                skipChildren = true;
                break;

            case 23:
            case 24:
                if (this.args[0] != null) {
                    String msg = unescape(expandTextWithDefault(args[0]));
                    // the dialog is shown under this element's lock, so that an answer cannot
                    // come before the wait
                    try {
                        synchronized (this) {
                        App.instance.dialog.showMessage(msg, AttributeUtil.parseInt(args[1]), this);
                        skipChildren = true;
                        // Sets the countdown only for print tags that carry a timeout value in
                        // args[2].
                        if (24 == this.kind && args[2] != null) {
                            //当此组件具有3个属性且属性三为打印的超时时间时 则在dialog显示打印提示信息的截至时间
                            App.instance.dialog.countdown = AttributeUtil.parseInt(args[2]);
                        }
                        //立即重绘
                        App.instance.repaint();
                            wait();
                        }
                    }
                    catch (InterruptedException ex1) {
                        ex1.printStackTrace();
                    }
                }
                skipChildren = true;
                break;

            case 22:
                if (args[0] != null) {
                    // The dial runs on its own thread, but the join makes execute wait for it,
                    // keeping the step sequential.
                    Thread thread = new DialThread(this);
                    thread.start();
                    try {
                        thread.join();
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                skipChildren = true;
                break;

            case 21:
                if (args[0] != null) {
                    try {
                        // On success the return variable becomes "1". If platformRequest throws,
                        // it becomes "0" and execute returns at once.
                        String url = unescape(expandTextWithDefault(args[0]));
                        App.instance.midlet.platformRequest(url);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        if (args[1] != null) {
                            setVariable(args[1], "0");
                        }
                        return;
                    }
                    if (args[1] != null) {
                        setVariable(args[1], "1");
                    }
                }
                skipChildren = true;
                break;

            case 13:
                // Runs the SMS thread and joins it, so following siblings execute only after it
                // finishes.
                Thread thread = new SmsThread(this);
                thread.start();
                try {
                    thread.join();
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                skipChildren = true;
                break;

            // addparam becomes a focusable page item and then, with skipChildren cleared, goes
            // through onRefresh and executes its children. Without a page it does nothing.
            case 37: //添加账号
                skipChildren = true;
                if (this.getPage() != null) {
                    page.addItem(this);
                    skipChildren = false;
                }
                break;

            case 38: //修改账号
                // Replaces the value of the entry with the same key in the group's list, or
                // appends pendingAccount itself when no key matches; both paths save the list.
                String account = expandTextWithDefault(pendingAccount.type);
                pendingAccount.value = account;
                ItemList infoList = AttributeUtil.loadInfoList(args[0]);
                for (int i = 0; i < infoList.size(); i++) {
                    Info info = (Info) infoList.get(i);
                    if (info.key.equals(pendingAccount.key)) {
                        info.value = account;
                        AttributeUtil.saveInfoList(args[0], infoList);
                        skipChildren = true;
                        return;
                    }
                }
                infoList.add(pendingAccount);
                AttributeUtil.saveInfoList(args[0], infoList);
                skipChildren = true;
                break;

            case 30:
                if (args[0] == null || args[1] == null) {
                    return;
                }
                boolean delete = false;
                //删除选中的账号
                if (this.parent instanceof LabelItem) {
                    LabelItem item = (LabelItem) parent;
                    if ("删除".equals(item.label)) {
                        item.label = "已删除";
                        delete = true;
                    }
                    else {
                        item.label = "删除";
                    }
                    item.execute();
                }
                ItemList itemList = AttributeUtil.loadInfoList(args[1]);
                if (delete) {
                    for (int i = 0; i < itemList.size(); i++) {
                        Info info = (Info) itemList.get(i);
                        if (this.args[0].equals(info.value)) {
                            itemList.remove(i);
                            AttributeUtil.saveInfoList(args[1], itemList);
                            return;
                        }
                    }
                }
                else { //未删除则重新添加
                    Info info = new Info();
                    info.value = args[0];
                    info.key = args[2];
                    info.description = args[3];
                    itemList.add(info);
                    AttributeUtil.saveInfoList(args[1], itemList);
                }
                skipChildren = true;
                break;

            case 18:
                if (args[2] != null && getPage() != null) {
                    String var = args[0];
                    String value = null;

                    // The key and group are expanded first; a missing entry, or one whose value is
                    // "null", stores an empty string in the target variable.
                    String key = expandTextWithDefault(args[2]);
                    String group = expandTextWithDefault(args[1]);
                    //本地信息匹配
                    value = findInfoValue(key, group);
                    if (value == null || value.equals("null")) {
                        value = "";
                    }
                    setVariable(var, value);
                }
                skipChildren = true;
                break;

            case 10:
            case 9:
            case 42:
                if (args[0] == null) {
                    return;
                }
                // The trimmed href is written back into args[0], so it stays trimmed for later
                // runs.
                args[0] = args[0].trim();
                // href forms: ".path" loads a bundled resource as a new document, "#card" names a
                // card in this deck, "@path" is any page App.findPage knows, and anything else is
                // a URL.
                if (args[0].startsWith(".")) {
                    App.instance.loadDocument(getClass().getResourceAsStream(args[0].substring(1)));
                }

                else if (args[0].startsWith("#") || args[0].startsWith("@")) {

                    if (getPage() != null) {
                        CardPage cardPage = null;
                        if (args[0].startsWith("#")) {
                            if (getPage() != null) {
                                String path = args[0].substring(1);
                                if (page.deck != null) {
                                    cardPage = (CardPage) page.deck.cards.get(path);
                                }
                            }
                        }
                        else {
                            String path = args[0].substring(1);
                            cardPage = App.instance.findPage(path);
                        }
                        if (cardPage == null) {
                            throw new ExprException((byte) 19, args[0]);
                        }

                        // Before the target card is shown, every postfield child is expanded and
                        // assigned to a variable of that card. A variable the card does not accept
                        // throws code 5 and nothing is shown.
                        if (children != null && cardPage != null) {
                            for (int i = 0; i < children.size() && cardPage != null; i++) {
                                TagElement other = (TagElement) children.get(i);
                                if (other.kind == 27) {
                                    String value = expandTextWithDefault(other.args[1]);
                                    if (value == null) {
                                        value = "null";
                                    }
                                    if (!cardPage.setValue(other.args[0], value)) {
                                        throw new ExprException((byte) 5, args[0]);
                                    }
                                }
                            }
                        }
                        App.instance.showElement(cardPage, true);
                    }
                }
                else {
                    String url;
                    // The URL is expanded in defaultMode, so only $(name) is substituted. If
                    // resolveUrl finds no base item, execute returns without a request.
                    if ((url = resolveUrl(expandText(args[0], TagElement.defaultMode))) == null) {
                        return;
                    }
                    if (this.kind == 10) {
                        // post sends the service XML built from its postfield children, sets
                        // itself as listener so the reply reaches onData, and blocks on its own
                        // monitor until notified. The lock is taken before enqueue, so a notify
                        // cannot arrive before the wait.
                        Request req = new Request(url, "post", true, (byte) 3);
                        fillServiceRequest(req, AttributeUtil.statusPost, null);
                        req.listener = this;
                        synchronized (this) {
                            PageLoader.instance.enqueue(req, args[2]);
                            try {
                                wait();
                            }
                            catch (InterruptedException ex2) {
                                ex2.printStackTrace();
                            }
                        }
                    }
                    else if (this.kind == 9) {
                        // go only enqueues its request and carries on without waiting.
                        Request req = new Request(url, "post", true, (byte) 1);
                        fillServiceRequest(req, AttributeUtil.statusGo, null);
                        PageLoader.instance.enqueue(req, args[2]);
                    }
                    else if (this.kind == 42) {
                        // remotepost sends args[2] unexpanded as the raw body in charset args[3],
                        // with no body when args[2] is empty. It then blocks like post; onData
                        // receives the reply.
                        Request req = new Request(url, "post", true, (byte) 5);
                        try {
                            if (args[2] != null && !args[2].equals("")) {
                                req.body = args[2].getBytes(args[3]);
                            }
                            req.listener = this;
                        }
                        catch (UnsupportedEncodingException ex1) {
                            ex1.printStackTrace();
                        }
                        synchronized (this) {
                            PageLoader.instance.enqueue(req, args[1]);
                            try {
                                wait();
                            }
                            catch (InterruptedException ex2) {
                                ex2.printStackTrace();
                            }
                        }
                    }
                }
                skipChildren = true;
                break;

            case 29:
                // Text is re-expanded on every execute, so the next paint after an execute shows
                // the current variable values.
                args[1] = expandText(args[0], defaultMode);
                skipChildren = true;
                break;

            case 33:
                // define only overwrites a variable already declared in its scope;
                // updateVariable's false result is ignored.
                if (targetElement != null) {
                    String value = expandTextWithDefault(args[1]);
                    targetElement.updateVariable(args[0], value);
                }
                skipChildren = true;
                break;

            case 32:
                // setvar tries the scope, then the page's variables, then AttributeUtil's stored
                // values. If none accepts the name, it throws code 5. Without a page it does
                // nothing.
                if (getPage() != null) {
                    String newValue = expandTextWithDefault(args[1]);
                    if (targetElement != null
                        && targetElement.updateVariable(args[0], newValue)) {
                        skipChildren = true;
                    }
                    else if (page.setValue(args[0], newValue)) {
                        skipChildren = true;
                    }
                    else if (AttributeUtil.setStoredValue(args[0], newValue)) {
                        skipChildren = true;
                    }
                    else {
                        throw new ExprException((byte) 5, args[0]);
                    }
                }
                skipChildren = true;
                break;
            case 35: // 输入组件对应input
                if (!"hidden".equals(args[6])) {
                    if (getPage() != null) {
                        page.addItem(this);

                    }

                }
                // The value expression is expanded only while args[2] is still "null", so text the
                // user entered survives later executions of the page.
                if (getPage() != null && "null".equals(args[2])) {
                    args[2] = expandTextWithDefault(args[1]);

                }
                skipChildren = true;
                break;
            case 36: // 输入组件对应select
                if (this.children != null) {
                    if ("null".equals(args[2])) {
                        args[2] = expandTextWithDefault(args[1]);

                    }
                    // The initial value is expanded once and split on ';', and each CheckBox whose
                    // value matches is marked selected. Matching only sets selection and never
                    // clears it; non-CheckBox children execute normally.
                    String[] selected = AttributeUtil.split(args[2], ';', 5);
                    for (int i = 0; i < this.children.size(); i++) {
                        if (this.children.get(i) instanceof CheckBox) {
                            CheckBox box = (CheckBox) this.children.get(i);
                            box.setMultiple(AttributeUtil.parseBool(this.args[3]));
                            for (int j = 0; j < selected.length && selected != null; j++) {
                                if (selected[j].equals(box.value)) {
                                    box.selected = true;
                                }
                            }
                        }
                        else {
                            TagElement other = (TagElement) this.children.get(i);
                            other.execute();
                        }
                    }

                }
                skipChildren = true;
                break;
            case 40:
                boolean focus = AttributeUtil.parseBool(args[1]);
                // Acts only when the focus attribute is true and the id differs from the currently
                // selected item. Every item is unfocused except the one with a matching id, which
                // becomes selected. With no match, the loop has unfocused all items, so the
                // previously selected one gets focus back.
                if (focus && getPage() != null) {
                    CardPage focusPage = this.page;
                    String focusId = args[0];
                    if (focusPage.items.size() > 0 && focusId != null
                        && !focusId.equals( ( (TagElement) focusPage.items.get(
                            focusPage.selectedIndex)).elementId)) {
                        TagElement newItem = null;
                        for (int i = 0; i < focusPage.items.size(); i++) {
                            TagElement item = (TagElement) focusPage.items.get(i);
                            if (focusId.equals(item.elementId)) {
                                newItem = item;
                                item.setFocused(true);
                                focusPage.selectedIndex = i;
                            }
                            else {
                                item.setFocused(false);
                            }
                        }
                        if (newItem == null) {
                            newItem = (TagElement) focusPage.items.get(focusPage.
                                selectedIndex);
                            newItem.setFocused(true);
                        }
                    }
                }
                skipChildren = true;
                break;

            case 31:
                if (getPage() != null) {
                    // The first execute copies the start value into args[2], which must then hold
                    // a decimal integer. A positive count starts a run() thread, and a later
                    // execute continues from the count that remains.
                    if ("null".equals(args[2])) {
                        args[2] = unescape(args[1]);
                    }
                    if (!"null".equals(args[2]) && Integer.parseInt(args[2]) > 0) {
                        new Thread(this).start();
                    }
                }
                skipChildren = true;
                break;
            case 43:
                String source;
                if ( (source = (resolveVariable(args[0]))) == null) {
                    throw new ExprException((byte) 5, args[0]);
                }
                try {
                    // The result is the text between the first occurrence of the start key and the
                    // first occurrence of the end key, written back into the same variable. For
                    // example, "a<x>b</x>c" with keywords "<x>;</x>" yields "b". Any failure,
                    // including the ExprException thrown just below, is caught here and replaced
                    // by code 21 with the keywords as message.
                    String startKey = args[1].substring(0, args[1].indexOf(";"));
                    String endKey = args[1].substring(args[1].indexOf(";") + 1);
                    int startIndex = source.indexOf(startKey);
                    int endIndex = source.indexOf(endKey);
                    if (startIndex !=  -1 && endIndex !=  -1) {
                        String substring = source.substring(startIndex + startKey.length(),
                            endIndex);
                        setVariable(args[0], substring);
                    }
                    else { //报告异常
                        throw new ExprException((byte) 21,
                                                new StringBuffer().append(args[0]).
                                                append("substring").append(args[1]).
                                                toString());
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ExprException((byte) 21, args[1]);

                }
                skipChildren = true;
                break;

        }
        if (skipChildren) {
            return;
        }
        onRefresh();
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                TagElement other = (TagElement) children.get(i);
                other.execute();
            }

        }
    }

    /**
     * Builds the UTF-8 service XML body. For normal statuses it carries a params block with one
     * param per postfield child; values whose safe flag is true are encrypted with
     * AttributeUtil.secretKey and marked safe="true". For the error status it carries the error
     * code and the current page's path in a CDATA packet.
     */
    public final void fillServiceRequest(Request req, String status, String errorCode) throws ExprException {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<service version=\"1.1\" status=\"");
        sb.append(status);
        sb.append("\">\n");
        if (!AttributeUtil.statusError.equals(status)) {
            sb.append("<params>\n");
            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    TagElement child = (TagElement) children.get(i);
                    if (child.kind == 27) {
                        sb.append("<param  name=\"");
                        sb.append(escapeXml(child.args[0]));
                        sb.append("\" value=\"");
                        String value = expandTextWithDefault(child.args[1]);
                        if (AttributeUtil.parseBool(child.args[2])) {
                            try {
                                value = AttributeUtil.encrypt(AttributeUtil.secretKey,
                                                              value);

                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Escaping happens after encryption, so the encrypted text itself is
                        // XML-escaped.
                        value = escapeXml(value);
                        sb.append(value);
                        if (AttributeUtil.parseBool(child.args[2])) {
                            sb.append("\" safe=\"true");
                        }
                        sb.append("\" />\n");
                    }

                }

            }
            sb.append("</params>\n");

        }
        else {
            sb.append("<error>" + escapeXml(errorCode) + "</error> ");
            String debugInfo = null;
            // debug info
            if (App.instance.currentPage != null) {
                debugInfo = App.instance.currentPage.getPath();
            }
            sb.append("\n<packet><![CDATA[" +
                      debugInfo + "]]></packet>\n");
        }
        sb.append("</service>\n");
        String str = sb.toString();
        try {
            req.body = str.getBytes("utf-8");

        }
        catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only getparam does anything here: it adds itself to the page's items so it can take key
     * presses.
     */
    protected void onRefresh() {
        switch (kind) {
            case 28:
                if (getPage() != null) {
                    page.addItem(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Walks up from this element itself, so a CardPage returns itself, and skips SoftKeyButton
     * nodes. Only a found page is cached; a null result is computed again on the next call.
     */
    public final CardPage getPage() {
        if (page != null) {
            return page;
        }
        for (TagElement element = this; element != null; element = element.parent) {
            if (element instanceof CardPage && !(element instanceof SoftKeyButton)) {
                page = (CardPage) element;
                return page;
            }
        }

        return page;
    }

    /**
     * Expands three forms. Backslash escapes are copied with their backslash so a later unescape
     * can remove it. "$ (name)" (spaces allowed before the parenthesis) is replaced by the
     * variable's value. A doubled opener allowed by mode encloses an expression whose inner
     * $(name) references are substituted before ExprEvaluator runs it. For example, in modeBracket
     * with n = "3", "a[[$(n)+1]]b" becomes "a", the evaluator's result for "3+1", then "b".
     */
    public final String expandText(String value, byte mode) throws ExprException {
        if (value == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();

        int i = 0;

        char[] chars = value.toCharArray();
        for (int n = chars.length; i < n;) {
            // A backslash as the last character is not an escape; it falls through to the final
            // branch and is copied.
            if (chars[i] == '\\' && i < n - 1) {
                i++;
                sb.append(chars[i - 1]);
                sb.append(chars[i]);
                i++;
            }

            //判断是否是变量标号 且根据后面是否有括号判断是否是变量名
            else if (chars[i] == '$') {
                StringBuffer buf = new StringBuffer();
                for (buf.append(chars[i++]); i < n && chars[i] == ' '; i++) {
                    buf.append(chars[i]);
                }
                // A '$' not followed by '(' is copied literally together with any spaces after it.
                if (i == n || !(chars[i] == '(')) {
                    sb.append(buf.toString());
                    continue;
                }
                i++;
                String name = "";
                // The name runs to the next ')' or to the end, and the i++ below steps over that
                // ')'. Without a page the reference expands to nothing.
                for (; i < chars.length && chars[i] != ')'; i++) {
                    name = name + chars[i];
                }
                String resolved = null;
                if (getPage() != null && (resolved = resolveVariable(name.trim())) != null) {
                    sb.append(resolved);
                }
                i++;
            }
            else {
                if (chars[i] == '[' || chars[i] == '(') {
                    char open = chars[i];
                    if ( (i < (n - 1)) && open == chars[i + 1]
                        && ( (mode == modePlain && open == '(')
                            || (mode == modeBracket && open == '['))) {
                        i++;
                        char close;
                        if (open == '[') {
                            close = ']';
                        }
                        else {
                            close = ')';
                        }
                        // An opener pair at the very end of the string has no body and throws code
                        // 9.
                        if (++i >= n) {
                            throw new ExprException((byte) 9,
                                                    new StringBuffer().append(
                                "表达式异常:").append(value).toString());
                        }
                        StringBuffer expr = new StringBuffer();
                        boolean closed = false;
                        for (; i < n;) {
                            if (chars[i] == close && i < (n - 1) &&
                                chars[i + 1] == close) {
                                i++;
                                i++;
                                closed = true;
                                break;
                            }
                            else if (chars[i] == '$' && chars[i - 1] != '\\') {
                                while (true) {
                                    i++;
                                    if (chars[i] == '(') {
                                        break;
                                    }
                                    if (chars[i] != ' ') {
                                        throw new ExprException((byte) 1,
                                            "变量定义异常");
                                    }
                                }
                                i++;
                                String innerName = "";
                                for (; i < chars.length && chars[i] != ')'; i++) {
                                    innerName = innerName + chars[i];
                                }
                                String innerValue = null;
                                if (getPage() != null &&
                                    (innerValue = resolveVariable(innerName.trim())) !=
                                    null) {
                                    expr.append(innerValue);
                                }
                                i++;
                            }
                            else {
                                expr.append(chars[i]);
                                i++;
                            }
                        }
                        // Reaching the end without the doubled closer throws code 9 with the
                        // partial expression.
                        if (!closed) {
                            throw new ExprException((byte) 9,
                                                    new StringBuffer().append(
                                "表达式异常:").append(expr.toString()).toString());
                        }
                        Object result = ExprEvaluator.instance.evaluate(expr.toString());
                        if (result != null) {
                            sb.append(result);
                        }
                        continue;
                    }
                }
                sb.append(chars[i++]);

            }

        }

        return sb.toString();
    }

    /**
     * Inside a scope the text is expanded in bracket mode, so [[...]] is evaluated; outside a
     * scope it uses defaultMode.
     */
    public final String expandTextWithDefault(String val) throws ExprException {
        if (findScope(this) != null) {
            return expandText(val, modeBracket);
        }
        else {
            return expandText(val, defaultMode);
        }
    }

    /**
     * Lookup order is the nearest scope above this element, then the page's registered elements,
     * then AttributeUtil's stored values; an undefined name throws code 5. A single registered
     * element supplies its args[2], and a list of elements joins their args[2] with ';', so "a"
     * and "b" give "a;b". Callers must have checked getPage() first, because page is read
     * directly.
     */
    private String resolveVariable(String key) throws ExprException {
        String result = null;
        TagElement scope = findScope(parent);
        if (scope != null) {
            result = (String) scope.variables.get(key);
        }
         if (result == null) {
            Object value = page.elementsByName.get(key);
            if (value != null) {
                if (value instanceof TagElement) {
                    result = ( (TagElement) value).args[2];
                }
                else if (value instanceof ItemList) {
                    ItemList list = (ItemList) value;
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < list.size(); i++) {
                        buffer.append( ( (TagElement) list.get(i)).args[2]);
                        if (i != list.size() - 1) {
                            buffer.append(';');
                        }
                    }
                    result = buffer.toString();
                }
            }
        }
        if (result == null) {
            result = AttributeUtil.getStoredValue(key);
        }
        if (result == null) {
            throw new ExprException((byte) 5,
                                    new StringBuffer().append("没有定义变量:").append(
                key).toString());
        }
        return result;
    }

    /**
     * Uses the same order as resolveVariable, but the scope accepts only names already declared
     * there, since updateVariable refuses new keys.
     */
    public final void setVariable(String key, String val) throws ExprException {
        TagElement scope = findScope(parent);
        if (scope != null && scope.updateVariable(key, val)) {
            return;
        }
        if (getPage() != null && page.setValue(key, val)) {
            return;
        }
        if (AttributeUtil.setStoredValue(key, val)) {
            return;
        }
        throw new ExprException((byte) 5,
                                new StringBuffer().append("没有定义变量:").append(
            key).toString());
    }

    /**
     * Emphasized text gets 6 pixels of padding on each side, wrapping first if the left padding
     * does not fit. Text too wide for the line is broken between characters: each full run is
     * drawn, then the pen moves to the next line. Only the first run gets the left highlight cap
     * and only the last gets the right cap.
     */
    public final void drawText(Graphics g, Bounds bounds, String textValue) {
        if (textValue == null) {
            return;
        }
        if (emphasized) {
            if (bounds.x + 6 > bounds.right) {
                bounds.x = bounds.left;
                bounds.y += lineHeight;
            }
            bounds.x += 6;

        }
        int width = defaultFont.stringWidth(textValue);
        if (bounds.x + width > bounds.left + bounds.width) {
            int cx = 0;
            boolean drawleftedge = true;
            int tmpwidth = 0;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < textValue.length(); i++) {
                tmpwidth = defaultFont.charWidth(textValue.charAt(i));
                cx += tmpwidth;
                if (bounds.x + cx > bounds.left + bounds.width) {
                    drawTextRun(sb.toString(), g, bounds, cx - tmpwidth, drawleftedge, false);
                    if (drawleftedge) {
                        drawleftedge = false;
                    }
                    cx = tmpwidth;
                    sb.delete(0, sb.length());
                    bounds.x = bounds.left;
                    bounds.y += lineHeight;
                }
                sb.append(textValue.charAt(i));
            }

            drawTextRun(sb.toString(), g, bounds, cx, false, true);
            // After wrapping, x advances only by the width of the last line's run.
            width = cx;
        }
        else {
            drawTextRun(textValue, g, bounds, width, true, true);
        }
        bounds.x += width;
        if (emphasized) {
            bounds.x += 6;
        }
    }

    // 去掉转义符'\'，保留其后的字符；末尾单独的'\'被丢弃
    protected static String unescape(String rawStr) {
        // For example, a\;b\ becomes a;b, and a doubled backslash becomes one backslash.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < rawStr.length(); i++) {
            if (rawStr.charAt(i) == '\\') {
                if (i < rawStr.length() - 1) {
                    i++;
                }
                else {
                    continue;
                }
            }
            b.append(rawStr.charAt(i));
        }
        return b.toString();
    }

    /**
     * cx is the run's pixel width. When focused, a blue bar at least 12 pixels high is centred on
     * the text with 6x6 rounded corners from linkbg.png. The slices come from x 0 and 12 for the
     * left top and bottom, and 6 and 18 for the right. A middle run, with neither cap, gets a
     * plain fill and the text is drawn in white. The caller's colour is restored at the end.
     */
    protected final void drawTextRun(String rawStr, Graphics g, Bounds bounds,  int cx, boolean drawLeft, boolean drawRight) {
        if (g == null) {
            return;
        }
        int saveColor = g.getColor();
        if (emphasized) {
            g.setColor(0x4bbcff);
        }

        String s = unescape(rawStr);
        int barHeight = Math.max(defaultFont.getHeight(), 12);

        if (focused) {
            int startY = bounds.y + baselineY - (barHeight - defaultFont.getHeight()) / 2;
            //画背景色
            g.setColor(0x4bbcff);
            if (drawLeft) {
                g.fillRect(bounds.x - 6, startY, cx + 6,
                           barHeight);
                g.drawRegion(linkBackground, 0, 0, 6, 6, 0,
                             bounds.x - 6, startY, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(linkBackground, 12, 0, 6, 6, 0,
                             bounds.x - 6, startY + barHeight - 6, Graphics.TOP | Graphics.LEFT);

            }
            if (drawRight) {
                g.fillRect(bounds.x, startY, cx + 6,
                           barHeight);
                g.drawRegion(linkBackground, 6, 0, 6,
                             6, 0, bounds.x + cx, startY,
                             Graphics.TOP | Graphics.LEFT);
                g.drawRegion(linkBackground, 18, 0,
                             6, 6, 0, bounds.x + cx,
                             startY + barHeight - 6,
                             Graphics.TOP | Graphics.LEFT);
            }
            if (!drawLeft && !drawRight && cx != 0) {
                g.fillRect(bounds.x, startY, cx, barHeight);
            }
            g.setColor(0xffffff);
        }
        g.drawString(s, bounds.x, bounds.y + baselineY, Graphics.TOP | Graphics.LEFT);
        // restore
        g.setColor(saveColor);
    }

    /**
     * Returns true when the key was consumed.
     */
    public boolean handleKey(int key) throws ExprException {
        switch (kind) {
            // getparam on key -5 rebuilds the "local#list" page from the stored accounts in group
            // args[1]. Each account gets a LabelItem whose go action returns to this page with a
            // postfield setting variable args[0] to the account value. It also gets a delete item
            // carrying value, group, key and description, a description text, and a line break.
            // The list's old children, items and names are cleared first.
            case 28: //处理账户列表命令
                if (-5 == key
                    && args[1] != null) {

                    ItemList accounts = AttributeUtil.loadInfoList(args[1]);
                    if (accounts.size() == 0) {
                        App.instance.dialog.showMessage("没有可用帐号!", 256, null);
                    }
                    else {
                        //展示账号列表
                        CardPage listPage = null;
                        if (getPage() != null && args[0] != null &&
                            (listPage = App.instance.findPage("local#list")) != null) {

                            if (listPage.rightMenu != null) {
                                listPage.rightMenu.parent = null;
                            }
                            listPage.rightMenu = null;
                            //清空子节点,重新设置一级菜单
                            if (listPage.children != null) {
                                //清理不要的数据项
                                listPage.children.clear();
                                listPage.items.clear();
                                listPage.elementsByName.clear();
                                listPage.selectedIndex = 0;
                                listPage.scrollOffset = 0;
                            }
                            for (int i = 0; i < accounts.size(); i++) {

                                Info info = (Info) accounts.get(i);
                                LabelItem item = new LabelItem();
                                item.label = info.value;
                                //添加到列表
                                listPage.addChild(item);

                                TagElement go = new TagElement(9, 2);
                                go.args[0] = page.getPath();
                                TagElement param = new TagElement(27, 3);
                                param.args[0] = args[0];
                                param.args[1] = info.value;
                                go.addChild(param);

                                item.addChild(go);

                                LabelItem delete = new LabelItem();  //删除按钮
                                delete.label = "删除";
                                TagElement del = new TagElement(30, 4);
                                del.args[0] = info.value;
                                del.args[1] = args[1];
                                del.args[2] = info.key;
                                del.args[3] = info.description;
                                delete.addChild(del);

                                listPage.addChild(delete);

                                TagElement text = new TagElement(info.description);//描述文本
                                listPage.addChild(text);

                                TagElement enter = new TagElement(14, 0); //换行符
                                listPage.addChild(enter);

                            }

                            String path = this.page.getPath();
                            // A right softkey going back to this page is added only when its path
                            // has a '#' after the first character.
                            if (this.page != null && path.indexOf("#") > 0) { //定制返回按钮
                                SoftKeyButton back = new SoftKeyButton();
                                back.type = "SOFT.BUTTON";
                                back.label = "返回";
                                back.align = "right";
                                TagElement go = new TagElement(9, 2);
                                go.args[0] = this.page.getPath();
                                back.addChild(go);
                                back.parent = listPage;
                                listPage.rightMenu = back;

                            }
                            App.instance.showElement(listPage, true);

                        }

                    }
                    return true;
                }

                break;
            case 37:
                if (-5 == key) {
                    // An empty expanded value shows a message with a single button. Otherwise a
                    // dialog is built with the account text, a line break, the reusable note input
                    // and a prompt. The note is prefilled with the existing description when the
                    // account is already stored. The answer arrives in onDialogResult with this
                    // element as listener.
                    String account = expandTextWithDefault(pendingAccount.type);
                    //添加账号
                    pendingAccount.value = account;
                    if (pendingAccount.value == null ||
                        pendingAccount.value.trim().length() == 0) {
                        //帐号为空或不可保存
                        App.instance.dialog.showMessage("帐号为空或不可存储帐号!", 1, null);
                        App.instance.dialog.setLabels("确定", null);
                        return true;
                    }

                    //创建备注输入组件

                    if (noteInput == null) {
                        // The note input has inline editing off, so key -5 on it opens a
                        // TextInputForm. Setting args[2] directly, not to "null", keeps execute
                        // from overwriting it.
                        noteInput = new TagElement(35, 10);
                        noteInput.args[0] = "des";
                        noteInput.args[1] = "";
                        noteInput.args[5] = String.valueOf(TextField.ANY);
                        noteInput.args[3] = String.valueOf(255);
                        noteInput.args[7] = "备注:";
                        noteInput.args[9] = "false";
                    }
                    ItemList infos = new ItemList();
                    infos.add(new TagElement("帐号:" + pendingAccount.value)); //账号描述文本
                    infos.add(new TagElement(14, 0));
                    infos.add(noteInput);//备注输入框

                    //判断输入帐号是否已经存在 如果存在更新备注
                    ItemList accounts = AttributeUtil.loadInfoList(args[0]);
                    Info existing = null;
                    for (int i = 0; i < accounts.size(); i++) {
                        Info info = (Info) accounts.get(i);
                        if (info.value.equals(pendingAccount.value)) {
                            existing = info;
                            break;
                        }
                    }
                    if (existing != null) {
                        noteInput.args[2] = existing.description;
                        infos.add(new TagElement("该帐号已经存在, 是否覆盖!"));//提示帐号已经存在

                    }
                    else {
                        noteInput.args[2] = "";
                        infos.add(new TagElement("是否保存该帐号!")); //提示是否保存帐号
                    }
                    App.instance.dialog.showOptions(infos, 17, this);
                    return true;
                }
                break;

            case 35: //处理输入组件
                if (-5 == key) {
                    //不可内联编辑时打开输入界面
                    if (!AttributeUtil.parseBool(args[9])) {
                        App.instance.display.setCurrent(new TextInputForm("", args[2], AttributeUtil.parseInt(args[3]), AttributeUtil.parseInt(args[5]), this, App.instance));
                    }

                }
                else {
                    //不可内联编辑时不处理按键
                    if (!AttributeUtil.parseBool(args[9])) {
                        return false;
                    }
                    // 0x20 marks "nothing to append", so the -8 backspace path changes the text
                    // without adding a character.
                    int realCode = 0x20;
                    if ("null".equals(args[2]) || args[2] == null) {
                        args[2] = "";
                    }
                    switch (key) {
                        case Canvas.KEY_STAR:
                            App.instance.display.setCurrent(new TextInputForm("", args[2],
                                AttributeUtil.parseInt(args[3]),
                                AttributeUtil.parseInt(args[5]), this, App.instance));

                            return false;
                        case Canvas.KEY_NUM0:
                            realCode=48;
                            break;
                        case Canvas.KEY_NUM1:
                            realCode=49;
                            break;
                        case Canvas.KEY_NUM2:
                            realCode=50;
                            break;
                        case Canvas.KEY_NUM3:
                            realCode=51;
                             break;
                         case Canvas.KEY_NUM4:
                             realCode=52;
                            break;
                         case Canvas.KEY_NUM5:
                             realCode=53;
                             break;
                         case Canvas.KEY_NUM6:
                             realCode=54;
                             break;
                         case Canvas.KEY_NUM7:
                             realCode=55;
                             break;
                         case Canvas.KEY_NUM8:
                             realCode=56;
                             break;
                         case Canvas.KEY_NUM9:
                             realCode=57;
                             break;
                        case -8:
                            if (args[2].length() > 0) {
                                args[2] = args[2].substring(0, args[2].length() - 1);
                            }
                            break;
                        default:
                            return false;
                    }
                    // Digits are appended only below the maximum length in args[3]. With "12" and
                    // a limit of 3, KEY_NUM5 gives "125", and a further digit leaves it unchanged.
                    if (realCode != ' ' && args[2].length() < AttributeUtil.
                        parseInt(args[3])) {
                        args[2] = new StringBuffer().append(args[2]).append( ( (
                            char)
                            realCode)).toString();
                    }

                }
                return true;
            case 39: //按确定执行
                // After running the item's actions, the enclosing softkey menu is closed.
                if (-5 == key) {
                    this.execute();
                    SoftKeyButton menu = this.findMenu();
                    if (menu != null) {
                        menu.open = false;
                    }
                    return true;
                }
                break;
            case 36:
                // On a select, any key clears every checkbox and is reported as consumed.
                for (int i = 0; i < this.children.size(); i++) {
                    if (this.children.get(i) instanceof CheckBox) {
                        CheckBox box = (CheckBox) this.children.get(i);
                        box.selected = false;
                    }
                }
                return true;
            default:
                break;
        }
        return false;

    }

    protected final void setEmphasized(boolean flag) {
        emphasized = flag;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                TagElement other = (TagElement) children.get(i);
                other.setEmphasized(flag);
            }

        }
    }

    public final void setFocused(boolean flag) {
        focused = flag;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                TagElement other = (TagElement) children.get(i);
                other.setFocused(flag);
            }

        }
    }

    /**
     * Returns null when App has no base item. A URL starting with "/" is prefixed with the base's
     * href, so base "srv" and "/a" give "srv/a", and &amp;-style escapes are then removed by
     * AttributeUtil.unescapeAmpersands.
     */
    public static String resolveUrl(String url) {

        TagElement base = App.instance.pickPriorityItem();
        if (base == null) {
            return null;
        }
        if (url.startsWith("/") && base != null && base.args[1] != null) {
            url = base.args[1] + url;
        }

        return AttributeUtil.unescapeAmpersands(url);
    }



    private static String ampEntity = "&amp;";
    private static String ltEntity = "&lt;";
    private static String gtEntity = "&gt;";
    private static String aposEntity = "&apos;";
    private static String quotEntity = "&quot;";

    /**
     * 转义XML特殊字符
     */
    private static String escapeXml(String input) {
        // Null passes through unchanged. For example, a<"b"> becomes a&lt;&quot;b&quot;&gt;.
        if (input == null) {
            return input;
        }

        StringBuffer result = new StringBuffer();
        char c;
        for (int i = 0; i < input.length(); i++) {
            switch (c = input.charAt(i)) {
                case '<':
                    result.append(ltEntity);
                    break;
                case '>':
                    result.append(gtEntity);
                    break;
                case '&':
                    result.append(ampEntity);
                    break;
                case '\'':
                    result.append(aposEntity);
                    break;
                case '"':
                    result.append(quotEntity);
                    break;
                default:
                    result.append(c);
                    break;
            }
        }
        return result.toString();
    }

    /**
     * The search starts with start itself. resolveVariable and setVariable pass parent, so a scope
     * element never reads its own table there. loadAttributes and expandTextWithDefault pass this,
     * so they do include it.
     */
    private TagElement findScope(TagElement start) {
        for (TagElement element = start; element != null; element = element.parent) {
            if (element.isScope) {
                return element;
            }
        }
        return null;
    }

    //递归刷新所有子元素
    public final void refreshTree(TagElement element, boolean backward) {
        if (element.dirty == backward) {
            element.onRefresh();
        }
        if (element.children != null) {
            for (int i = 0; i < element.children.size(); i++) {
                refreshTree((TagElement) element.children.get(i), backward);
            }
        }
    }

    public final void onData(byte data[]) {
        switch (kind) {
            case 10:
                if (data != null) { //获得响应数据
                    // A post reply is parsed with the shared WmlParser instance, and the first
                    // params node found depth-first supplies the returned values.
                    WmlParser.INSTANCE.parse(new ByteArrayInputStream(data));
                    try {
                        WmlParser.INSTANCE.parseDocument();
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    TagElement params = findParams(WmlParser.INSTANCE.document);
                    if (params != null && getPage() != null) {
                        if (params.children != null) {
                            for (int i = 0; i < params.children.size(); i++) {
                                //处理getfield标签
                                TagElement param = (TagElement) params.children.get(i);
                                // Each param with both a name and a value is matched by name
                                // against this element's getfield children. A match is decrypted
                                // first when the param's safe flag is true, then stored in the
                                // page variable the getfield names. Errors are printed per field
                                // so the remaining fields are still filled.
                                if (param.args[0] != null && param.args[1] != null) {

                                    for (int j = 0; j < children.size(); j++) {
                                        //找到有getfield的子标签
                                        TagElement field = (TagElement) children.get(j);
                                        if (field.kind == 11 &&
                                            field.args[0] != null &&
                                            param.args[0].equals(field.args[1])) {

                                            try {
                                                if (AttributeUtil.parseBool(param.args[2])) { //判断是否需要解密 解密服务器发回的数据
                                                    param.args[1] = AttributeUtil.decrypt(AttributeUtil.secretKey, param.args[1]);
                                                }
                                                if (!page.setValue(field.args[0], param.args[1])) {
                                                    throw new ExprException((byte) 5, field.args[0]);
                                                }
                                            }
                                            catch (ExprException ex2) {
                                                ex2.printStackTrace();
                                            }
                                            catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                        }

                                    }

                                }

                            }

                        }

                    }
                }
                break;

            case 42:
                //远程调用返回一个字符串
                if (data != null) {
                    String s = null;
                    try {
                        // A remotepost reply is decoded in the request's charset and stored in the
                        // variable named by args[4]; an unknown charset leaves the value null.
                        s = new String(data, args[3]);
                    }
                    catch (UnsupportedEncodingException ex1) {
                        ex1.printStackTrace();
                    }
                    try {
                        setVariable(args[4], s);
                    }
                    catch(ExprException e){
                        e.printStackTrace();
                    }
                }
                break;
            default:
                return;
        }
    }

    /**
     * Pre-order depth-first search for the first params node (kind 34) in the tree.
     */
    private TagElement findParams(TagElement tree) {
        if (tree == null) {
            return null;
        }
        if (tree.kind == 34) {
            return tree;
        }
        if (tree.children != null) {
            for (int i = 0; i < tree.children.size(); i++) {
                TagElement found = findParams( (TagElement) tree.children.get(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;

    }

    public final void setBackground(Image img) {
        this.image = img;
    }

    public void run() {
        switch (kind) {
            case 31:
                // Counts down only while this timer's page is the current page. Leaving the page
                // ends the thread with the remaining count kept for the next execute. On reaching
                // zero, each of the page's event handlers receives "ontimer" and the screen is
                // repainted.
                while (Integer.parseInt(args[2]) > 0) {
                    try {
                        if (App.instance.currentPage == this.getPage()) {
                            Thread.sleep(1000L); //延时一秒
                            args[2] = String.valueOf(Integer.parseInt(args[2]) - 1); //自动减1
                            if (Integer.parseInt(args[2]) == 0) { //到时间 再次请求跳转事件处理程序
                                if (getPage() != null) {
                                    CardPage fatherPage = this.page;
                                    if (fatherPage.eventHandlers != null) {
                                        for (int i = 0; i < fatherPage.eventHandlers.size(); i++) {
                                            ActionElement handler = (ActionElement) fatherPage.eventHandlers.get(i);
                                            handler.fireEvent("ontimer");

                                        }
                                    }
                                    App.instance.repaint();
                                }

                            }

                        }
                        else {
                            return;
                        }
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    catch (ExprException ex2) {
                        ex2.printStackTrace();
                    }

                }
                break;
        }
    }

    /**
     * Dialog callback. print only wakes the thread waiting in execute. alert first stores "1" for
     * result 1 or "0" for result 2 in its return variable, leaving it unchanged for other results,
     * and then wakes the thread. addparam saves the account on result 1.
     */
    public final void onDialogResult(int result) {
        switch (kind) {
            case 24: //唤醒等待的线程
                synchronized (this) {
                    notify();
                }
                break;
            case 23:
                try {
                    if (getPage() != null) {
                        if (result == 1) {
                            setVariable(this.args[2], "1");
                        }
                        else if (result == 2) {
                            setVariable(this.args[2], "0");
                        }

                    }
                }
                catch (ExprException ex1) {
                    ex1.printStackTrace();
                }
                synchronized (this) {
                    notify();
                }
                break;

            case 37: //添加到列表
                if (result == 1) {
                    //按确定保存帐号
                    if (noteInput != null) { //添加帐号提示框 负责保存帐号以及帐号的描述
                        // The note typed in the dialog becomes the description, and an account
                        // with no name gets a generated "LC_" key from the current time.
                        pendingAccount.description = noteInput.args[2];
                    }
                    if ( (pendingAccount.key == null || pendingAccount.key.trim().length() == 0)) { //如果帐号名称不存在 自动生成帐号名称
                        pendingAccount.key = new StringBuffer().append("LC_").append(System.
                            currentTimeMillis()).toString();
                    }
                    ItemList infoList = AttributeUtil.loadInfoList(args[0]);
                    boolean found = false;

                    // The loop does not stop at the first match, so every entry with the same
                    // value gets the new description. pendingAccount is appended only when none
                    // matched.
                    for (int i = 0; i < infoList.size(); i++) { //更新同名帐号
                        Info info = (Info) infoList.get(i);
                        if (info.value.equals(pendingAccount.value)) {
                            info.description=pendingAccount.description;
                            found = true;
                        }
                    }
                    if (!found) {
                        infoList.add(pendingAccount);
                    }
                    App.instance.dialog.showMessage("信息保存成功.", 256, this);
                    AttributeUtil.saveInfoList(args[0], infoList);
                    infoList.clear();
                }
                break;
        }
    }

    /**
     * Input that fails the format in args[4] shows a dialog and is not stored. Accepted input has
     * backslash, brackets, parentheses, quotes and ';' escaped, so expandText and ';' splitting
     * treat them as literal text; "a;b" is stored as a\;b.
     */
    public final void validateInput(String value) {
        if (value == null) {
            value = "";
        }
        if (!AttributeUtil.matchesFormat(args[4], value)){
            ItemList msg = new ItemList();
            msg.add(new TagElement("输入:" + value));
            msg.add(new TagElement(14, 0));
            msg.add(new TagElement("不符合输入格式要求."));
            App.instance.dialog.showOptions(msg, 1, null);
            return;
        }
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            switch (value.charAt(i)) {
                case '\\':
                case '[':
                case ']':
                case '(':
                case ')':
                case '\'':
                case '\"':
                case ';':
                    escaped.append('\\');
                    escaped.append(value.charAt(i));
                    break;
                default:
                    escaped.append(value.charAt(i));
                    break;
            }
        }
        args[2] = escaped.toString();
    }

    /**
     * Declares the key, or overwrites its value, in this scope's table.
     */
    private boolean putVariable(String key, String val) {
        variables.put(key, val);
        return true;
    }

    /**
     * Refuses keys not yet declared. Declared keys always hold a non-null value because undeclared
     * means "no entry" and declarations store the string "null".
     */
    private boolean updateVariable(String key, String val) {
        if (variables.get(key) == null) {
            return false;
        }
        variables.put(key, val);
        return true;
    }

    /**
     * Resets every declared variable to "null" but keeps the keys, so updateVariable still accepts
     * them afterwards.
     */
    public final void clearVariables() {
        if (variables == null) {
            return;
        }
        for (Enumeration e = variables.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            variables.put(key, "null");
        }
    }

    /**
     * Starts with this element itself and returns the first SoftKeyButton on the way up.
     */
    private SoftKeyButton findMenu() {
        TagElement element = this;
        while (element != null) {
            if (element instanceof SoftKeyButton) {
                return (SoftKeyButton) element;
            }
            element = element.parent;
        }
        return null;
    }

    /**
     * Clears each child's parent link before emptying the list, so the old children no longer
     * point at a parent.
     */
    static void detachChildren(ItemList children) {
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            TagElement el = (TagElement) children.get(i);
            el.parent = null;
        }
        children.clear();
    }
}
