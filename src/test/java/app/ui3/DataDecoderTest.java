/*
 * Round-trips a short text of ASCII and UTF-8 bytes through the JDK's GZIPOutputStream and back
 * through DataDecoder.decode, once at no compression and once at the fastest level, so the decoder
 * must read both stored and compressed deflate blocks.
 */
package app.ui3;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class DataDecoderTest {

    private static byte[] gzip(byte[] data, final int level) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // GZIPOutputStream has no constructor that takes a level, so an instance initializer in an
        // anonymous subclass sets it on the protected deflater before any byte is written.
        GZIPOutputStream out = new GZIPOutputStream(bos) {
            {
                def.setLevel(level);
            }
        };
        out.write(data);
        // close finishes the deflate stream and writes the gzip trailer; taking the bytes before
        // it would hand decode a truncated member.
        out.close();
        return bos.toByteArray();
    }

    @Test
    public void decodesStoredAndFixedHuffmanBlocks() throws Exception {
        byte[] plain = "abcabcabc 短文".getBytes("UTF-8");
        assertArrayEquals(plain, DataDecoder.decode(gzip(plain, Deflater.NO_COMPRESSION)));
        assertArrayEquals(plain, DataDecoder.decode(gzip(plain, Deflater.BEST_SPEED)));
    }
}
