package app.collections;

/**
 * Turns an item into another (CollectionUtils.map).
 */
public interface KeyMapper {
    Object apply(Object item);
}
