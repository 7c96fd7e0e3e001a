package app.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * List helpers (one class for the names the callers give them). Each result is a new list in the
 * order of its input.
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
    public static <T> List<T> difference(Collection<T> a, Collection<?> b) {
        List<T> result = new ArrayList<>(a);
        result.removeAll(b);
        return result;
    }

    /**
     * A mutable copy.
     */
    public static <T> List<T> copy(Collection<T> a) {
        return new ArrayList<>(a);
    }

    /**
     * The items of both, each once.
     */
    public static <T> List<T> union(Collection<T> a, Collection<T> b) {
        LinkedHashSet<T> result = new LinkedHashSet<>(a);
        result.addAll(b);
        return new ArrayList<>(result);
    }

    /**
     * Each item once, where it first comes.
     */
    public static <T> List<T> uniq(Collection<T> a) {
        return new ArrayList<>(new LinkedHashSet<>(a));
    }
}
