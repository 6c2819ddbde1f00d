/*
 * Public entry point that forwards to the package-private singleton and empty-list helpers.
 */
package app.collect;

import java.util.List;

public abstract class Lists extends ListsBase {

    public static List singleton(Object element) {
        return SingletonLists.singleton(element);
    }

    public static List empty() {
        return EmptyLists.emptyList();
    }
}
