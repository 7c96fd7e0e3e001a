package app.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * List helpers shared by the scene units. Each result is a new list in the order of its input.
 */
public class CollectionUtils {

    /**
     * A list handed on to filter or map.
     */
    public static class Holder {
        public final List items;

        public Holder(List items) {
            this.items = items;
        }
    }

    public static Holder wrap(List items) {
        return new Holder(items);
    }

    public static boolean any(Collection items, ItemPredicate predicate) {
        for (Object item : items) {
            if (predicate.apply(item)) {
                return true;
            }
        }
        return false;
    }

    public static List filter(Collection items, ItemPredicate predicate) {
        List result = new ArrayList();
        for (Object item : items) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }

    public static List map(Collection items, KeyMapper mapper) {
        List result = new ArrayList();
        for (Object item : items) {
            result.add(mapper.apply(item));
        }
        return result;
    }

    public static List keys(Map map) {
        return new ArrayList(map.keySet());
    }

    /**
     * The items of a that b does not hold.
     */
    public static List difference(Collection a, Collection b) {
        List result = new ArrayList(a);
        result.removeAll(b);
        return result;
    }
}
