package wml.node;

/**
 * A node of a parsed WML card. kind: 1 link, 2 text, 3 image, 4 input, 5 select, 6 action,
 * 7 event. The break is what follows the node: 0 none, 1 a line break (br), 2 a paragraph (p).
 */
public abstract class Node {
    protected byte kind;
    private byte align;
    private String cardName;
    private int breakType;

    public final int getKind() {
        return kind;
    }

    public final byte getAlign() {
        return align;
    }

    public final void setAlign(byte align) {
        this.align = align;
    }

    public final String getCardName() {
        return cardName;
    }

    public final void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public final int getBreak() {
        return breakType;
    }

    public final void setBreak(int breakType) {
        this.breakType = breakType;
    }
}
