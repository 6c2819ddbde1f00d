package app.collect;

import java.util.Collections;
import java.util.List;

abstract class SingletonLists {

    public static List singleton(Object element) {
        List list = Collections.singletonList(element);
        w1.c_2.c(list, "singletonList(element)");
        return list;
    }
}
