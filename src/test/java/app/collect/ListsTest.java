/*
 * Checks that Lists.singleton and Lists.empty give lists equal to the JDK's singleton and empty
 * lists, that both refuse add, and that empty is one shared instance whose get(0) throws
 * IndexOutOfBoundsException.
 */
package app.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ListsTest {

    @Test
    public void singletonAndEmptyListsAreUnmodifiable() {
        List one = Lists.singleton("x");
        assertEquals(Collections.singletonList("x"), one);
        assertRefusesAdd(one);

        List empty = Lists.empty();
        // assertSame, not assertEquals: two calls must hand back the very same object.
        assertSame(empty, Lists.empty());
        assertTrue(empty.isEmpty());
        assertEquals(Collections.emptyList(), empty);
        assertRefusesAdd(empty);
        try {
            empty.get(0);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    /**
     * Fails the test unless add throws UnsupportedOperationException; the raw List type is why the
     * unchecked warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    private static void assertRefusesAdd(List list) {
        try {
            list.add("y");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
