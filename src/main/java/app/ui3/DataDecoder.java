/*
 * Inflates a gzip member in memory: decode checks the magic bytes and method, skips the optional
 * header fields its flag bits mark, then runs one decoder over the rest. inflate reads block
 * headers until the final-block bit. Each Huffman block builds canonical tables with table, and
 * codes turns their symbols into output. Every bit comes through bits, least significant first,
 * from the shared pos, bitBuf and bitCount, and put appends to an output array that doubles as it
 * fills. The eight-byte trailer is never read.
 */
package app.ui3;

import java.io.IOException;

/**
 * Decodes text records of encoding 1: a gzip member (RFC 1952) whose body is DEFLATE data
 * (RFC 1951) with stored, fixed-Huffman and dynamic-Huffman blocks.
 */
public final class DataDecoder {

    /**
     * Length symbol 257+i copies LENGTH_BASE[i] plus LENGTH_EXTRA[i] extra bits; symbol 265 (i 8)
     * gives 11 or 12.
     */
    private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35,
            43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4,
            4, 4, 4, 5, 5, 5, 5, 0 };
    /**
     * Distance code d is DIST_BASE[d] plus DIST_EXTRA[d] extra bits; code 4 gives 5 or 6.
     */
    private static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257,
            385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
    private static final int[] DIST_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9,
            10, 10, 11, 11, 12, 12, 13, 13 };
    /**
     * Order in which a dynamic header sends the code-length code lengths.
     */
    private static final int[] CODE_LENGTH_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14,
            1, 15 };

    /**
     * pos is the next unread input byte, and bitBuf holds bitCount bits already taken from earlier
     * bytes, lowest first.
     */
    private final byte[] in;
    private int pos;
    private int bitBuf;
    private int bitCount;
    /**
     * Output grows by doubling in put, and outLen is its used length.
     */
    private byte[] out = new byte[1024];
    private int outLen;

    private DataDecoder(byte[] in, int pos) {
        this.in = in;
        this.pos = pos;
    }

    /** The inflated bytes of a gzip member. */
    public static byte[] decode(byte[] data) throws IOException {
        // Eighteen bytes is the ten-byte fixed header plus the eight-byte trailer; byte 2 must be
        // method 8, deflate.
        if (data.length < 18 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b || data[2] != 8) {
            throw new IOException("not gzip");
        }
        int flags = data[3] & 0xff;
        int p = 10;
        if ((flags & 4) != 0) {
            // A set FEXTRA bit (4) is followed by a little-endian two-byte length and that many
            // bytes.
            p += 2 + ((data[p] & 0xff) | (data[p + 1] & 0xff) << 8);
        }
        if ((flags & 8) != 0) {
            // FNAME (8) and FCOMMENT (16) are zero-terminated strings, skipped with their
            // terminator.
            while (data[p++] != 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (data[p++] != 0) {
            }
        }
        if ((flags & 2) != 0) {
            p += 2;
        }
        DataDecoder d = new DataDecoder(data, p);
        d.inflate();
        // The result is trimmed to outLen, so it has no spare capacity.
        byte[] result = new byte[d.outLen];
        System.arraycopy(d.out, 0, result, 0, d.outLen);
        return result;
    }

    private void inflate() throws IOException {
        int last;
        do {
            last = bits(1);
            int type = bits(2);
            if (type == 0) {
                stored();
            } else if (type == 1) {
                // Fixed-Huffman code lengths: literals 0–143 take 8 bits, 144–255 take 9, 256–279
                // take 7 and 280–287 take 8. Slots 288 onward hold the 30 distance codes at 5
                // bits.
                int[] lengths = new int[320];
                for (int i = 0; i < 288; i++) {
                    lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
                }
                for (int i = 288; i < 320; i++) {
                    lengths[i] = 5;
                }
                codes(table(lengths, 0, 288), table(lengths, 288, 30));
            } else if (type == 2) {
                dynamic();
            } else {
                throw new IOException("bad block");
            }
        } while (last == 0);
    }

    private void stored() throws IOException {
        // bits only loads a byte when it needs more bits, so at most 7 bits remain buffered, all
        // from a byte before pos. Clearing them aligns to the byte boundary without moving pos.
        bitBuf = 0;
        bitCount = 0;
        if (pos + 4 > in.length) {
            throw new IOException("truncated");
        }
        int len = (in[pos] & 0xff) | (in[pos + 1] & 0xff) << 8;
        // Skips LEN and its complement NLEN; only LEN is used.
        pos += 4;
        if (pos + len > in.length) {
            throw new IOException("truncated");
        }
        for (int i = 0; i < len; i++) {
            put(in[pos++]);
        }
    }

    private void dynamic() throws IOException {
        // Header counts: 257–288 literal/length lengths, 1–32 distance lengths, 4–19 code-length
        // lengths. Unsent code-length entries stay 0.
        int nLit = bits(5) + 257;
        int nDist = bits(5) + 1;
        int nCode = bits(4) + 4;
        int[] lengths = new int[19];
        for (int i = 0; i < nCode; i++) {
            lengths[CODE_LENGTH_ORDER[i]] = bits(3);
        }
        int[][] codeTable = table(lengths, 0, 19);
        // Literal and distance lengths are read into one array, so a repeat run may cross from one
        // into the other.
        int[] all = new int[nLit + nDist];
        for (int i = 0; i < all.length;) {
            int sym = symbol(codeTable);
            if (sym < 16) {
                all[i++] = sym;
                continue;
            }
            int repeat;
            int value = 0;
            // Symbol 16 repeats the previous length 3–6 times, 17 writes 3–10 zeros, and 18 writes
            // 11–138 zeros.
            if (sym == 16) {
                if (i == 0) {
                    throw new IOException("bad lengths");
                }
                value = all[i - 1];
                repeat = 3 + bits(2);
            } else if (sym == 17) {
                repeat = 3 + bits(3);
            } else {
                repeat = 11 + bits(7);
            }
            if (i + repeat > all.length) {
                throw new IOException("bad lengths");
            }
            while (repeat-- > 0) {
                all[i++] = value;
            }
        }
        codes(table(all, 0, nLit), table(all, nLit, nDist));
    }

    private void codes(int[][] lit, int[][] dist) throws IOException {
        while (true) {
            int sym = symbol(lit);
            if (sym < 256) {
                put((byte) sym);
            } else if (sym == 256) {
                return;
            } else {
                sym -= 257;
                if (sym >= 29) {
                    throw new IOException("bad length");
                }
                int len = LENGTH_BASE[sym] + bits(LENGTH_EXTRA[sym]);
                int d = symbol(dist);
                if (d >= 30) {
                    throw new IOException("bad distance");
                }
                int distance = DIST_BASE[d] + bits(DIST_EXTRA[d]);
                if (distance > outLen) {
                    throw new IOException("bad distance");
                }
                // Copies byte by byte, so a copy can overlap its own output: distance 1 with
                // length 5 writes the last byte five more times.
                for (int i = 0; i < len; i++) {
                    put(out[outLen - distance]);
                }
            }
        }
    }

    /**
     * Canonical Huffman table: [0] counts per code length, [1] symbols sorted by code.
     */
    private static int[][] table(int[] lengths, int off, int n) {
        // count[0] first tallies unused symbols. The len == 1 case keeps those out of offs, and
        // the tally is cleared before returning so decoding skips them. For lengths {2,1,3,3},
        // count[1..3] is 1,1,2, offs[1..3] is 0,1,2, and symbols comes out [1,0,2,3].
        int[] count = new int[16];
        int[] symbols = new int[n];
        for (int i = 0; i < n; i++) {
            count[lengths[off + i]]++;
        }
        int[] offs = new int[16];
        for (int len = 1; len < 16; len++) {
            offs[len] = offs[len - 1] + (len == 1 ? 0 : count[len - 1]);
        }
        for (int i = 0; i < n; i++) {
            if (lengths[off + i] != 0) {
                symbols[offs[lengths[off + i]]++] = i;
            }
        }
        count[0] = 0;
        return new int[][] { count, symbols };
    }

    /**
     * Reads a code one bit at a time, most significant first. first is the smallest code of the
     * current length, and the index-th symbol starts that length's codes. With the table above,
     * bits 1,0 give code 2 at length 2, where first is 2, so the symbol is 0.
     */
    private int symbol(int[][] t) throws IOException {
        int[] count = t[0];
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len < 16; len++) {
            code |= bits(1);
            int c = count[len];
            if (code - c < first) {
                return t[1][index + (code - first)];
            }
            index += c;
            first += c;
            first <<= 1;
            code <<= 1;
        }
        throw new IOException("bad code");
    }

    private int bits(int need) throws IOException {
        while (bitCount < need) {
            if (pos >= in.length) {
                throw new IOException("truncated");
            }
            bitBuf |= (in[pos++] & 0xff) << bitCount;
            bitCount += 8;
        }
        // Takes the low need bits: with bitBuf 0b10110, bits(3) returns 6 and leaves 0b10.
        int v = bitBuf & ((1 << need) - 1);
        bitBuf >>>= need;
        bitCount -= need;
        return v;
    }

    private void put(byte b) {
        if (outLen == out.length) {
            byte[] bigger = new byte[out.length * 2];
            System.arraycopy(out, 0, bigger, 0, outLen);
            out = bigger;
        }
        out[outLen++] = b;
    }
}
