/*
 * Converts a list of parsed WML nodes into display items: links, text blocks, input fields and
 * submit forms. buildItems walks the nodes in order, turns only those the filter accepts into
 * items, and adds break spacers. On book pages, runs of long text are merged into one TextPage
 * through flushBuffer, which appends to the same items field that buildItems sets to a new list at
 * the start of each call. Action URLs are rewritten to the cmread scheme.
 */
package app.menu;

import app.filter.ElementFilter;
import app.reader2.InputField;
import app.reader2.InputItem;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.SubmitItem;
import app.reader2.TextBlock;
import app.reader2.TextPage;
import app.store.UrlUtil;
import app.ui3.ItemList;
import wml.node.Action;
import wml.node.ActionElement;
import wml.node.Input;
import wml.node.Node;
import wml.node.PostField;
import wml.node.TextNode;

public final class MenuBuilder {
    private static MenuBuilder instance;
    /**
     * Output list of the current buildItems call. flushBuffer appends to it, so it is valid only
     * after buildItems has reset it.
     */
    private ItemList items;

    private MenuBuilder() {
    }

    public static MenuBuilder getInstance() {
        if (instance == null) {
            instance = new MenuBuilder();
        }
        return instance;
    }

    /**
     * source must hold Node objects, and url decides whether long text is gathered into pages.
     */
    public final ItemList buildItems(ItemList source, ElementFilter filter, String name, String url) {
        this.items = new ItemList();
        int count = source.size();
        StringBuffer buffer = null;

        for (int index = 0; index < count; index++) {
            MenuItem item = null;
            Node node = (Node) source.get(index);
            boolean accepted;

            if ((accepted = filter.accepts(node))) {
                switch (node.getKind()) {
                    case 1: {
                        ActionElement element = (ActionElement) node;
                        Node target = element.getNode();
                        // Only a link whose child is a text node (kind 2) becomes a LinkItem.
                        // Other accepted links yield no item but still flush the buffer on book
                        // pages.
                        if (target.getKind() == 2) {
                            TextNode text = (TextNode) element.getNode();
                            LinkItem link = new LinkItem();
                            link.url = toCmreadUrl(element.getUrl());
                            link.text = text.getText();
                            link.displayMode = 1;
                            item = link;
                        }
                        break;
                    }
                    case 2: {
                        TextNode text = (TextNode) node;
                        TextBlock block = new TextBlock();
                        block.displayMode = 1;
                        block.text = text.getText();
                        item = block;
                        break;
                    }
                    case 4: {
                        Input input = (Input) node;
                        InputField field = new InputField();
                        field.paramName = input.getName();
                        String format = input.getFormat();
                        field.minWidth = input.getSize();
                        if (format != null) {
                            // A "*N" format gives inputType 3, and any other format keeps the
                            // field's default type. Without a format, input type 0 maps to 1 and
                            // anything else to 2.
                            if (format.equals("*N")) {
                                field.inputType = 3;
                            }
                        } else {
                            field.inputType = (byte) (input.getType() == 0 ? 1 : 2);
                        }
                        // The input's size also serves as the minimum height.
                        field.minHeight = field.minWidth;
                        field.value = input.getValue();
                        field.displayMode = 1;
                        item = field;
                        break;
                    }
                    case 6: {
                        ActionElement element = (ActionElement) node;
                        Action action = (Action) node;
                        TextNode text = null;
                        if (action.getNode().getKind() == 2) {
                            text = (TextNode) action.getNode();
                        }
                        // As for a link, a form is made only when the action wraps a text node.
                        if (text == null) {
                            break;
                        }
                        ItemList fields = action.getPostFields();
                        SubmitItem submit = new SubmitItem();
                        submit.itemType = 6;
                        submit.text = text.getText();
                        submit.url = toCmreadUrl(element.getUrl());
                        submit.usePost = action.getMethod();
                        if (fields != null) {
                            int size = fields.size();
                            submit.fields = new String[size][2];
                            // Each post field becomes a name/value row, in the order the action
                            // lists them.
                            for (int j = 0; j < size; j++) {
                                PostField field = (PostField) fields.get(j);
                                submit.fields[j][0] = field.getName();
                                submit.fields[j][1] = field.getValue();
                            }
                        }
                        submit.displayMode = 1;
                        item = submit;
                        break;
                    }
                }

                // Long text blocks are collected into one page, separated by '§'
                if (item != null && item.itemType == 1 && UrlUtil.isBookUrl(url)) {
                    TextBlock block = (TextBlock) item;
                    String content = block.text;
                    // A block of 11 or more characters is held back, so two such blocks A and B
                    // become the single page text "A§B§". A shorter block, or any other accepted
                    // node on a book page, flushes the buffer first, so the page lands before it.
                    if (content != null && content.length() > 10) {
                        if (buffer == null) {
                            buffer = new StringBuffer();
                        }
                        buffer.append(content);
                        buffer.append("§");
                        item = null;
                    } else if (buffer != null) {
                        buffer = flushBuffer(buffer);
                    }
                } else if (buffer != null && UrlUtil.isBookUrl(url)) {
                    buffer = flushBuffer(buffer);
                }

                if (item != null) {
                    this.items.add(item);
                }
            }

            int breakType;
            InputItem spacer = null;
            if ((breakType = node.getBreak()) > 0) {
                spacer = new InputItem();
                spacer.markerType = 1;
                spacer.markerValue = 1;
            }

            if (this.items.size() > 0) {
                MenuItem last = (MenuItem) this.items.get(this.items.size() - 1);
                // A node followed by a break (br or p) gets a spacer after it, even if the filter
                // rejected the node. The spacer is skipped when the list is empty or when its last
                // item has type 8.
                if (spacer != null && 8 != last.itemType) {
                    this.items.add(spacer);
                }
            }
        }
        // Text still collected at the end of the page becomes its last page.
        if (buffer != null) {
            flushBuffer(buffer);
        }

        return this.items;
    }

    /**
     * Appends the collected text as a TextPage followed by a 1/1 spacer, and returns null so the
     * caller clears its buffer in the same assignment.
     */
    private StringBuffer flushBuffer(StringBuffer buffer) {
        TextPage page = new TextPage();
        page.displayMode = 1;
        page.text = buffer.toString();
        this.items.add(page);
        InputItem spacer = new InputItem();
        spacer.markerType = 1;
        spacer.markerValue = 1;
        this.items.add(spacer);
        return null;
    }

    // Turns an http(s) URL into the cmread scheme unless it already uses it
    private static String toCmreadUrl(String url) {
        if (-1 != url.indexOf("cmread://")) {
            return url;
        }
        StringBuffer buffer = new StringBuffer("cmread");
        if (url.startsWith("https")) {
            buffer.append(url.substring(5));
        } else if (url.startsWith("http")) {
            buffer.append(url.substring(4));
        } else {
            buffer.append(url);
        }
        return buffer.toString();
    }
}
