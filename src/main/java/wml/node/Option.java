package wml.node;

/**
 * W/ML Option marks, kept in a Select's option list
 */
public final class Option {
}
