/*
 * Wraps one element in an immutable single-element list and asserts through the Kotlin intrinsics
 * check that the result is non-null.
 */
package app.collect;

import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

abstract class SingletonLists {

    public static List singleton(Object element) {
        List list = Collections.singletonList(element);
        Intrinsics.checkNotNullExpressionValue(list, "singletonList(element)");
        return list;
    }
}
