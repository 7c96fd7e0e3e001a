/*
 * Makes a stack view draggable by touch and lets it be dropped onto other DraggableObjects listed
 * as its targets. Touch down records offsets and starts dragging. Each move repositions the view
 * and calls updateTargets, which fires drag enter and exit script events as the view's center
 * enters or leaves a target's bounds. Up or cancel calls drop, which either sends the view back to
 * its stored transform or snaps it into the best target and records it there as an occupant. While
 * dragging, incoming transforms are only stored in transform2, so returnToOrigin can animate back
 * to the latest one.
 */
package app.camera.marker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.animation.AnimationManager;
import app.animation.AnimationTarget;
import app.scene.core.Element;
import app.scene.manager.ViewProxyManager;
import app.collections.CollectionUtils;

public class DraggableObject extends StackView {

    /**
     * Raw touch coordinates at touch down, negated, so adding the current raw coordinates gives
     * the finger's displacement.
     */
    public float touchOffsetX = 0;
    public float touchOffsetY = 0;
    /**
     * View position at touch down, to which each move adds the displacement.
     */
    public float startX = 0;
    public float startY = 0;
    /**
     * Set on touch down and cleared only by returnToOrigin; while true, applyTransform and
     * setTransform store transforms instead of applying them.
     */
    public Boolean isDragging = false;
    /**
     * Proxy ids of the objects this one may be dropped on, resolved through the manager.
     */
    public ArrayList<String> targetIds = new ArrayList<>();
    /**
     * Targets whose bounds currently contain this view's center, kept in the order they were
     * entered.
     */
    public ArrayList<String> overlappingIds = new ArrayList<>();
    /**
     * Target this object was last dropped into, or null once it has returned to its origin.
     */
    public String hoveredId = null;
    /**
     * On a target, the ids of objects dropped into it; its size is compared against maxCount.
     */
    public HashMap<String, Boolean> occupants = new HashMap<>();
    public Boolean draggable = false;
    /**
     * -1 means the target accepts any number of occupants.
     */
    public int maxCount = -1;

    public DraggableObject(Context context) {
        super(context);
    }

    /**
     * The capacity is raised by one when this object already occupies the target, so its own slot
     * does not block it. For example, with maxCount 1 and occupants {this}, capacity is 2 and size
     * 1 < 2, so the target is still checked. A full target is skipped entirely, so its overlap
     * entry is neither added nor removed.
     */
    public void updateTargets() {
        for (String targetId : targetIds) {
            DraggableObject other = (DraggableObject) ((ViewProxyManager) manager).getViewProxy(targetId);

            int overlapIndex = overlappingIds.indexOf(targetId);
            int maxTargetCapacity = other.maxCount;
            if (other.occupants.containsKey(this.proxyId)) {
                maxTargetCapacity++;
            }
            boolean underMaxTargetCapacity = (other.maxCount == -1 || other.occupants.size() < maxTargetCapacity);

            if (!underMaxTargetCapacity) {
                continue;
            }

            boolean isOverlapping = false;
            // Overlap counts only when both views are running and distinct, and means the target's
            // box contains this view's center point.
            if (this.running && other.running && this != other) {
                Rect bbox1 = this.getBoundingBox();
                Rect bbox2 = other.getBoundingBox();
                isOverlapping = bbox2.contains(bbox1.left + bbox1.width() / 2, bbox1.top + bbox1.height() / 2);
            }
            if (isOverlapping) {
                // Enter fires only on the first frame of overlap and exit only when a recorded
                // overlap ends, so each event is sent once per crossing.
                if (overlapIndex == -1) {
                    ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + this.proxyId + "', 'OBJECT_DRAG_ENTER', ['" + targetId + "'])", null);
                    overlappingIds.add(targetId);
                }
            } else {
                if (overlapIndex != -1) {
                    ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + this.proxyId + "', 'OBJECT_DRAG_EXIT', ['" + targetId + "'])", null);
                    overlappingIds.remove(overlapIndex);
                }
            }
        }
    }

    @Override
    public AnimationTarget applyTransform(HashMap transform) {
        // While dragging, the transform is stored as the home position and null is returned, so
        // nothing animates under the finger.
        if (!this.isDragging) {
            return super.applyTransform(transform);
        }
        this.transform2 = transform;
        return null;
    }

    /**
     * With no overlapping target the view goes back to its origin. Otherwise the targets are
     * narrowed by MarkerNameFilter, looked up as views, and sorted by AreaComparator using this
     * view's area, and the first one becomes the target to drop into.
     */
    public void drop() {
        if (overlappingIds.size() == 0) {
            returnToOrigin();
        } else {
            Rect bbox = getBoundingBox();
            int area = bbox.width() * bbox.height();

            CollectionUtils.Holder targetList = CollectionUtils.wrap(targetIds);
            List<String> filtered = CollectionUtils.filter(targetList.items, new MarkerNameFilter(this));

            List<DraggableObject> targets = CollectionUtils.map(filtered, new DraggableLookup(this));
            Collections.sort(targets, new AreaComparator(this, area));

            DraggableObject hovered = targets.get(0);
            Rect hb = hovered.getBoundingBox();
            Rect ob = this.getBoundingBox();

            boolean animating = false;
            // When the target does not fully contain this view, the view is animated to center on
            // it. For example, with x 100, own center x 150 and target center x 300, the new left
            // is 100 + 150 = 250.
            if (!hb.contains(ob)) {
                HashMap animationTransform = new HashMap();
                animationTransform.put("left", this.getX() + (hb.centerX() - ob.centerX()));
                animationTransform.put("top", this.getY() + (hb.centerY() - ob.centerY()));
                this.animateTo(animationTransform);
                animating = true;
            }

            // Moving from one target to another frees the slot in the previous one.
            if (this.hoveredId != null && !this.hoveredId.equals(hovered.proxyId)) {
                Element other = ((ViewProxyManager) this.manager).getViewProxy(this.hoveredId);
                if (other instanceof DraggableObject) {
                    ((DraggableObject) other).occupants.remove(this.proxyId);
                }
            }
            this.hoveredId = hovered.proxyId;

            // Registration and the DragDropTask happen only on a new occupancy. The 200 ms delay
            // matches the centering animation, so the task runs after the view has settled.
            if (!hovered.occupants.containsKey(this.proxyId)) {
                hovered.occupants.put(this.proxyId, true);
                DragDropTask task = new DragDropTask(this);
                if (animating) {
                    postDelayed(task, 200);
                } else {
                    task.run();
                }
                // The data map must hold a Boolean under lockWhenDropped, since the value is
                // unboxed; when it is true, dragging is turned off after a drop.
                if ((Boolean) data.get("lockWhenDropped")) {
                    this.setDraggable(0);
                }
            }
        }
    }

    /**
     * Only acts when the given target is the one currently holding this object; it then sends the
     * object home and forgets the overlap.
     */
    public void leaveTarget(String targetId) {
        if (this.hoveredId != null && this.hoveredId.equals(targetId)) {
            this.returnToOrigin();

            int index = overlappingIds.indexOf(targetId);
            if (index != -1) {
                overlappingIds.remove(index);
            }
        }
    }

    /**
     * Animates back to the stored transform, frees the occupied target slot and, if the object was
     * locked on drop, makes it draggable again. OBJECT_DRAG_RETURN fires whether or not a target
     * was held.
     */
    public void returnToOrigin() {
        this.isDragging = false;
        animateTo(transform2);

        if (this.hoveredId != null) {
            Element prevHovered = ((ViewProxyManager) this.manager).viewProxies.get(this.hoveredId);
            if (prevHovered instanceof DraggableObject) {
                ((DraggableObject) prevHovered).occupants.remove(this.proxyId);
            }
            this.hoveredId = null;

            if ((Boolean) data.get("lockWhenDropped")) {
                this.setDraggable(1);
            }
        }

        ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + this.proxyId + "', 'OBJECT_DRAG_RETURN')", null);
    }

    public void animateTo(HashMap transform) {
        // transform2 is saved first and restored when the animation ends, or at once if there is
        // nothing to animate, so animating to a drop position does not replace the stored home
        // transform.
        final HashMap finalTransform = this.transform2;
        AnimationTarget target = super.applyTransform(transform);
        if (target != null) {
            final AnimationManager animationManager = new AnimationManager();
            animationManager.addTarget(target);
            // Runs the move over 200 ms; the listener cancels the manager when it finishes.
            animationManager.getAnimator().setDuration(200);
            animationManager.endAll();
            Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animationManager.cancelAll();
                    DraggableObject.this.transform2 = finalTransform;
                }
            };
            animationManager.getAnimator().addListener(listener);
            animationManager.start();
        } else {
            this.transform2 = finalTransform;
        }
    }

    @Override
    public void setTransform(HashMap transform) {
        // Same deferral as applyTransform: during a drag the transform only becomes the new home
        // position.
        if (!this.isDragging) {
            super.setTransform(transform);
        } else {
            this.transform2 = transform;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every event passing to children is also fed to onTouchEvent so drags are tracked, while
        // returning false leaves the children to receive it.
        onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!getUserInteraction())
            return false;

        if (!draggable)
            return super.onTouchEvent(event);

        // Keeps ancestors such as scrolling containers from stealing the gesture while this view
        // is being dragged.
        this.getParent().requestDisallowInterceptTouchEvent(true);

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                if (gestureHandlers.containsKey("touchdown"))
                    gestureHandlers.get("touchdown").run();

                touchOffsetX = -event.getRawX();
                touchOffsetY = -event.getRawY();
                startX = getX();
                startY = getY();

                // The data map must hold a Boolean under zIndexBoost; when true, the view is
                // raised and both it and its parent are redrawn.
                if (((Boolean) data.get("zIndexBoost"))) {
                    // Set the view at the top of its parent z-index
                    bringToFront();
                    invalidate();
                    ViewParent parent = getParent();
                    parent.requestLayout();
                    if (parent instanceof ViewGroup) {
                        ViewGroup vg = (ViewGroup) parent;
                        vg.invalidate();
                    }
                }

                isDragging = true;

                ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_DRAG_START')", null);
                break;
            case MotionEvent.ACTION_UP:
                drop();
                getParent().requestDisallowInterceptTouchEvent(false);

                if (gestureHandlers.containsKey("touchup"))
                    gestureHandlers.get("touchup").run();
                break;
            case MotionEvent.ACTION_MOVE: {

                // Finger displacement in screen pixels since touch down.
                PointF p = new PointF(event.getRawX() + touchOffsetX, event.getRawY() + touchOffsetY);

                // Undo the summed rotation of all ancestor views
                ViewParent g = getParent();
                // Sums ancestor rotations in radians and rotates the displacement by the negative
                // of that sum into the parent's frame. For example, with a parent at 90° a screen
                // move of (10, 0) becomes (0, -10).
                double angle = 0;
                while (g != null) {
                    if (g instanceof View) {
                        angle += ((View) g).getRotation() * Math.PI / 180;
                    }
                    g = g.getParent();
                }
                double cosa = Math.cos(angle);
                double sina = Math.sin(angle);
                p.set((float)(p.x * cosa + p.y * sina), (float)(-p.x * sina + p.y * cosa));

                // Zero duration places the view at once.
                animate().x(startX + p.x).y(startY + p.y).setDuration(0).start();

                this.updateTargets();
                break;
            }
            // Cancel drops like a lift, but without running the touchup handler.
            case MotionEvent.ACTION_CANCEL:
                drop();
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        return true;
    }

    public void setDraggable(Number draggable_) {
        // Any non-zero value enables dragging.
        this.draggable = draggable_.intValue() != 0;
    }

    public void setMax(Number max_) {
        this.maxCount = max_.intValue();
    }
}
