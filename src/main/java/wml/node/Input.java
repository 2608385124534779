/*
 * Holds one WML input field as a node of kind 4: its name, its initial value, a type byte, a size
 * and a format string. The parser sets all of these through the setters.
 */
package wml.node;

/**
 * WML Input marks
 */
public final class Input extends Node {
    private String name;
    private String value;

    /**
     * The parser stores 0 for type text or no type and 1 for any other type it accepts, which can
     * only be password.
     */
    private byte type;
    /**
     * Starts at 20. The parser overwrites it with the maxlength attribute, or with 255 when that
     * attribute parses to 0.
     */
    private int size;
    private String format;

    public final String getFormat() {
        return format;
    }

    public final void setFormat(final String format) {
        this.format = format;
    }

    public Input() {
        kind = 4; // input
        type = 0;
        size = 20;
    }

    public final byte getType() {
        return type;
    }

    public final void setType(final byte type) {
        this.type = type;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(final String value) {
        // A null value is stored as an empty string. After this call getValue never returns null;
        // before any call it is null.
        this.value = value == null ? "" : value;
    }

    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final int getSize() {
        return size;
    }

    public final void setSize(final int size) {
        this.size = size;
    }
}
