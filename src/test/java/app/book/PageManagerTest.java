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
}
