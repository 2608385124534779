/*
 * Checks that FrameBuffer.resolveUrl keeps an absolute https link's host and path as given while
 * turning its &amp; into &.
 */
package app.reader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrameBufferTest {

    @Test
    public void anAbsoluteSecureLinkIsKeptAsItIs() {
        assertEquals("https://partner.example/b.jsp?bid=1&cid=2",
                FrameBuffer.resolveUrl("http://reader.example/book30/Auto", "https://partner.example/b.jsp?bid=1&amp;cid=2"));
    }
}
