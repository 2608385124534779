/*
 * Holds one name and value pair from a postfield tag, which the parser attaches to an Action; it
 * has no other behaviour.
 */
package wml.node;

/**
 * 维护Postfield的名称和值。
 */
public final class PostField {
    private String name;
    private String value;

    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(final String value) {
        this.value = value;
    }
}
