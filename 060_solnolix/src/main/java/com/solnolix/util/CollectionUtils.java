package com.solnolix.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collection helpers.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * Collects what the iterator returns, in order. A null iterator gives an empty list.
     */
    public static <T> List<T> iterator2List(final Iterator<T> iterator) {
        final List<T> list = new ArrayList<T>();

        if (iterator != null)
            while (iterator.hasNext())
                list.add(iterator.next());

        return list;
    }
}
