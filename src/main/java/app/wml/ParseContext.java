package app.wml;

import app.expr.ExprException;
import wml.tokenizer.ParseException;
import wml.tokenizer.Tokenizer;

import java.io.IOException;
import java.io.InputStream;

/**
 * The script engine's view of wml.tokenizer.Tokenizer: the same tokenizer under the names
 * WmlParser and TagElement call, with text as event 6 and CDATA text as event 15.
 */
public final class ParseContext extends Tokenizer {

    public final void parse(InputStream stream, String encoding) throws ExprException {
        try {
            open(stream, encoding);
        } catch (ParseException e) {
            throw new ExprException(e.getMessage());
        }
    }

    public final int nextEvent() throws IOException {
        int event;
        try {
            event = next();
        } catch (ParseException e) {
            throw new IOException(e.getMessage());
        }
        if (event == 4) {
            return isCdata() ? 15 : 6;
        }
        return event;
    }

    public final String getTagName() {
        return getName();
    }

    public final String getUnescapedText() {
        return getText();
    }

    public final boolean isWhitespace() throws ExprException {
        try {
            return skipWhitespace();
        } catch (ParseException e) {
            throw new ExprException(e.getMessage());
        }
    }
}
