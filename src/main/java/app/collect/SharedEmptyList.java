/*
 * A list whose size is fixed at zero and whose get rejects every index.
 */
package app.collect;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * The one immutable empty list handed out by {@link EmptyLists#emptyList()}.
 */
final class SharedEmptyList extends AbstractList<Object> implements RandomAccess {

    static final SharedEmptyList INSTANCE = new SharedEmptyList();

    /**
     * The constructor is private, so INSTANCE stays the only instance.
     */
    private SharedEmptyList() {
    }

    /**
     * Since add and set are not overridden, AbstractList's versions throw
     * UnsupportedOperationException, which keeps the list immutable.
     */
    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
