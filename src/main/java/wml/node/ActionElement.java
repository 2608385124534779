package wml.node;

/**
 * A link (a): its URL and the node it shows, text or an image.
 */
public class ActionElement extends Node {
    private String url;
    private Node node;

    public ActionElement() {
        kind = 1; // a
    }

    public final void addNode(Node node) {
        this.node = node;
    }

    public final Node getNode() {
        return node;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }
}
