package wml.node;

import app.ui3.ItemList;

/**
 * A task (anchor, do, go): a link with a method, 1 post or 2 get, and the postfields it sends.
 */
public final class Action extends ActionElement {
    private byte method;
    private ItemList postFields = new ItemList(5);

    public Action() {
        kind = 6; // action
    }

    public final byte getMethod() {
        return method;
    }

    public final void setMethod(byte method) {
        this.method = method;
    }

    public final void addPostField(PostField field) {
        postFields.add(field);
    }

    public final ItemList getPostFields() {
        return postFields;
    }
}
