/*
 * Turns a WML or HTML token stream into a flat list of nodes for a card. parse pulls events from
 * the tokenizer: 2 is a start tag, 3 an end tag, 4 text, 11 a text event, 1 the end of the
 * document. Start tags store their attributes in a shared table, and each branch reads then clears
 * it. Shared fields carry context from tag to tag: alignment, the open anchor, the current event,
 * the last tag name and whether a do made no Action. Many branches act on the last node in the
 * list, so tag order matters. The expected call order is newInstance, loadStream, parse, then
 * getNodes or getTitle, and end.
 */
package wml.parser;

import app.reader.FrameBuffer;
import app.ui3.ItemList;
import wml.tokenizer.ParseException;
import wml.tokenizer.Token;
import wml.tokenizer.Tokenizer;
import wml.node.Action;
import wml.node.ActionElement;
import wml.node.Event;
import wml.node.ImageNode;
import wml.node.Input;
import wml.node.Node;
import wml.node.Option;
import wml.node.PostField;
import wml.node.Select;
import wml.node.TextNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import static wml.parser.Attributes.anchorAttributes;
import static wml.parser.Attributes.cardAttributes;
import static wml.parser.Attributes.doAttributes;
import static wml.parser.Attributes.goAttributes;
import static wml.parser.Attributes.imgAttributes;
import static wml.parser.Attributes.inputAttributes;
import static wml.parser.Attributes.metaAttributes;
import static wml.parser.Attributes.oneventAttributes;
import static wml.parser.Attributes.optionAttributes;
import static wml.parser.Attributes.postfieldAttributes;
import static wml.parser.Attributes.selectAttributes;
import static wml.parser.Attributes.timerAttributes;
import static wml.parser.Attributes.wmlAttributes;

/**
 * WML parser, 独立封装的WML引擎.
 * <p/>
 * WML是一种标记语言, 可以以模块化的形式装入各种Node类.
 */
public final class WmlParser {

    /**
     * Name of the last start tag. Text handling uses it to tell text that follows a tag from text
     * that follows none. It is cleared after br, text events and card close, and set to anchor
     * when go, prev or refresh closes on an Action.
     */
    private String currentTag;

    /**
     * Created in the constructor, and again in loadStream if it is null.
     */
    private Token tokenizer;

    /**
     * 此标志表示是否要继续进行Parsing
     */
    private boolean running = true;

    // 临时的标签属性容器
    private Hashtable attributes = new Hashtable();

    /**
     * 标题
     */
    private String title;

    /**
     * 在此card卡片中的所有标签元素（这里用户看到的所有内容都被视为标签元素）
     */
    private ItemList nodes;

    /**
     * 当前段落对齐方式
     */
    private byte align;

    /**
     * 段落默认对齐方式，在<p>开始时记录，在</p>时重置
     */
    private byte defaultAlign;

    /**
     * 卡片名
     */
    private String cardName;

    /**
     * 卡片事件
     */
    private Event event;

    /**
     * 是否在 Card（卡片） 段落(tagName.equals("card") && type == START_TAG)
     */
    private boolean inCard = false;

    /**
     * 是否在 Anchor（锚点）段落
     */
    private boolean inAnchor = false;

    /**
     * 当前处理的锚点
     */
    private ActionElement anchor;

    /**
     * 当前锚点内已加入的元素数
     */
    private int anchorIndex = 0;

    /**
     * 是否在没有生成Action的do（optional或无label）之中；其中的go、postfield、prev和refresh被忽略
     */
    private boolean inDroppedDo = false;

    /**
     * 创建解析器实例
     */
    private WmlParser() {
        tokenizer = new Tokenizer();

        currentTag = "";
        cardName = "";
        title = "";
    }

    /**
     * Create an instance of a document parser
     *
     * @return a WML parser instance
     */
    synchronized public static WmlParser newInstance() {
        // Each call returns a separate parser with its own state. Instances share nothing.
        return new WmlParser();
    }

    /**
     * 解析Wml，然后存放到nodes（一个ItemList）中
     */
    synchronized public boolean parse() {
        // Sets the flag the loop runs on. end() clears it.
        running = true;
        // The first event comes from getEventType, not next(), so the event the tokenizer sits on
        // after loadStream is handled before any new token is read.
        int eventType = tokenizer.getEventType();

        //1）从流中解析出token（标记包括：起始标签、结束标签、文本等）
        //2）转换成Node，然后存到nodes中
        while (running) {
            // 开始标签
            if (eventType == 2) {
                String tagName = tokenizer.getName();

                //处理各种属性
                for (int i = 0, len = tokenizer.getAttributeCount(); i < len; i++) {
                    if (tokenizer.getAttributeName(i).toLowerCase().equals("align")) {
                        String alignValue = (tokenizer.getAttributeValue(i)).toLowerCase();
                        if (alignValue != null) {
                            if (alignValue.equals("center")) {
                                align = 2;
                            } else if (alignValue.equals("right")) {
                                align = 3;
                            } else {
                                align = defaultAlign;
                            }
                        }

                    } else {
                        attributes.put(tokenizer.getAttributeName(i), tokenizer.getAttributeValue(i));
                    }
                }

                // Recorded before the branches run, so emitRawTag and the text handling see this
                // tag's name.
                currentTag = tagName;

                if (tagName.equals("br")) { // br标签（换行）
                    //标注了br break标记
                    addBreak(1);
                    // Cleared so that text right after a line break goes straight to handleText.
                    currentTag = "";
                } else if (tagName.equals("p")) { // p标签（分段）
                    //标注了p break标记
                    defaultAlign = align;
                    // Marks the node before the paragraph with break kind 2. Nothing is marked
                    // when the list is empty.
                    addBreak(2);
                } else if (tagName.equals("card")) { // card标签（卡片）
                    // A card that opens while another is still open closes the old one first, so
                    // every card is closed before its list is replaced.
                    if (inCard == true) { // 已经处于Card域的处理之中
                        closeCard(); // 关闭该卡片，来载入下一张
                    }

                    // Each card gets a new list, so getNodes returns only the nodes of the last
                    // card opened.
                    nodes = new ItemList(30);
                    inCard = true;

                    //取card的title值为卡片名
                    cardName = (String) attributes.get(cardAttributes[0]);
                    if (cardName == null || cardName.equals("")) {
                        cardName = "mobile:";
                    }

                    title = (String) attributes.get(cardAttributes[0]);
                    if (title == null || title.equals("")) {
                        title = "未命名";
                    }

                    //recordindex和c属性组成记录文件名（未使用）
                    Hashtable table = null;
                    String recordIndex = (String) attributes.get(cardAttributes[9]);

                    if (recordIndex != null) {
                        String recordFile = recordIndex + '/';
                        recordFile += attributes.get(cardAttributes[8]);
                    }
                    //
                    String event = (String) attributes.get(cardAttributes[6]);
                    // The priority is k first, then ontimer, then onenterbackward; onenterforward
                    // is not checked. A card with both ontimer and onenterbackward gets event type
                    // 1.
                    if (attributes.get(cardAttributes[6]) != null) {
                        createEvent((byte) 0);
                    } else if (attributes.get(cardAttributes[5]) != null) {
                        createEvent((byte) 1);
                    } else if (attributes.get(cardAttributes[4]) != null) {
                        createEvent((byte) 2);
                    }

                    attributes.clear();
                } else if (tagName.equals("wml")) { // wml标签
                    // May set null. A later card tag overwrites it with that card's title or the
                    // default.
                    title = (String) attributes.get(wmlAttributes[1]);
                    attributes.clear();
                } else if (tagName.equals("img")) { // img标签
                    ImageNode node = new ImageNode();
                    node.setAlign(align);
                    node.setCardName(cardName);
                    String src = (String) attributes.get(imgAttributes[0]);
                    String hidden = (String) attributes.get(imgAttributes[8]);

                    Hashtable ht = null;

                    String islocal = (String) attributes.get(imgAttributes[7]);
                    boolean localFlag = FrameBuffer.parseBoolean(islocal);

                    String alt = (String) attributes.get(imgAttributes[1]);
                    if (alt != null) {
                        alt.equals("");
                    }

                    if ((alt = (String) attributes.get(imgAttributes[4])) != null) {
                        if (!alt.equals("")) {
                            int width = FrameBuffer.parseIntSafe(alt);
                        }
                    }

                    if ((alt = (String) attributes.get(imgAttributes[3])) != null) {
                        if (!alt.equals("")) {
                            int height = FrameBuffer.parseIntSafe(alt);
                        }
                    }

                    // The first element inside an anchor goes into the anchor itself. Each later
                    // element goes into a fresh copy that is appended to the list, so every
                    // element stays linked to the same target. With <a>text<img/></a>, the text
                    // joins the anchor and the image gets a copy.
                    if (inAnchor) {
                        if (anchorIndex == 0) {
                            anchor.addNode(node);
                        } else {
                            ActionElement anchor = copyAnchor(this.anchor);
                            anchor.addNode(node);
                            nodes.add(anchor);
                        }

                        anchorIndex++;
                    } else {
                        nodes.add(node);
                    }

                    attributes.clear();
                } else if (tagName.equals("a")) { // a标签
                    // The ActionElement is added at once with its href, so the text and images
                    // that follow can attach to it.
                    inAnchor = true;
                    anchorIndex = 0;

                    String url = (String) attributes.get(anchorAttributes[0]);

                    anchor = new ActionElement();
                    anchor.setAlign(align);
                    anchor.setCardName(cardName);
                    anchor.setUrl(url);
                    nodes.add(anchor);
                    attributes.clear();
                } else if (tagName.equals("anchor")) { // anchor（锚）标签
                    // The Action starts with no URL. A later go, prev or refresh sets it while it
                    // is still the last node.
                    inAnchor = true;
                    anchorIndex = 0;
                    anchor = new Action();
                    anchor.setAlign(align);
                    anchor.setCardName(cardName);
                    nodes.add(anchor);
                } else if (tagName.equals("postfield")) { // postfield标签
                    String name = (String) attributes
                            .get(postfieldAttributes[0]);
                    String value = (String) attributes
                            .get(postfieldAttributes[1]);
                    // Both name and value are required; a postfield missing either, or in a do that
                    // made no Action, is skipped.
                    if (name != null && value != null && !inDroppedDo) {
                        PostField postfield = new PostField();
                        postfield.setName(name);
                        postfield.setValue(value);
                        // The field goes to the last node when it has kind 6, which the code
                        // treats as an Action. Otherwise it goes to the Action held by the current
                        // card event.
                        Node n = getCurrentNode();
                        Action action;
                        if (n != null && n.getKind() == 6) {
                            action = (Action) n;
                        } else {
                            action = event.getAction();
                        }
                        action.addPostField(postfield);
                    }

                    attributes.clear();
                } else if (tagName.equals("input")) { //  input标签
                    String type = (String) attributes.get(inputAttributes[1]);
                    if (type != null) {
                        type = type.toLowerCase();
                    }

                    // type属性不为 text 或 password时，忽略
                    if (type == null || type.equals("text")
                            || type.equals("password")) {
                        Input node = new Input();
                        node.setCardName(cardName);
                        node.setAlign(align);
                        node.setName((String) attributes.get(inputAttributes[0]));

                        type = (String) attributes.get(inputAttributes[1]);

                        if (type != null) {
                            type = type.toLowerCase();
                        }

                        if (type != null) {
                            if (!type.toLowerCase().equals("text")) {
                                node.setType((byte) 1);
                            } else {
                                node.setType((byte) 0);
                            }
                        } else {
                            node.setType((byte) 0);
                        }

                        node.setValue((String) attributes.get(inputAttributes[2]));

                        String emptyOK = (String) attributes.get(inputAttributes[3]);
                        boolean emptyok = FrameBuffer.parseBoolean(emptyOK);

                        String sizePara = (String) attributes.get(inputAttributes[4]);
                        // The node's size comes from maxlength. For example, maxlength="10" gives
                        // 10, and a value that parses to 0 gives 255.
                        int size = FrameBuffer.parseIntSafe(sizePara);

                        String maxlen = (String) attributes.get(inputAttributes[5]);
                        int maxlength = FrameBuffer.parseIntSafe(maxlen);
                        if (maxlength == 0) {
                            maxlength = 255;
                        }
                        node.setSize(maxlength);

                        String val = (String) attributes.get(inputAttributes[6]);
                        boolean disabled = FrameBuffer.parseBoolean(val);

                        node.setFormat((String) attributes.get(inputAttributes[8]));
                        nodes.add(node);
                        attributes.clear();
                    }
                } else if (tagName.equals("select")) { // select标签
                    // The Select is added before its options. Options are stored inside it rather
                    // than in the node list, so it stays the last node for every option that
                    // follows.
                    Select node = new Select();
                    node.setAlign(align);
                    node.setCardName(cardName);

                    String name = (String) attributes.get(selectAttributes[1]);
                    String multiple = (String) attributes.get(selectAttributes[0]);
                    boolean multi = FrameBuffer.parseBoolean(multiple);
                    String sizeValue = (String) attributes.get(selectAttributes[2]);
                    int size = FrameBuffer.parseIntSafe(sizeValue);
                    nodes.add(node);
                    attributes.clear();
                } else if (tagName.equals("option")) { // option标签
                    // Expects the last node to be a Select; any other kind here fails the cast.
                    Select select = (Select) getCurrentNode();
                    Option node = new Option();
                    String onpick = (String) attributes.get(optionAttributes[0]);
                    if (onpick == null) {
                        String val = (String) attributes.get(optionAttributes[1]);
                    }
                    String selected = (String) attributes
                            .get(optionAttributes[2]);
                    if (selected != null) {
                        if (FrameBuffer.parseBoolean(selected)) {
                            // selectNextOption runs before this option is added, so the selected
                            // index becomes this option's zero-based index. For example, with two
                            // options already added, it is 2.
                            select.selectNextOption();
                        }
                    }
                    // 读取选项文本
                    tokenizer.getText();
                    select.addOption(node);
                    attributes.clear();
                } else if (tagName.equals("go")) { // go标记
                    String href = (String) attributes.get(goAttributes[0]);
                    Node node = null;
                    Action action = null;
                    boolean selfAction = false;
                    // A go without href, or in a do that made no Action, sets nothing.
                    if (href != null && !inDroppedDo) {
                        node = getCurrentNode();
                        if (node != null && node.getKind() == 6) {
                            action = (Action) node;
                        } else {
                            node = event;
                            action = new Action();
                            selfAction = true;
                        }
                        action.setUrl(href);
                    }

                    String method = (String) attributes.get(goAttributes[1]);
                    if (action != null) {
                        // The comparison is case sensitive: an absent method or get gives 2, and
                        // anything else, GET included, gives 1.
                        if (method == null || method.equals("get")) {
                            action.setMethod((byte) 2);
                        } else {
                            action.setMethod((byte) 1);
                        }
                    }

                    String sendreferer = (String) attributes
                            .get(goAttributes[2]);
                    FrameBuffer.parseBoolean(sendreferer);
                    if (selfAction) {
                        ((Event) node).addAction(action);
                    }
                    attributes.clear();
                } else if (tagName.equals("onevent")) { // onevent标签
                    // Replaces the current event, which is not added to the node list. Later go
                    // and timer tags act on it.
                    Event node = new Event();
                    node.setCardName(cardName);
                    // 这里只考虑type属性
                    String type = (String) attributes
                            .get(oneventAttributes[0]);
                    event = node;
                    attributes.clear();
                } else if (tagName.equals("timer")) { // timer标签
                    String value = (String) attributes.get(timerAttributes[0]);
                    Event e = event;
                    // The delay is set only when the current event has kind 7.
                    if (tokenizer != null && e.getKind() == 7) {
                        int time = FrameBuffer.parseIntSafe(value);
                        e.setDelay(time);
                    }
                    attributes.clear();
                } else if (tagName.equals("html")) { // html标记
                    // Starts a new list like card does, but it does not close an open card and it
                    // sets no title.
                    nodes = new ItemList(50);
                    inCard = true;
                    //取得标签中的参数后删除参数列表
                    attributes.clear();
                } else if (tagName.equals("meta")) { // meta标记
                    String contents = (String) attributes.get(metaAttributes[1]);
                    int idx = contents.indexOf("charset=", 0);
                    if (idx != -1) {
                        // The charset value begins 8 characters after the match, the length of
                        // charset=.
                        String encode = contents.substring(idx + 8,
                                contents.length());
                    }

                    attributes.clear();

                } else if (tagName.equals("do")) { // (optionail)do标记
                    /*
                     * Type必须是下列之一 accept prev help reset options delete
                     * unknown vendor 不是预定义的action，必须指出label属性
                     * optional属性为真时跳过该命令而不去执行，
                     * 否则就要创建一个anchor反应该事件
                     */

                    String optional = (String) attributes.get(doAttributes[2]);
                    // An optional do adds nothing. A non-optional do with a non-empty label
                    // becomes an Action holding that label as text. Until </do>, the tasks in a do
                    // that adds nothing fill no other node.
                    boolean optional_flag = FrameBuffer.parseBoolean(optional);
                    // Starts true and is cleared only when an Action is made. For example, <do
                    // type="accept" label="OK"> makes an Action showing OK, while optional="true"
                    // or an empty label makes nothing.
                    inDroppedDo = true;
                    if (!optional_flag) {
                        String label = (String) attributes.get(doAttributes[1]);
                        if (label != null && !label.equals("")) {
                            Action action = new Action();
                            action.setCardName(cardName);
                            TextNode node = new TextNode();
                            node.setText(label);
                            action.addNode(node);
                            nodes.add(action);
                            inDroppedDo = false;
                        }
                    }

                    attributes.clear();

                } else if (tagName.equals("prev")) { // (optionail) prev标记
                    Node node = getCurrentNode();

                    if (node != null && node.getKind() != 6) {
                        int prevKind = node.getKind();
                    }

                } else {
                    //不支持的标签按原样作为文本输出
                    boolean emptyTag = false;
                    // Unsupported tags become text. emitRawTag reads currentTag, which was already
                    // set to this tag's name.
                    emitRawTag(emptyTag);
                }
            } else if (eventType == 3) { // 结束标签
                String tagName = tokenizer.getName();
                // Closing the anchor stops later text and images from attaching to it or to its
                // copies.
                if (tagName.equals("a") || tagName.equals("anchor")) {
                    inAnchor = false;
                    anchorIndex = 0;
                } else if (tagName.equals("select")) {
                    Select selectNode = (Select) getCurrentNode();
                    // Re-applies the stored index, the one set by the last selected option.
                    selectNode.setSelectedIndex(selectNode.getSelectedIndex(), true);
                } else if (tagName.equals("card") || tagName.equals("html")) {
                    closeCard();
                } else if (tagName.equals("onevent")) {
                    Event e = event;
                    // A negative delay means none was set by a timer. It becomes 100.
                    if (e.getDelay() < 0) {
                        e.setDelay(100);
                    }
                } else if (tagName.equals("go")) {
                    Node n = getCurrentNode();
                    if (n != null && n.getKind() == 6) {
                        // Setting the tag name to anchor makes text after </go> count as text
                        // after a tag.
                        currentTag = "anchor";
                    }
                } else if (tagName.equals("do")) {
                    inDroppedDo = false;
                } else if (tagName.equals("prev")) {
                    Node n = getCurrentNode();
                    // Gives the last Action the literal marker URL <prev> in place of an address,
                    // unless the enclosing do made no Action.
                    if (!inDroppedDo && n.getKind() == 6) {
                        Action action = (Action) n;
                        action.setUrl("<prev>");
                        currentTag = "anchor";
                    }
                } else if (tagName.equals("refresh")) {
                    Node n = getCurrentNode();
                    if (!inDroppedDo && n.getKind() == 6) {
                        Action action = (Action) n;
                        action.setUrl("<refresh>");
                        currentTag = "anchor";
                    }
                } else if (tagName.equals("p")) {
                    // Marks a paragraph break on the last node. It then resets both the alignment
                    // and its fallback to 1, so the next paragraph starts from the default.
                    addBreak(2);
                    align = 1;
                    defaultAlign = align;
                }
            } else if (eventType == 4) { // 文本

                //过滤掉全部由空白字符（空格、Tab）构成的文本
                boolean whiteSpace = false;
                try {

                    // If skipWhitespace throws, the text counts as non-blank and is still handled.
                    whiteSpace = tokenizer.skipWhitespace();
                } catch (ParseException ex) {
                }
                if (!whiteSpace) {
                    if (!currentTag.equals("")) {   //文本前有标签
                        if (inAnchor) {
                            if (anchorIndex == 0) {
                                anchor.addNode(createTextNode());
                            } else {
                                ActionElement anchor = copyAnchor(this.anchor);
                                anchor.addNode(createTextNode());
                                nodes.add(anchor);
                            }
                            // Counts every text event inside the anchor, so only the first one
                            // joins the anchor itself.
                            anchorIndex++;
                        } else {
                            handleText(tokenizer);
                        }
                    } else {  //文本前无标签
                        handleText(tokenizer);
                    }
                }

            } else if (eventType == 11) { // ECM标签
                // Clears the last tag name. The text becomes a node with break kind 1, and only
                // when a card list exists.
                currentTag = "";
                if (nodes != null) {
                    String text = tokenizer.getText();
                    if (text != null) {
                        Node node = new TextNode();
                        node.setAlign(align);
                        node.setCardName(cardName);
                        ((TextNode) node).setText(text);
                        node.setBreak(1);
                        nodes.add(node);
                    }
                    attributes.clear();
                }
            } else if (eventType == 1) { // 结束文档
                // Closes the stream and any open card, then returns true. parse returns false only
                // when the running flag is cleared.
                close();
                if (inCard == true) {
                    closeCard();
                }
                return true;
            }

            //
            try {
                // A ParseException or an IOException is treated as end of document.
                eventType = tokenizer.next();
            } catch (ParseException ex) {
                eventType = 1;
            } catch (IOException e) {
                eventType = 1;
            }
        }
        return false;
    }

    /**
     * 关闭所有流
     */
    synchronized public void close() {
        // Errors from closing are ignored, and the reference is cleared in any case, so a second
        // call does nothing.
        if (input != null) {
            try {
                input.close();
            } catch (Exception ex) {
            } finally {
                input = null;
            }

        }
    }

    private void addBreak(int br) {
        // Does nothing until the list holds a node. Break kind 1 comes from br and kind 2 from p.
        if (nodes != null && nodes.size() > 0) {
            Node n = getCurrentNode();
            if (n != null) {
                n.setBreak(br);
            }
        }
    }

    //创建纯文本模式（都是文本类型，包括<>标记等也视为普通文本）文本节点
    private TextNode createTextNode() {
        // Trimmed text that comes out empty gives null, so the callers add no node for it.
        String text = (tokenizer.getText()).trim();
        if (text == null || text.equals("")) {
            return null;
        }

        TextNode node = new TextNode();
        node.setAlign(align);
        node.setCardName(cardName);
        node.setText(text);

        return node;
    }

    /**
     * Conversion text (everything that interpretation of a character inside the
     * element is an element that text child)
     *
     * @param tokenizer Token
     */
    private void handleText(Token tokenizer) {
        // Inside an option, the text makes no node, so the Select stays the last node.
        if (currentTag.equals("option")) {
            String option = tokenizer.getText().trim();
            if (option != null && !option.equals("")) {
                Select select = (Select) getCurrentNode();
                ItemList options = select.getOptions();
                if (options != null && options.size() > 0) {
                    options.get(options.size() - 1);
                }
            }
        } else {
            TextNode node = createTextNode();
            if ((node != null) && (nodes != null)) {
                nodes.add(node);
            }
        }
        // Clears the table in both branches, so attributes left by an earlier tag do not reach the
        // next one.
        attributes.clear();
    }

    /**
     * 复制Anchor文本
     *
     * @param source 源ActionElement
     * @return 复制出的ActionElement
     */
    private static ActionElement copyAnchor(ActionElement source) {
        // The copy keeps align, card name and URL, and for an Action its method and post fields,
        // but no child nodes, so each copy holds only what is added to it.
        ActionElement copy = source.getKind() == 6 ? new Action() : new ActionElement();
        copy.setAlign(source.getAlign());
        copy.setCardName(source.getCardName());
        copy.setUrl(source.getUrl());

        if (source.getKind() == 6) {
            ItemList postfields = ((Action) source).getPostFields();
            ((Action) copy).setMethod(((Action) source).getMethod());
            // The copy is given the source's PostField objects one by one, so it posts the same
            // fields as the source.
            for (int i = 0; i < postfields.size(); i++) {
                ((Action) copy).addPostField((PostField) postfields.get(i));
            }
        }

        return copy;
    }

    /**
     * 获得当前处理的节点（最后一个）
     *
     * @return Node
     */
    private Node getCurrentNode() {
        // The option, go, postfield, prev and select handlers all rely on this being the node the
        // tag belongs to.
        return (Node) nodes.getLast();
    }

    /**
     * Builds the card's entry event and makes it current. Type 0 takes its URL from k, 1 from
     * ontimer and 2 from onenterbackward. A found URL becomes an Action with method 2, and types 1
     * and 2 get a delay of 100 when none is set.
     */
    private void createEvent(byte type) {
        Event node = new Event();
        node.setCardName(cardName);
        String url = null;
        if (type == 0) {
            url = (String) attributes.get(cardAttributes[6]);
        } else if (type == 1) {
            url = (String) attributes.get(cardAttributes[5]);
        } else if (type == 2) {
            url = (String) attributes.get(cardAttributes[4]);
        }
        if (url != null) {
            Action action = new Action();
            action.setUrl(url);
            action.setMethod((byte) 2);
            node.addAction(action);
        }
        if (type == 1 || type == 2) {
            if (node.getDelay() < 0) {
                node.setDelay(100);
            }
        }
        event = node;
        attributes.clear();
    }

    /**
     * Writes the tag as text, in the form <name key=value ...>, without quotes and in the table's
     * enumeration order, not source order. For example, <foo bar="x"> becomes <foo bar=x>. Nothing
     * is written when no list exists yet.
     */
    private void emitRawTag(boolean emptyTag) {
        if (nodes == null) {
            return;
        }
        StringBuffer text = new StringBuffer();

        text.append('<');
        text.append(currentTag);
        //处理属性
        if (attributes != null && attributes.size() > 0) {
            Enumeration keys = attributes.keys();
            Enumeration values = attributes.elements();

            while (keys.hasMoreElements()) {
                text.append(' ');
                text.append((String) keys.nextElement());
                text.append('=');
                text.append((String) values.nextElement());
            }

            attributes.clear();
        }

        text.append('>');
        TextNode node = new TextNode();
        node.setAlign(align);
        node.setCardName(cardName);
        node.setText(text.toString());
        nodes.add(node);
    }

    private void closeCard() {

        // 如果卡片中没有内容，加入一个空文本节点
        if (nodes.size() == 0) {
            // An empty card gets one empty TextNode, so a closed card's list is never empty.
            nodes.add(new TextNode());
        }

        currentTag = "";
        inCard = false;
    }

    /**
     * Get generated card nodes
     *
     * @return ItemList
     */
    synchronized public ItemList getNodes() {
        // Null after end(), since reset clears the list.
        return nodes;
    }

    /**
     * End parsing
     */
    synchronized public void end() {
        // Releases the tokenizer only on the first call while the parser is running. The state is
        // reset on every call.
        if (running) {
            running = false;
            tokenizer.release();
        }
        reset();
    }

    /**
     * Reset
     */

    synchronized private void reset() {
        attributes.clear();
        // Sets the tag name, card name and title to null, not to empty strings as the constructor
        // does.
        currentTag = null;
        align = 1;
        cardName = null;
        title = null;

        nodes = null;
        anchor = null;
    }

    /**
     * Get Title
     *
     * @return String
     */
    synchronized public String getTitle() {
        return title;
    }

    /**
     * setup text stream
     *
     * @param input    InputStream
     * @param encoding String
     */
    synchronized public void loadStream(InputStream input, String encoding) throws ParseException {
        /*
         * 将输入流交给tokenizer
         */

        // 存放流引用，以后可供close
        this.input = input;

        if (tokenizer == null) {
            tokenizer = new Tokenizer();
        }
        // The encoding goes to the tokenizer unchanged, and a ParseException from opening reaches
        // the caller.
        tokenizer.open(input, encoding);
    }

    /**
     * 存放输入流引用
     */
    private InputStream input;
}
