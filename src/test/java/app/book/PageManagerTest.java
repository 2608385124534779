/*
 * Checks how PageManager places inserted book pages, after EmulatorHarness prepares the platform
 * parts. One test checks that a second page inserted without keeping replaces the root and becomes
 * current. The other builds a small tree of kept and non-kept pages and checks child counts, the
 * current page and a kept page's parent.
 */
package app.book;

import static org.junit.Assert.*;

import org.junit.Test;

import midlet.EmulatorHarness;

public class PageManagerTest {

    @Test
    public void aPageOfTheRootsModeReplacesTheRootAndBecomesCurrent() {
        EmulatorHarness.useEmulatorParts();
        PageManager manager = new PageManager();
        BookPage first = new BookPage();
        first.setNodeKey("/book30/Auto?na=Book_Page&bookid=1&p=1&lS=0");
        manager.insertPage(first, false);
        BookPage next = new BookPage();
        next.setNodeKey("/book30/Auto?funid=4&bookid=1&p=1&lS=5");
        manager.insertPage(next, false);

        assertSame(next, manager.getRootPage());
        assertSame(next, manager.getCurrentPage());
    }

    /**
     * A page of a higher mode takes every lower-mode child of the current page, adjacent ones
     * too; a kept (prefetched) page of a lower mode is placed higher up, the current page stays.
     */
    @Test(timeout = 10000)
    public void childrenMoveUnderANewChildAndAKeptLowerPageClimbs() {
        EmulatorHarness.useEmulatorParts();
        PageManager manager = new PageManager();
        BookPage root = page(0, "/home");
        manager.insertPage(root, false);
        // Pages inserted with true are kept: they stay out of the current position while joining
        // the tree.
        manager.insertPage(page(1, "/a"), true);
        manager.insertPage(page(1, "/b"), true);
        BookPage child = page(2, "/c");
        manager.insertPage(child, false);
        // The two kept mode-1 pages end up under the mode-2 child, leaving the root with that
        // single child.
        assertEquals(1, root.getChildCount());
        assertEquals(2, child.getChildCount());

        BookPage partner = page(22, "/w");
        manager.insertPage(partner, false);
        BookPage kept = page(1, "/d");
        // After the mode-22 page is inserted, this kept mode-1 page lands under the root, and the
        // mode-22 page remains current.
        manager.insertPage(kept, true);
        assertSame(partner, manager.getCurrentPage());
        assertSame(root, kept.getParent());
    }

    private static BookPage page(int mode, String key) {
        BookPage page = new BookPage();
        page.setMode((byte) mode);
        page.setNodeKey(key);
        page.setLayout((byte) 1);
        return page;
    }
}
