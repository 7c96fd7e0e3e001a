package app.camera.marker;

import app.collections.ItemPredicate;

/**
 * Keeps the drop target ids the dragged object overlaps now.
 */
public class MarkerNameFilter implements ItemPredicate {
    public final DraggableObject draggable;

    public MarkerNameFilter(DraggableObject draggable) {
        this.draggable = draggable;
    }

    @Override
    public boolean apply(Object id) {
        return draggable.overlappingIds.contains(id);
    }
}
