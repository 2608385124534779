/*
 * Tests a pull tokenizer over WML text given as UTF-8 bytes. Each call to next returns a numeric
 * event, and the asserts pair them: 0 before the first call, 2 with a start tag's name, 3 with an
 * end tag's name, 4 with text, 1 after the root closes. The first test walks a document with
 * prolog, entities, a comment, a self-closing tag and CDATA. The second checks whitespace-only
 * text.
 */
package wml.tokenizer;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class TokenizerTest {
    /**
     * The string is encoded as UTF-8 and opened as "utf-8", so the CJK character in the test text
     * comes back unchanged.
     */
    private static Tokenizer open(String xml) throws Exception {
        Tokenizer t = new Tokenizer();
        t.open(new ByteArrayInputStream(xml.getBytes("UTF-8")), "utf-8");
        return t;
    }

    @Test
    public void eventsEntitiesAndSelfClosingTags() throws Exception {
        Tokenizer t = open("<?xml version=\"1.0\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"x\">"
                + "<card title='A &amp; B'>x &lt; y&#x4e0b;&nbsp;&bogus; &c<!-- note --><br/>"
                + "<a href=\"r.jsp?a=1&amp;b=2\">z</a><![CDATA[<b>]]></card>");
        assertEquals(0, t.getEventType());
        assertEquals(2, t.next());
        assertEquals("card", t.getName());
        assertEquals(1, t.getAttributeCount());
        assertEquals("title", t.getAttributeName(0));
        assertEquals("A & B", t.getAttributeValue(0));
        assertEquals(4, t.next());
        // &#x4e0b; and &nbsp; become characters, while the unknown &bogus; and a bare & without a
        // semicolon stay as written.
        assertEquals("x < y\u4e0b\u00a0&bogus; &c", t.getText());
        // the comment is skipped; <br/> gives a start and an end tag
        assertEquals(2, t.next());
        assertEquals("br", t.getName());
        assertEquals(3, t.next());
        assertEquals("br", t.getName());
        assertEquals(2, t.next());
        assertEquals("r.jsp?a=1&b=2", t.getAttributeValue(0));
        assertEquals(4, t.next());
        assertEquals(3, t.next());
        assertEquals("a", t.getName());
        assertEquals(4, t.next());
        assertEquals("<b>", t.getText());
        assertTrue(t.isCdata());
        assertEquals(3, t.next());
        assertEquals(1, t.next());
        assertEquals(1, t.getEventType());
    }

    @Test
    public void whitespaceTextAndWrongEvent() throws Exception {
        Tokenizer t = open("<p> \n\t</p>");
        t.next();
        // On a start tag, skipWhitespace throws ParseException instead of returning false.
        try {
            t.skipWhitespace();
            fail("a start tag has no text");
        } catch (ParseException expected) {
        }
        assertEquals(4, t.next());
        // Text of only a space, a newline and a tab gives true.
        assertTrue(t.skipWhitespace());
    }
}
