package wml.node;

/**
 * WML Option marks, kept in a Select's option list
 */
public final class Option {
}
