/*
 * Lists, for each WML tag, the attribute names the parser looks up in its attribute table. The
 * parser reads these arrays by fixed position, such as cardAttributes[6] or inputAttributes[8].
 * The order inside each array is therefore part of the contract: inserting or reordering an entry
 * changes which attribute each parser branch reads.
 */
package wml.parser;

/**
 * 提供WML的属性
 */

public final class Attributes {
    /**
     * The parser reads index 1, title, as the deck title when it meets a wml tag.
     */
    static final public String[] wmlAttributes = { "lang", "title" };
    /**
     * The parser reads index 0 as both card name and title. It checks 6, 5 and 4, in that order,
     * to pick the card event, and reads 9 and 8 to build a record name.
     */
    static final public String[] cardAttributes = { "title",  // 0
            "newcontext", // 1
            "style", // 2
            "onenterforward", // 3
            "onenterbackward", // 4
            "ontimer",     // 5
            "k",	// 6
            "t",	// 7
            "c",	// 8
            "recordindex",	// 9
    };
    static final public String[] metaAttributes = { "http-equiv",  // 0
            "content", // 1
    };

    /**
     * Index 1 decides whether an input node is made at all, and index 5, not index 4, becomes the
     * node's size.
     */
    static final public String[] inputAttributes = { "name",  // 0
            "type", // 1
            "value", // 2
            "emptyok", // 3
            "size", // 4
            "maxlength", // 5
            "disabled", // 6
            "recordindex",    // 7
            "format",    // 8
    };
    /**
     * Only index 0 is looked up. Any align attribute is handled by the parser's attribute loop and
     * never reaches the table.
     */
    static final public String[] anchorAttributes = { "href", "align"

    };
    /**
     * Enumeration Go attributes
     */
    static final public String[] goAttributes = { "href",  // 0
            "method", // 1
            "sendreferer", // 2
    };

    /**
     * Enumeration Do attributes
     */
    static final public String[] doAttributes = { "type",  // 0
            "label", // 1
            "optional", // 2
    };
    static final public String[] postfieldAttributes = {
            "name",
            "value",
    };
    /**
     * Enumeration onevent attributes
     */
    static final public String[] oneventAttributes = { "type",  // 0
    };

    /**
     * Enumeration Timer attributes
     */
    static final public String[] timerAttributes = { "value",  // 0
    };

    /**
     * Enumeration Select attributes
     */
    static final public String[] selectAttributes = { "multiple",  // 0
            "name", // 1
            "size", // 2
            "recordindex", // 3
    };

    /**
     * Enumeration Options attributes
     */
    static final public String[] optionAttributes = {
            "onpick", // 0
            "value", // 1
            "selected", // 2
    };

    /**
     * The parser reads indexes 0, 1, 3, 4, 7 and 8. Width is index 4 and height is index 3.
     */
    static final public String[] imgAttributes = {
            "src", // 0
            "alt", // 1
            "align", // 2
            "height", // 3
            "width", // 4
            "vspace", // 5
            "hspace", // 6
            "islocal", //7
            "id",     //8
    };
}
