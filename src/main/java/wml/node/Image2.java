package wml.node;

/**
 * W/ML Image marks
 */
public final class Image2 extends Node {
    public Image2() {
        kind = 3; // img
    }
}
