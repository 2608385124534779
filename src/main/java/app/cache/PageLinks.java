/*
 * Result holder for PageIndex.parseLinks: previous and next links from group roles 1 and 2, a left
 * list of parsed role 3 links, and a right list of role 4 coordinate links that may hold nulls.
 */
package app.cache;

import app.ui3.ItemList;

public final class PageLinks {

	private Link prevLink;

	private Link nextLink;

	private ItemList leftLinks;

	private ItemList rightLinks;

	public final Link getPrevLink() {
		return prevLink;
	}

	public final void setPrevLink(Link prevLink) {
		this.prevLink = prevLink;
	}

	public final Link getNextLink() {
		return nextLink;
	}

	public final void setNextLink(Link nextLink) {
		this.nextLink = nextLink;
	}

	public final ItemList getLeftLinks() {
		return leftLinks;
	}

	public final void setLeftLinks(ItemList leftLinks) {
		this.leftLinks = leftLinks;
	}

	public final ItemList getRightLinks() {
		return rightLinks;
	}

	public final void setRightLinks(ItemList rightLinks) {
		this.rightLinks = rightLinks;
	}
}
