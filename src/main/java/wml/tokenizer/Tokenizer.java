package wml.tokenizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * XML pull tokenizer, the one markup reader of the program: wml.parser.WmlParser reads it through
 * Token, the script engine through app.wml.ParseContext (a subclass with its own names and event
 * numbers).
 * <p/>
 * open(in, encoding) starts on a stream (a null encoding is the platform default). next() reads
 * the next event and returns it: 1 end of document, 2 start tag, 3 end tag, 4 text; getEventType()
 * repeats it (0 before the first next()). On tags: getName(), getAttributeCount(),
 * getAttributeName(i), getAttributeValue(i). On text: getText(), skipWhitespace() (true when the
 * text is whitespace only) and isCdata() (a CDATA section, taken as written).
 * <p/>
 * Entities (&lt; &gt; &amp; &quot; &apos; &nbsp; &shy; &#n; &#xh;) are decoded in text and
 * attribute values; an unknown or unterminated one stays as written. A self-closing tag (br/)
 * gives a start tag and then an end tag. Comments, processing instructions and DOCTYPE are
 * skipped. Markup cut off by the end of the stream ends the document. release() drops the stream.
 */
public class Tokenizer implements Token {
    private static final String[] ENTITIES = { "lt", "gt", "amp", "quot", "apos", "nbsp", "shy" };
    private static final char[] ENTITY_CHARS = { '<', '>', '&', '"', '\'', '\u00a0', '\u00ad' };

    private Reader reader;
    private char[] buffer;
    private int position;
    private int limit;

    private int eventType;
    private String name;
    private String text;
    private boolean cdata;
    private String[] attributeNames = new String[8];
    private String[] attributeValues = new String[8];
    private int attributeCount;

    // Name of a self-closing tag whose end tag is the next event
    private String pendingEnd;

    public void open(InputStream input, String encoding) throws ParseException {
        if (input == null) {
            throw new ParseException("no input");
        }
        try {
            reader = encoding == null ? new InputStreamReader(input) : new InputStreamReader(input, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new ParseException("unsupported encoding " + encoding);
        }
        if (buffer == null) {
            buffer = new char[1024];
        }
        position = 0;
        limit = 0;
        eventType = 0;
        name = null;
        text = null;
        cdata = false;
        attributeCount = 0;
        pendingEnd = null;
    }

    public int next() throws ParseException, IOException {
        attributeCount = 0;
        text = null;
        cdata = false;
        if (pendingEnd != null) {
            name = pendingEnd;
            pendingEnd = null;
            return eventType = 3;
        }
        name = null;
        // a byte order mark is not text
        if (eventType == 0 && peek() == 0xfeff) {
            read();
        }
        while (true) {
            int c = peek();
            if (c == -1) {
                return eventType = 1;
            }
            if (c != '<') {
                text = readText(null);
                return eventType = 4;
            }
            read();
            c = peek();
            if (c == '/') {
                read();
                name = readName();
                readUntil(">");
                return eventType = 3;
            } else if (c == '?') {
                readUntil("?>");
            } else if (c == '!') {
                read();
                c = peek();
                if (c == '-') {
                    readUntil("-->");
                } else if (c == '[') {
                    readUntil("[CDATA[");
                    text = readUntil("]]>");
                    cdata = true;
                    return eventType = 4;
                } else {
                    skipDeclaration();
                }
            } else if (isNameChar(c)) {
                readStartTag();
                return eventType = 2;
            } else if (c == -1) {
                return eventType = 1;
            } else {
                // a '<' that starts no markup is text
                text = readText("<");
                return eventType = 4;
            }
        }
    }

    public int getEventType() {
        return eventType;
    }

    public String getName() {
        return name;
    }

    public int getAttributeCount() {
        return attributeCount;
    }

    public String getAttributeName(int index) {
        return attributeNames[index];
    }

    public String getAttributeValue(int index) {
        return attributeValues[index];
    }

    public String getText() {
        return text;
    }

    public boolean isCdata() {
        return cdata;
    }

    public boolean skipWhitespace() throws ParseException {
        if (eventType != 4) {
            throw new ParseException("no text at event " + eventType);
        }
        for (int i = text.length() - 1; i >= 0; i--) {
            if (text.charAt(i) > ' ') {
                return false;
            }
        }
        return true;
    }

    public void release() {
        reader = null;
        buffer = null;
        position = 0;
        limit = 0;
        pendingEnd = null;
    }

    private int peek() throws IOException {
        if (position == limit) {
            if (reader == null) {
                return -1;
            }
            position = 0;
            limit = reader.read(buffer, 0, buffer.length);
            if (limit <= 0) {
                limit = 0;
                return -1;
            }
        }
        return buffer[position];
    }

    private int read() throws IOException {
        int c = peek();
        if (c != -1) {
            position++;
        }
        return c;
    }

    private void readStartTag() throws IOException {
        name = readName();
        while (true) {
            skipSpace();
            int c = peek();
            if (c == -1) {
                return;
            }
            if (c == '>') {
                read();
                return;
            }
            if (c == '/') {
                read();
                if (peek() == '>') {
                    read();
                    pendingEnd = name;
                    return;
                }
                continue;
            }
            String attribute = readName();
            if (attribute.length() == 0) {
                // a stray character such as a quote
                read();
                continue;
            }
            skipSpace();
            String value = "";
            if (peek() == '=') {
                read();
                skipSpace();
                value = readValue();
            }
            if (attributeCount == attributeNames.length) {
                String[] names = new String[attributeCount * 2];
                String[] values = new String[attributeCount * 2];
                System.arraycopy(attributeNames, 0, names, 0, attributeCount);
                System.arraycopy(attributeValues, 0, values, 0, attributeCount);
                attributeNames = names;
                attributeValues = values;
            }
            attributeNames[attributeCount] = attribute;
            attributeValues[attributeCount++] = value;
        }
    }

    private String readName() throws IOException {
        StringBuffer sb = new StringBuffer();
        while (isNameChar(peek())) {
            sb.append((char) read());
        }
        return sb.toString();
    }

    private static boolean isNameChar(int c) {
        return c > ' ' && c != '>' && c != '/' && c != '=' && c != '<' && c != '"' && c != '\'';
    }

    private void skipSpace() throws IOException {
        int c;
        while ((c = peek()) != -1 && c <= ' ') {
            read();
        }
    }

    // Text up to the next '<' (not read), entities decoded
    private String readText(String prefix) throws IOException {
        StringBuffer sb = new StringBuffer();
        if (prefix != null) {
            sb.append(prefix);
        }
        int c;
        while ((c = peek()) != -1 && c != '<') {
            read();
            append(sb, c);
        }
        return sb.toString();
    }

    // A quoted value up to its closing quote, or an unquoted one up to a space or '>'
    private String readValue() throws IOException {
        StringBuffer sb = new StringBuffer();
        int quote = peek();
        int c;
        if (quote == '"' || quote == '\'') {
            read();
            while ((c = read()) != -1 && c != quote) {
                append(sb, c);
            }
        } else {
            while ((c = peek()) > ' ' && c != '>') {
                read();
                append(sb, c);
            }
        }
        return sb.toString();
    }

    private void append(StringBuffer sb, int c) throws IOException {
        if (c != '&') {
            sb.append((char) c);
            return;
        }
        int start = sb.length();
        sb.append('&');
        while (sb.length() - start < 10 && ((c = peek()) == '#' || (c >= '0' && c <= '9')
                || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
            sb.append((char) read());
        }
        if (peek() != ';') {
            return;
        }
        int decoded = decode(sb.toString().substring(start + 1));
        if (decoded == -1) {
            return;
        }
        read();
        sb.setLength(start);
        if (decoded > 0xffff) {
            decoded -= 0x10000;
            sb.append((char) (0xd800 + (decoded >> 10)));
            sb.append((char) (0xdc00 + (decoded & 0x3ff)));
        } else {
            sb.append((char) decoded);
        }
    }

    // The character an entity name stands for, or -1
    private static int decode(String entity) {
        if (entity.startsWith("#")) {
            int value;
            try {
                if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    value = Integer.parseInt(entity.substring(2), 16);
                } else {
                    value = Integer.parseInt(entity.substring(1));
                }
            } catch (NumberFormatException e) {
                return -1;
            }
            return value < 0 || value > 0x10ffff ? -1 : value;
        }
        for (int i = 0; i < ENTITIES.length; i++) {
            if (ENTITIES[i].equals(entity)) {
                return ENTITY_CHARS[i];
            }
        }
        return -1;
    }

    // Reads past the next occurrence of end and returns what came before it
    private String readUntil(String end) throws IOException {
        StringBuffer sb = new StringBuffer();
        int n = end.length();
        int c;
        while ((c = read()) != -1) {
            sb.append((char) c);
            int length = sb.length();
            if (length >= n) {
                int i = 0;
                while (i < n && sb.charAt(length - n + i) == end.charAt(i)) {
                    i++;
                }
                if (i == n) {
                    sb.setLength(length - n);
                    break;
                }
            }
        }
        return sb.toString();
    }

    // <!DOCTYPE ...> and the like, with a bracketed internal subset
    private void skipDeclaration() throws IOException {
        int depth = 0;
        int c;
        while ((c = read()) != -1) {
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '>' && depth <= 0) {
                return;
            }
        }
    }
}
