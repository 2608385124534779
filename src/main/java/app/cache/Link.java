/*
 * Value object holding a type byte plus either a text or an int coordinate array, depending on the
 * constructor used; the other field stays null.
 */
package app.cache;

public final class Link {

	private byte type;

	private String text;

	private int[] coords;

	public Link() {
	}

	public Link(byte type, String text) {
		this.type = type;
		this.text = text;
	}

	public Link(byte type, int[] coords) {
		this.type = type;
		this.coords = coords;
	}

	public final byte getType() {
		return type;
	}

	public final String getText() {
		return text;
	}

	public final int[] getCoords() {
		return coords;
	}
}
