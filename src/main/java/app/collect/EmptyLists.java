/*
 * Hands out one shared empty-list instance on every call.
 */
package app.collect;

import java.util.List;

abstract class EmptyLists extends SingletonLists {

    public static List emptyList() {
        return SharedEmptyList.INSTANCE;
    }
}
