package wml.tokenizer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pull interface of the markup tokenizer as wml.parser.WmlParser reads it. Events: 0 before the
 * first next(), 1 end of document, 2 start tag, 3 end tag, 4 text.
 */
public interface Token {
    void open(InputStream input, String encoding) throws ParseException;

    int next() throws ParseException, IOException;

    int getEventType();

    String getName();

    int getAttributeCount();

    String getAttributeName(int index);

    String getAttributeValue(int index);

    String getText();

    boolean skipWhitespace() throws ParseException;

    void release();
}
