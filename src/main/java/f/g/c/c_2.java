package f.g.c;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * List helpers the callers name under this class (the library it came from is not known): written
 * from those callers, each returns a new ArrayList in the order of its input.
 */
public class c_2 {

    /** The elements of a that b does not hold. */
    public static <T> List<T> c(Collection<T> a, Collection<?> b) {
        List<T> result = new ArrayList<>(a);
        result.removeAll(b);
        return result;
    }

    /** A mutable copy. */
    public static <T> List<T> g(Collection<T> a) {
        return new ArrayList<>(a);
    }

    /** The elements of both, each once. */
    public static <T> List<T> h(Collection<T> a, Collection<T> b) {
        LinkedHashSet<T> result = new LinkedHashSet<>(a);
        result.addAll(b);
        return new ArrayList<>(result);
    }

    /** Each element once, first occurrence kept. */
    public static <T> List<T> i(Collection<T> a) {
        return new ArrayList<>(new LinkedHashSet<>(a));
    }
}
