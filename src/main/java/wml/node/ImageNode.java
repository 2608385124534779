package wml.node;

/**
 * WML Image marks
 */
public final class ImageNode extends Node {
    public ImageNode() {
        kind = 3; // img
    }
}
