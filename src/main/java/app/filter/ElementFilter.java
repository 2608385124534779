package app.filter;

import app.cache.Link;
import app.cache.PageLinks;
import app.ui3.ItemList;
import wml.node.ActionElement;
import wml.node.Input;
import wml.node.Node;
import wml.node.TextNode;

/**
 * Picks the nodes of a partner WML page that MenuBuilder shows, by the page-index rules of the
 * page's group. accepts is called once per node in page order. The prev marker ends the head of
 * the page and the next marker starts its tail: both markers and all nodes between them are kept
 * (with no prev marker the page starts with that middle part). In the head only nodes matching a
 * left rule (tag and text) are kept; in the tail only nodes a right rule names by tag and
 * position (1 is the first node of that tag after the next marker).
 * A node matches tag#value when its tag is that of the rule and its text (link or anchor caption,
 * text, input name) contains value. Tags: a 1, t 2, input 3, anchor 4, img 5.
 */
public final class ElementFilter {
    private PageLinks links;

    // 0 head, 1 middle, 2 tail
    private int part;

    // Nodes of each tag seen in the tail
    private int[] tailCounts = new int[6];

    public ElementFilter(PageLinks links) {
        this.links = links;
        part = links.getPrevLink() == null ? 1 : 0;
    }

    public final boolean accepts(Node node) {
        byte tag = tagOf(node);
        if (part == 0) {
            if (matches(links.getPrevLink(), node, tag)) {
                part = 1;
                return true;
            }
            ItemList left = links.getLeftLinks();
            for (int i = 0; left != null && i < left.size(); i++) {
                if (matches((Link) left.get(i), node, tag)) {
                    return true;
                }
            }
            return false;
        }
        if (part == 1) {
            if (matches(links.getNextLink(), node, tag)) {
                part = 2;
            }
            return true;
        }
        int position = ++tailCounts[tag];
        ItemList right = links.getRightLinks();
        for (int i = 0; right != null && i < right.size(); i++) {
            Link link = (Link) right.get(i);
            if (link != null && link.getType() == tag) {
                int[] coords = link.getCoords();
                for (int j = 0; j < coords.length; j++) {
                    if (coords[j] == position) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean matches(Link link, Node node, byte tag) {
        if (link == null || link.getType() != tag || link.getText() == null) {
            return false;
        }
        String text = textOf(node);
        return text != null && text.indexOf(link.getText()) != -1;
    }

    // The page-index tag of a node kind: a 1, t 2, input 3, anchor 4, img 5, others 0
    private static byte tagOf(Node node) {
        switch (node.getKind()) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 4:
                return 3;
            case 6:
                return 4;
            case 3:
                return 5;
            default:
                return 0;
        }
    }

    private static String textOf(Node node) {
        if (node instanceof ActionElement) {
            Node child = ((ActionElement) node).getNode();
            return child instanceof TextNode ? ((TextNode) child).getText() : null;
        }
        if (node instanceof TextNode) {
            return ((TextNode) node).getText();
        }
        if (node instanceof Input) {
            return ((Input) node).getName();
        }
        return null;
    }
}
