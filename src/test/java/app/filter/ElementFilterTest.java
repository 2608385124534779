/*
 * Builds PageLinks rules by hand and checks, node by node, which nodes of a flat page
 * ElementFilter.accepts.
 */
package app.filter;

import static org.junit.Assert.*;

import app.cache.Link;
import app.cache.PageLinks;
import app.ui3.ItemList;
import org.junit.Test;
import wml.node.ActionElement;
import wml.node.Input;
import wml.node.Node;
import wml.node.TextNode;

public class ElementFilterTest {
    private static TextNode text(String s) {
        TextNode t = new TextNode();
        t.setText(s);
        return t;
    }

    private static ActionElement link(String caption) {
        ActionElement a = new ActionElement();
        a.addNode(text(caption));
        return a;
    }

    @Test
    public void headKeepsLeftRulesTailKeepsRightPositions() {
        // as PageIndex.parseLinks gives "t#Chapter", "a#Next", "a#Shelf" and "a#2,x"
        PageLinks rules = new PageLinks();
        rules.setPrevLink(new Link((byte) 2, "Chapter"));
        rules.setNextLink(new Link((byte) 1, "Next"));
        ItemList left = new ItemList();
        left.add(new Link((byte) 1, "Shelf"));
        rules.setLeftLinks(left);
        ItemList right = new ItemList();
        // A right rule given by a position, 2, instead of a caption.
        right.add(new Link((byte) 1, new int[] { 2 }));
        rules.setRightLinks(right);

        Input input = new Input();
        input.setName("kw");
        Node[] page = { link("Home"), link("Shelf"), text("Chapter 1"), text("body"), input,
                link("Next >"), link("Back"), text("(c)"), link("Contents") };
        // Home, which comes before the left rule's Shelf, is dropped, and everything from Shelf
        // through Next > is kept. After Next >, Back and (c) are dropped, while Contents, the
        // second link there, is kept.
        boolean[] kept = { false, true, true, true, true, true, false, false, true };

        ElementFilter filter = new ElementFilter(rules);
        for (int i = 0; i < page.length; i++) {
            assertEquals("node " + i, kept[i], filter.accepts(page[i]));
        }
    }
}
