package hdi.util;

import java.util.Collection;

public class CollectionUtils {

    /**
     * Adds the element unless it is null.
     */
    public static <T> void addIfNotNull(Collection<T> collection, T element) {
        if (element != null) {
            collection.add(element);
        }
    }

    /**
     * Adds all the elements unless the collection to add is null.
     */
    public static <T> void addIfNotNull(Collection<T> collection, Collection<? extends T> elements) {
        if (elements != null) {
            collection.addAll(elements);
        }
    }
}
