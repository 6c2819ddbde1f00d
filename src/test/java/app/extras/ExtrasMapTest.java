/*
 * Checks that an ExtrasMap built from another starts with the same entries but stays separate:
 * later puts on either map do not reach the other, and put on an existing key replaces its value.
 */
package app.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExtrasMapTest {

    @Test
    public void startsWithACopyAndPutReplaces() {
        Extras.Key a = new Extras.Key();
        Extras.Key b = new Extras.Key();
        ExtrasMap source = new ExtrasMap(new Extras());
        source.put(a, "1");
        ExtrasMap copy = new ExtrasMap(source);
        source.put(b, "2");
        copy.put(a, "3");
        assertEquals("3", copy.getMap().get(a));
        assertFalse(copy.getMap().containsKey(b));
        assertEquals("1", source.getMap().get(a));
        assertEquals(1, copy.getMap().size());
    }
}
