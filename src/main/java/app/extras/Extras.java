package app.extras;

import java.util.HashMap;
import java.util.Map;

/**
 * Values stored under {@link Key}s.
 */
public class Extras {

    private final Map<Key, Object> map = new HashMap<>();

    protected Map<Key, Object> getMap() {
        return map;
    }

    /** A key under which a value is stored; keys compare by identity. */
    public static class Key {
    }
}
