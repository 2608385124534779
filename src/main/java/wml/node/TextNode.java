/*
 * A node of kind 2 that carries a text string. The parser uses it for page text, do labels and
 * unsupported tags written out as text.
 */
package wml.node;

/**
 * WML文本节点
 */
public final class TextNode extends Node {
    private String text;

    public TextNode() {
        kind = 2; // text
    }

    public final String getText() {
        return text;
    }

    public final void setText(final String text) {
        this.text = text;
    }

}
