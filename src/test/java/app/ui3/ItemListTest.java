package app.ui3;

import static org.junit.Assert.*;
import org.junit.Test;

public class ItemListTest {
    @Test
    public void setInsertsBeforeAndRemoveMatchesEquals() {
        ItemList list = new ItemList(1, 1);
        list.add("a");
        list.add("c");
        list.set(1, "b");
        list.insertAt(0, "z");
        assertEquals(4, list.size());
        assertEquals("z", list.get(0));
        assertEquals("b", list.get(2));
        assertTrue(list.removeEntry(new String("b")));
        assertFalse(list.removeItem("q"));
        assertEquals("c", list.getLast());
        assertEquals(3, list.size());
    }
}
