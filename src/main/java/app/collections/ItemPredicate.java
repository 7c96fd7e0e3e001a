package app.collections;

/**
 * Tells whether an item is kept (CollectionUtils.filter) or matches (CollectionUtils.any).
 */
public interface ItemPredicate {
    boolean apply(Object item);
}
