package wml.tokenizer;

/**
 * Thrown by the tokenizer when its input cannot be opened or read as markup.
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
