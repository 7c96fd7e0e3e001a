package app.camera.marker;

import android.graphics.Rect;

import java.util.Comparator;

/**
 * Orders drop targets by the share of the dragged object's area (its box, area) they cover, the
 * largest first, so the target it lies most over comes first.
 */
public class AreaComparator implements Comparator<DraggableObject> {
    public final DraggableObject draggable;
    public final int area;

    public AreaComparator(DraggableObject draggable, int area) {
        this.draggable = draggable;
        this.area = area;
    }

    public float coveredShare(DraggableObject target) {
        Rect overlap = new Rect();
        if (area == 0 || !overlap.setIntersect(draggable.getBoundingBox(), target.getBoundingBox())) {
            return 0;
        }
        return (float) (overlap.width() * overlap.height()) / area;
    }

    @Override
    public int compare(DraggableObject first, DraggableObject second) {
        return Float.compare(coveredShare(second), coveredShare(first));
    }
}
