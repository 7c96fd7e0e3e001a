/*
 * A FrameLayout that a script-side manager drives through a transform map (left, top, width,
 * height, optional rotate) and routes touch gestures back to named handlers. setTransform writes
 * the map into transform2, layout size, position, scale and rotation at once. The build methods
 * return AnimationTarget objects whose per-frame updaters blend colour, alpha, scale or clip-rect
 * values, and whose cancel callbacks store the final state. Touches pass through onTouchEvent to a
 * TouchHandler's GestureDetector, whose callbacks run entries of gestureHandlers. request must run
 * first to set manager and data, and scheduleAttach creates the promise that attach and detach
 * later settle through flushUpdate.
 */
package app.camera.marker;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.animation.AnimationTarget;
import app.collections.CollectionUtils;
import app.collections.ItemPredicate;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import app.scene.core.Element;
import app.scene.core.Priority;
import android.util.Log;
import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.text.ScriptBuilder;
import app.touch.TouchHandler;
import androidx.core.view.ViewCompat;
import app.util.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The view is both gesture listener and double-tap listener, so every callback below looks up a
 * handler by event name and returns true only when one ran.
 */
@SuppressLint("ViewConstructor")
public class GestureTransformLayout extends FrameLayout implements Element,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    /**
     * Turned false by the first onLayout, so onFirstLayout and layoutCallback run only once per
     * instance.
     */
    public Boolean firstLayout = Boolean.valueOf(true);
    public Runnable layoutCallback = null;
    /**
     * Read back through getHidden and show; setHidden keeps it in step with the view's visibility.
     */
    public Boolean hidden = Boolean.FALSE;
    /**
     * Holds the last applied or target transform; null or empty means no transform, which zeroes
     * getTransformWidth and getTransformHeight and makes isLayerCandidate false.
     */
    public HashMap transform2 = null;
    public boolean includeInLayout = true;
    /**
     * Maps each marker key to the "data" entry of its marker map, as filled by setMarkers.
     */
    public HashMap<Object, Object> markers = new HashMap<>();

    /**
     * Only the keys matter; they are the event names whose registration needs a TouchHandler.
     */
    public static HashMap<String, Boolean> gestureEvents = null;

    public static HashMap<String, Boolean> getGestureEvents() {
        // Built on the first call and then reused for every instance.
        if(gestureEvents == null)
        {
            gestureEvents = new HashMap<>();
            gestureEvents.put("touchdown", true);
            gestureEvents.put("touchup", true);
            gestureEvents.put("swiperight", true);
            gestureEvents.put("swipeleft", true);
            gestureEvents.put("swipeup", true);
            gestureEvents.put("swipedown", true);
            gestureEvents.put("tap", true);
            gestureEvents.put("doubletap", true);
            gestureEvents.put("forceGestureDetection", true);
        }
        return gestureEvents;
    }

    /**
     * The adjusted flag is not read. A non-empty transform whose width entry is missing or not a
     * Number fails on the cast or unboxing.
     */
    public int readTransformWidth(Boolean adjusted)
    {
        if (transform2 != null && transform2.size() > 0)
            return ((Number) transform2.get("width")).intValue();
        return 0;
    }
    public int readTransformHeight(Boolean adjusted)
    {
        if (transform2 != null && transform2.size() > 0)
            return ((Number) transform2.get("height")).intValue();
        return 0;
    }

    /**
     * The start colour is the current ColorDrawable colour, or transparent for any other
     * background, and each frame blends start and end channel by channel with the shared
     * ArgbEvaluator.
     */
    public AnimationTarget buildBackgroundAnimation(final HashMap value)
    {
        final int endColor = parseBackgroundColor(value);
        Drawable backgroundDrawable = this.getBackground();
        int startColor2;
        if (backgroundDrawable instanceof ColorDrawable)
        {
            ColorDrawable backgroundColor = (ColorDrawable) backgroundDrawable;
            startColor2 = backgroundColor.getColor();
        }
        else
        {
            startColor2 = Color.TRANSPARENT;
        }
        // Copied into a final local so the anonymous updater can capture it.
        final int startColor = startColor2;
        AnimationTarget target = new AnimationTarget(this, "animateBackground");
        target.updaters.add(new AnimationTarget.AnimationUpdater()
        {
            @Override
            public boolean update(ValueAnimator animation)
            {
                float progress = animation.getAnimatedFraction();
                GestureTransformLayout.this.setBackgroundColor((int) colorEvaluator.evaluate(progress, startColor, endColor));
                // Each updater in this class returns false except the clip-rect one, which returns
                // true while its size changes.
                return false;
            }
        });
        return target;
    }

    /**
     * Alpha moves linearly from its current value, e.g. from 0.2 to 1.0 it reads 0.2 + 0.8 × 0.25
     * = 0.4 at a quarter of the way; a cancelled run still ends on the target alpha.
     */
    public AnimationTarget buildOpacityAnimation(Number state)
    {
        final float startValue = this.getAlpha();
        final float endValue = state.floatValue();
        AnimationTarget target = new AnimationTarget(this, "animateOpacity");
        target.applyFinalState = true;
        target.cancelCallbacks.add(new Runnable()
        {
            @Override
            public void run()
            {
                GestureTransformLayout.this.setAlpha(endValue);
            }
        });
        target.updaters.add(new AnimationTarget.AnimationUpdater()
        {
            @Override
            public boolean update(ValueAnimator animation)
            {
                float progress = animation.getAnimatedFraction();
                GestureTransformLayout.this.setAlpha(startValue + (endValue - startValue) * progress);
                return false;
            }
        });
        return target;
    }

    /**
     * Returns null when the transform was applied directly, so callers must check the result
     * before running it.
     */
    public AnimationTarget applyTransform(HashMap value)
    {
        // A view without layout and size gets the transform applied at once
        if (!ViewCompat.isLaidOut(this))
        {
            int width = this.getWidth();
            // Sizes are never negative, so the sum is 0 only when both width and height are 0.
            if (this.getHeight() + width == 0)
            {
                this.setTransform(value);
                return null;
            }
        }
        return buildScaleAnimation(value);
    }

    /**
     * Target scale is the requested size over the current size, e.g. 300 over a width of 200 gives
     * 1.5; a missing width or height keeps the current scale. A zero width with a non-zero target
     * gives an infinite scale, and such frames are skipped. left and top must be present.
     */
    public AnimationTarget buildScaleAnimation(final HashMap value)
    {
        final float startScaleX = (this.getScaleX());
        final float endScaleX = (value.get("width") != null) ? ((Number) value.get("width")).floatValue() / this.getWidth() : startScaleX;
        final float startScaleY = (this.getScaleY());
        final float endScaleY = (value.get("height") != null) ? ((Number) value.get("height")).floatValue() / this.getHeight() : startScaleY;
        // Position without the offset caused by scaling around the pivot
        final float startX = ScriptBuilder.lerp(1.0F, startScaleX, this.getPivotX(), this.getX());
        final float endX = ((Number) value.get("left")).floatValue();
        final float startY = ScriptBuilder.lerp(1.0F, startScaleY, this.getPivotY(), this.getY());
        final float endY = ((Number) value.get("top")).floatValue();

        final float startRotation = this.getRotation();
        Object rotateValue = value.get("rotate");
        // rotate may arrive as text, so it is parsed into a Float first; unparsable text throws
        // NumberFormatException.
        if (rotateValue instanceof String)
        {
            rotateValue = Float.valueOf((String) rotateValue);
        }
        final float endRotation = rotateValue != null ? ((Number) rotateValue).floatValue() : startRotation;
        AnimationTarget target = new AnimationTarget(this, "getScaleAnimateTransform");
        target.applyFinalState = true;
        target.updaters.add(new AnimationTarget.AnimationUpdater()
        {
            @Override
            public boolean update(ValueAnimator animation)
            {
                float progress = animation.getAnimatedFraction();
                // Validate all values and interpolate
                float startX2 = ScriptBuilder.lerp(endX, startX, progress, startX);
                float startY2 = ScriptBuilder.lerp(endY, startY, progress, startY);
                float numScaleToValidate = ScriptBuilder.lerp(endScaleX, startScaleX, progress, startScaleX);
                float numScaleToValidate2 = ScriptBuilder.lerp(endScaleY, startScaleY, progress, startScaleY);
                if (!Float.isInfinite(startX2) && !Float.isInfinite(startY2) && !Float.isInfinite(numScaleToValidate) && !Float.isInfinite(numScaleToValidate2))
                {
                    // Subtracting (1 − scale) × pivot cancels the shift from scaling about the
                    // pivot: with pivot 100, scale 1.5 and position 40, X becomes 90 and the
                    // scaled left edge lands at 90 + 100 × (1 − 1.5) = 40.
                    GestureTransformLayout.this.setX(startX2 - (1.0F - numScaleToValidate) * GestureTransformLayout.this.getPivotX());
                    GestureTransformLayout.this.setY(startY2 - (1.0F - numScaleToValidate2) * GestureTransformLayout.this.getPivotY());
                    GestureTransformLayout.this.setScaleX(numScaleToValidate);
                    GestureTransformLayout.this.setScaleY(numScaleToValidate2);
                    // Update rotation if needed
                    GestureTransformLayout.this.setRotation(startRotation + (endRotation - startRotation) * progress);
                    return false;
                }
                // Infinite values: this frame is skipped
                Log.d("GestureTransformLayout", "infinite transform frame skipped");
                return false;
            }
        });
        // Cancelling stores the target map only; layout params stay as they were, but
        // getTransformWidth and getTransformHeight now report the target size.
        target.cancelCallbacks.add(new Runnable()
        {
            @Override
            public void run()
            {
                GestureTransformLayout.this.transform2 = value;
            }
        });
        return target;
    }


    /**
     * Unlike the scale animation, this moves and rotates the view at scale 1 and grows or shrinks
     * clipRect to show the changing size. The start callback enlarges the layout so a growing clip
     * has room, and the cancel callback sets the exact final size and removes the clip.
     */
    public AnimationTarget buildClipRectAnimation(final HashMap value)
    {
        float startX = getX();
        final float endX = ((Number) value.get("left")).floatValue();
        float startY = getY();
        final float endY = ((Number) value.get("top")).floatValue();
        // Start sizes come from the clip when one is set, otherwise from the laid-out size.
        float startWidth = getCurrentWidth();
        Object widthValue = value.get("width");
        final float endWidth = widthValue != null ? ((Number) widthValue).floatValue() : startWidth;
        float startHeight = getCurrentHeight();
        Object heightValue = value.get("height");
        final float endHeight = heightValue != null ? ((Number) heightValue).floatValue() : startHeight;
        final float startRotation = getRotation();
        Object rotateValue = value.get("rotate");
        if (rotateValue instanceof String)
        {
            rotateValue = Float.valueOf((String) rotateValue);
        }
        final float endRotation = rotateValue != null ? ((Number) rotateValue).floatValue() : startRotation;
        AnimationTarget target = new AnimationTarget(this, "getClipRectAnimateTransform");
        target.applyFinalState = true;
        // Read when the target is built and shared by both callbacks, so the view must already
        // carry FrameLayout.LayoutParams.
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
        target.startCallbacks.add(new Runnable()
        {
            @Override
            public void run()
            {
                Boolean layoutChanged = Boolean.FALSE;
                // Grows only: with a layout width of 100, a target of 300 sets 300 now, while a
                // target of 50 leaves 100 until the cancel callback.
                if (widthValue != null && ((Number) widthValue).intValue() > layoutParams.width)
                {
                    layoutChanged = Boolean.TRUE;
                    layoutParams.width = ((Number) value.get("width")).intValue();
                }
                if (heightValue != null && ((Number) heightValue).intValue() > layoutParams.height)
                {
                    layoutChanged = Boolean.TRUE;
                    layoutParams.height = ((Number) value.get("height")).intValue();
                }
                if (layoutChanged)
                {
                    GestureTransformLayout.this.setLayoutParams(layoutParams);
                }
            }
        });
        target.cancelCallbacks.add(new Runnable()
        {
            @Override
            public void run()
            {
                Boolean layoutChanged = Boolean.FALSE;
                if (widthValue != null)
                {
                    layoutChanged = true;
                    layoutParams.width = ((Number) widthValue).intValue();
                }
                if (heightValue != null)
                {
                    layoutChanged = true;
                    layoutParams.height = ((Number) heightValue).intValue();
                }
                if (layoutChanged)
                {
                    GestureTransformLayout.this.setLayoutParams(layoutParams);
                }
                // Store the transform property
                GestureTransformLayout.this.transform2 = value;
                // An empty clipRect turns clipping off, so drawing, touch tests and
                // getCurrentWidth and getCurrentHeight use the full view again.
                GestureTransformLayout.this.clipRect.setEmpty();
            }
        });
        target.updaters.add(new AnimationTarget.AnimationUpdater()
        {
            @Override
            public boolean update(ValueAnimator animation)
            {
                float progress = animation.getAnimatedFraction();
                // Interpolate position, rotation and clip size
                GestureTransformLayout.this.setX(startX + (endX - startX) * progress);
                GestureTransformLayout.this.setY(startY + (endY - startY) * progress);
                GestureTransformLayout.this.setRotation(startRotation + (endRotation - startRotation) * progress);

                // Width and height are set in two calls because each setter keeps the other edge
                // of clipRect.
                GestureTransformLayout.this.setClipWidth(startWidth + (endWidth - startWidth) * progress);
                GestureTransformLayout.this.setClipHeight(startHeight + (endHeight - startHeight) * progress);
                return startWidth != endWidth || startHeight != endHeight;
            }
        });
        return target;
    }

    /**
     * The layer type that restoreLayerType returns to after a hardware layer.
     */
    public void setDefaultLayerType(int layerType)
    {
        this.defaultLayerType = layerType;
    }

    public int getDefaultLayerType()
    {
        return this.defaultLayerType;
    }

    public int getZindex() {
        return zindex;
    }

    @Override
    public boolean getHidden() {
        return hidden;
    }

    public HashMap getTransform() {
        return transform2;
    }

    public int getTransformWidth()
    {
        return readTransformWidth(Boolean.TRUE);
    }

    public int getTransformHeight()
    {
        return readTransformHeight(Boolean.TRUE);
    }

    /**
     * Returns the axis-aligned box around the view's rectangle rotated about its anchor point.
     * E.g. a 100×50 view at (0,0) with rotation 90 and anchor (0.5, 0.5) pivots on (50,25) and
     * gives about (25, −25, 75, 75). anchorPoint must hold Numbers at indexes 0 and 1.
     */
    public Rect getBoundingBox()
    {
        // Negated because rotatePoint turns by the negative of its angle in y-down screen
        // coordinates; the two signs cancel, so corners turn clockwise, matching View rotation.
        double angle = -(double)getRotation() * Math.PI / 180;
        float leftOffset = getX();
        float topOffset = getY();
        float currentWidth = getCurrentWidth();
        float currentHeight = getCurrentHeight();
        float rightOffset = leftOffset + currentWidth;
        float bottomOffset = topOffset + currentHeight;
        Point pivotPoint = new Point(
                (int)(leftOffset + ((Number)anchorPoint.get(0)).doubleValue() * currentWidth),
                (int)(topOffset + ((Number)anchorPoint.get(1)).doubleValue() * currentHeight)
        );
        Point topLeft = rotatePoint(new Point((int)leftOffset, (int)topOffset), angle, pivotPoint);
        Point topRight = rotatePoint(new Point((int)rightOffset, (int)topOffset), angle, pivotPoint);
        Point bottomLeft = rotatePoint(new Point((int)leftOffset, (int)bottomOffset), angle, pivotPoint);
        Point bottomRight = rotatePoint(new Point((int)rightOffset, (int)bottomOffset), angle, pivotPoint);
        return new Rect(
                Math.min(Math.min(topLeft.x, topRight.x), Math.min(bottomLeft.x, bottomRight.x)),
                Math.min(Math.min(topLeft.y, topRight.y), Math.min(bottomLeft.y, bottomRight.y)),
                Math.max(Math.max(topLeft.x, topRight.x), Math.max(bottomLeft.x, bottomRight.x)),
                Math.max(Math.max(topLeft.y, topRight.y), Math.max(bottomLeft.y, bottomRight.y))
        );
    }

    // Rotates the point around the pivot by the angle in radians
    public Point rotatePoint(Point point, double angle, Point pivot)
    {
        Point rotated = new Point();
        // Offsets from the pivot are rotated, then the pivot is added back; the (int) casts
        // truncate toward zero, so boxes can be off by one pixel.
        rotated.x = (int) (Math.sin(angle) * (point.y - pivot.y) + (Math.cos(angle) * (point.x - pivot.x) + pivot.x));
        rotated.y = (int) (Math.cos(angle) * (point.y - pivot.y) + (pivot.y - Math.sin(angle) * (point.x - pivot.x)));
        return rotated;
    }

    /**
     * The clip size takes precedence while clipRect is non-empty; otherwise the laid-out size is
     * used.
     */
    public int getCurrentHeight()
    {
        return clipRect.isEmpty() ? this.getHeight() : this.clipRect.height();
    }

    public int getCurrentWidth()
    {
        return clipRect.isEmpty() ? this.getWidth() : this.clipRect.width();
    }

    public boolean getIncludeInLayout() {
        return this.includeInLayout;
    }

    /**
     * Returns false in every case; a null value leaves zindex unchanged.
     */
    public boolean setZindex(Number zindex)
    {
        if (zindex != null)
            this.zindex = zindex.intValue();
        return false;
    }

    /**
     * Returns true only when it actually switched to a hardware layer, which needs
     * isLayerCandidate to hold.
     */
    public boolean enableHardwareLayer()
    {
        if (this.getLayerType() == View.LAYER_TYPE_HARDWARE)
            return false;

        if (this.isLayerCandidate())
        {
            this.setLayerType(LAYER_TYPE_HARDWARE, null);
            return true;
        }

        return false;
    }

    /**
     * Returns true only when the layer type changed; going back to a hardware default also needs
     * isLayerCandidate, otherwise the current type stays.
     */
    public boolean restoreLayerType()
    {
        int defaultLayerType = getDefaultLayerType();
        if (this.getLayerType() != defaultLayerType)
        {
            if (defaultLayerType != View.LAYER_TYPE_HARDWARE || this.isLayerCandidate())
            {
                this.setLayerType(defaultLayerType, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Ties overlap handling to the same rule that allows a hardware layer.
     */
    @Override
    public boolean hasOverlappingRendering()
    {
        return this.isLayerCandidate();
    }

    /**
     * True only with a non-empty transform whose width and height both fit the device's maximum
     * texture size; e.g. with a limit of 4096, a width of 5000 gives false.
     */
    public final boolean isLayerCandidate()
    {
        return !(this.transform2 == null || this.transform2.size() == 0 ||
            this.getTransformWidth() > DeviceInfo.getMaxTextureSize() ||
            this.getTransformHeight() > DeviceInfo.getMaxTextureSize());
    }

    public void setMuted(Boolean muted)
    {
        // The muted state has no effect on this view
    }

    public boolean getNeedToBeAllocated()
    {
        return this.needToBeAllocated;
    }
    @Override
    public void setNeedToBeAllocated(boolean value)
    {
        this.needToBeAllocated = value;
    }
    public void insertView(View el, int index)
    {
        this.addView(el, index);
    }

    /**
     * Does nothing unless a promise is pending. A forced update resolves it with the mode;
     * otherwise it is rejected, and for IMMEDIATE the manager's recycle is posted to run after the
     * current message, which needs request to have set a ViewProxyManager.
     */
    public void flushUpdate(boolean forceUpdate, Priority mode)
    {
        if (this.animationPromise != null && this.animationPromise.isPending())
        {
            if (forceUpdate)
                ((DeferredObject)this.animationPromise).resolve(mode);
            else
            {
                ((DeferredObject)this.animationPromise).reject(mode);
                if (mode == Priority.IMMEDIATE)
                {
                    this.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((ViewProxyManager)manager).recycle();
                        }
                    });

                }
            }
        }
    }

    @Override
    public Promise scheduleAttach(Priority mode)
    {
        // Each call replaces the previous promise. attach resolves the new one at once unless
        // updates are blocked.
        this.updateMode = mode;
        // The new promise is stored before attach so flushUpdate can settle it in that call.
        this.animationPromise = new DeferredObject();
        this.attach();
        DeferredObject promise = (DeferredObject)this.animationPromise;
        return promise;
    }
    @Override
    public void clear()
    {
        this.detach();
    }
    /**
     * Marks the view ready and performs an attach that was deferred while allocation was pending;
     * the flag is cleared before attaching.
     */
    @Override
    public void resume()
    {
        this.ready = true;
        if (this.needToBeAllocated && !this.running)
        {
            this.needToBeAllocated = false;
            this.attach();
        }
    }
    @Override
    public void detach()
    {
        // Closing rejects with NORMAL, so it never triggers the deferred recycle.
        this.flushUpdate(false, Priority.NORMAL);
        this.running = false;
    }

    public void setHidden(Boolean val)
    {
        this.hidden = val;
        // A hidden view also gives up its layout space. A null value throws on unboxing.
        int vis = val ? View.GONE : View.VISIBLE;
        this.setVisibility(vis);
    }

    public void setAnchorPoint(ArrayList anchorPointData)
    {
        this.anchorPoint = anchorPointData;
    }

    public void setOpacity(Number lp)
    {
        this.setAlpha(lp.floatValue());
    }

    /**
     * A null or empty map clears transform2 but leaves layout, position, scale and rotation as
     * they were. Otherwise layout size comes from the map and position from left and top, cut to
     * whole numbers by intValue, e.g. 10.7 becomes 10. rotate is applied only when present.
     */
    public void setTransform(final HashMap val)
    {
        if (val == null || val.size() == 0)
        {
            this.transform2 = null;
            return;
        }

        // The cast throws if the parent set another LayoutParams type.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)this.getLayoutParams();
        // Defensively create a new LayoutParam instance if none is already set
        if (lp == null)
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Store the transform property
        this.transform2 = val;
        // Request an update to the layout
        lp.width = this.getTransformWidth();
        lp.height = this.getTransformHeight();
        this.setLayoutParams(lp);

        // Both ratios are 1 here, so the pivot correction below is 0, X and Y equal left and top,
        // and scale resets to 1.
        float transformRatioX = this.getTransformRatioX();
        float transformRatioY = this.getTransformRatioY();
        // Shift the position by the offset caused by scaling around the pivot
        this.setX(((Number) val.get("left")).intValue() - (1.0f - transformRatioX) * this.getPivotX());
        this.setY(((Number) val.get("top")).intValue() - (1.0f - transformRatioY) * this.getPivotY());
        this.setScaleX(transformRatioX);
        this.setScaleY(transformRatioY);

        Object rotate = val.get("rotate");
        if (rotate instanceof String)
        {
            rotate = Float.valueOf((String) rotate);
        }
        if (rotate != null)
            this.setRotation(((Number) (rotate)).floatValue());
    }

    /**
     * alpha is a fraction read through its text form and scaled to 0–255 by truncation, e.g. 0.5
     * gives 127; red, green and blue must be Numbers already in 0–255. An empty map gives
     * transparent.
     */
    public int parseBackgroundColor(HashMap val)
    {
        if (val.size() == 0)
            return Color.TRANSPARENT;
        return Color.argb(Float.valueOf(Float.valueOf(val.get("alpha").toString()) * 255).intValue(),
                ((Number)val.get("red")).intValue(),
                ((Number)val.get("green")).intValue(),
                ((Number)val.get("blue")).intValue());
    }

    public void setBackground(HashMap val)
    {
        this.setBackgroundColor(parseBackgroundColor(val));
    }

    public void setBlinded(boolean val)
    {
        this.blinded = val;
    }

    /**
     * The clip always starts at the view's origin; only its right and bottom edges move.
     */
    public void setClipWidth(float width)
    {
        clipRect.set(0, 0, (int) width, clipRect.bottom);
    }

    public void setClipHeight(float height)
    {
        clipRect.set(0, 0, clipRect.right, (int) height);
    }

    /**
     * Rect.isEmpty is true while width or height is 0 or less, so a clip with only one side set
     * does not clip yet.
     */
    public void clipCanvas(Canvas canvas)
    {
        if (!this.clipRect.isEmpty()) {
            canvas.clipRect(this.clipRect);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas)
    {
        // Applying the clip before super draws limits every child to the clip area.
        this.clipCanvas(canvas);
        super.dispatchDraw(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (this.firstLayout.booleanValue())
        {
            this.firstLayout = Boolean.valueOf(false);
            this.onFirstLayout();
            Runnable callback = this.layoutCallback;
            if (callback != null)
                callback.run();
        }
    }

    public void onFirstLayout()
    {
    }

    public void setIncludeInLayout(boolean val)
    {
        this.includeInLayout = val;
    }

    /**
     * The flag changes at once, but the clickable state changes on the main thread, posted when
     * called from another thread. Disabling also drops click and long-click listeners, and
     * enabling does not restore them.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setUserInteraction(final Boolean enabled)
    {
        this.userInteraction = enabled;

        Runnable toggleInteraction = new Runnable() {
            @Override
            public void run()
            {
                if (enabled) {
                    GestureTransformLayout.this.setClickable(true);
                    GestureTransformLayout.this.setLongClickable(true);
                } else {
                    GestureTransformLayout.this.setOnClickListener(null);
                    GestureTransformLayout.this.setClickable(false);
                    GestureTransformLayout.this.setOnLongClickListener(null);
                    GestureTransformLayout.this.setLongClickable(false);
                }
            }
        };

        if (Thread.currentThread() == Looper.getMainLooper().getThread())
            toggleInteraction.run();
        else
            this.post(toggleInteraction);
    }

    @Override
    public void removeEventListener(String eventName)
    {
        // Once no remaining handler is a gesture event, the touch handler is dropped and
        // onTouchEvent stops handling touches.
        final HashMap events = GestureTransformLayout.getGestureEvents();
        this.gestureHandlers.remove(eventName);

        if (!CollectionUtils.any(this.gestureHandlers.keySet(), new ItemPredicate()
        {
            @Override
            public boolean apply(Object item)
            {
                String key = (String) item;
                return events.containsKey(key);
            }
        }))
        {
            this.touchHandler = null;
        }
    }

    /**
     * A second handler for the same name replaces the first; non-gesture names are stored but
     * create no touch handler.
     */
    @Override
    public void runOnEvent(String eventName, Runnable handler)
    {
        // If the event handler is a gesture, create a new touch handler if it does not already exist
        if (GestureTransformLayout.getGestureEvents().containsKey(eventName) && this.touchHandler == null)
        {
            this.touchHandler = new TouchHandler(this.getContext(), this);
            this.touchHandler.detector.setOnDoubleTapListener(this);
        }
        this.gestureHandlers.put(eventName, handler);
    }

    /**
     * The script's removeProxy: the child leaves the view it sits in, this one or the content view
     * of a container.
     */
    public void onViewAttached(View view)
    {
        // Does nothing when the view has no ViewGroup parent.
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
    /**
     * Marks the view running, then resolves any pending promise with the stored mode unless
     * updates are blocked.
     */
    @Override
    public void attach()
    {
        this.running = true;
        if (this.updateBlocked == false)
        {
            this.flushUpdate(true, this.updateMode);
        }
    }
    @Override
    public boolean onDoubleTap(MotionEvent event)
    {
        if (this.gestureHandlers.containsKey("doubletap"))
        {
            gestureHandlers.get("doubletap").run();
            return true;
        }
        else
            return false;
    }
    @Override
    public boolean onDoubleTapEvent(MotionEvent event)
    {
        return false;
    }
    /**
     * Returning true when a touch handler exists lets the detector keep receiving the rest of the
     * gesture.
     */
    @Override
    public boolean onDown(MotionEvent event)
    {
        return this.touchHandler != null;
    }
    @Override
    public void onLongPress(MotionEvent event)
    {
    }
    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float deltaX, float deltaY)
    {
        return false;
    }
    @Override
    public void onShowPress(MotionEvent ev)
    {
    }
    /**
     * Fires tap at once only when no double-tap handler exists; otherwise onSingleTapConfirmed
     * fires it after the double-tap wait, so a double tap never also reports a tap.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        if (this.gestureHandlers.containsKey("tap") && this.gestureHandlers.containsKey("doubletap") == false)
        {
            gestureHandlers.get("tap").run();
            return true;
        }
        else
            return false;
    }
    /**
     * Checks run in a fixed order (right, left, down, up) and only the first one with a handler
     * fires; e.g. a fling from (10,10) to (200,150) with only swiperight and swipedown registered
     * runs swiperight.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // The sum of both event times identifies the fling; an identical sum to the previous fling
        // returns false without running a handler.
        long flingTime = e1.getEventTime() + e2.getEventTime();
        if (flingTime == this.lastFlingTime)
            return false;
        this.lastFlingTime = flingTime;

        if (e1.getX() < e2.getX() && this.gestureHandlers.containsKey("swiperight"))
        {
            gestureHandlers.get("swiperight").run();
            return true;
        }
        else if (e1.getX() > e2.getX() && this.gestureHandlers.containsKey("swipeleft"))
        {
            gestureHandlers.get("swipeleft").run();
            return true;
        }
        else if (e1.getY() < e2.getY() && this.gestureHandlers.containsKey("swipedown"))
        {
            gestureHandlers.get("swipedown").run();
            return true;
        }
        else if (e1.getY() > e2.getY() && this.gestureHandlers.containsKey("swipeup"))
        {
            gestureHandlers.get("swipeup").run();
            return true;
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event)
    {
        if (this.gestureHandlers.containsKey("tap") && this.gestureHandlers.containsKey("doubletap"))
        {
            gestureHandlers.get("tap").run();
            return true;
        }
        else
            return false;
    }
    /**
     * Touches outside a non-empty clip are declined so they reach views beneath. Handling also
     * needs a touch handler and getUserInteraction, and the result is the detector's: touchdown
     * and touchup handlers alone do not make it true.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!this.clipRect.isEmpty()) {
            if (this.clipRect.contains((int) event.getX(), (int) event.getY()) == false)
                return false;
        }

        if (this.touchHandler != null && this.getUserInteraction()) {
            boolean handled = false;

            // Process Touchup and Touchdown event if needed
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (gestureHandlers.containsKey("touchdown")) {
                        gestureHandlers.get("touchdown").run();
                    }
                    break;

                // Falls through into the cancel case, so an up event also resets both swipe flags.
                case MotionEvent.ACTION_UP:
                    if (gestureHandlers.containsKey("touchup")) {
                        gestureHandlers.get("touchup").run();
                    }
                case MotionEvent.ACTION_CANCEL:
                    horizontalSwipe = false;
                    verticalSwipe = false;
                    break;
            }

            // A down event records the origin; a move whose horizontal distance from it exceeds
            // the vertical one marks a horizontal swipe, e.g. a move to (30,10) from (0,0); any
            // other event clears the flag. The vertical block below shares the same origin.
            if (this.gestureHandlers.containsKey("swiperight") ||
                    this.gestureHandlers.containsKey("swipeleft")) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    this.touchDownX = event.getX();
                    this.touchDownY = event.getY();
                    horizontalSwipe = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE
                        && Math.abs(event.getX() - this.touchDownX) > Math.abs(event.getY() - this.touchDownY)) {
                    horizontalSwipe = true;
                } else {
                    horizontalSwipe = false;
                }
            }

            if (this.gestureHandlers.containsKey("swipeup") ||
                    this.gestureHandlers.containsKey("swipedown")) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    this.touchDownX = event.getX();
                    this.touchDownY = event.getY();
                    verticalSwipe = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE
                        && Math.abs(event.getY() - this.touchDownY) > Math.abs(event.getX() - this.touchDownX)) {
                    verticalSwipe = true;
                } else {
                    verticalSwipe = false;
                }
            }

            // A swipe has been detected, keep the parent from intercepting it
            if (this.horizontalSwipe || this.verticalSwipe) {
                boolean value;
                if (this.horizontalSwipe == false && this.verticalSwipe == false) {
                    value = false;
                } else {
                    value = true;
                }
                // Keeps ancestors from taking the rest of a swipe once it leans toward one axis.
                getParent().requestDisallowInterceptTouchEvent(value);
            }
            // Every event still goes to the detector so taps, double taps and flings are
            // recognised.
            if (this.touchHandler.detector.onTouchEvent(event)) {
                handled = true;
            }
            return handled;
        }
        return false;
    }

    /**
     * A fully transparent view (alpha exactly 0) takes no input even when interaction is enabled.
     */
    public Boolean getUserInteraction() {
        return userInteraction == true && this.getAlpha() != 0.0f;
    }

    @Override
    public boolean isAttached()
    {
        return this.running;
    }

    /**
     * Only clears ready; running and any pending promise stay as they are.
     */
    @Override
    public void stop()
    {
        this.ready = false;
    }

    /**
     * Opens the unit, visible again if it was hidden.
     */
    @Override
    public void show()
    {
        if (this.hidden)
            this.setHidden(false);
        this.attach();
    }

    /**
     * Hides the unit and closes it.
     */
    @Override
    public void hide()
    {
        this.setHidden(true);
        this.detach();
    }

    /**
     * Adds or overwrites entries and never removes old keys; a null or empty map replaces the set
     * with a new empty one. Each value must be a HashMap.
     */
    public void setMarkers(HashMap<String, Object> markers)
    {
        if (markers != null && markers.size() > 0)
        {
            for (String key : markers.keySet())
            {
                this.markers.put(key, ((HashMap)markers.get(key)).get("data"));
            }
        }
        else
        {
            this.markers = new HashMap<>();
        }
    }

    @Override
    public boolean isChildOf(Element el)
    {
        return true;
    }

    @Override
    public HashMap getData()
    {
        return data;
    }
    @Override
    public void requestPermissions(List<String> val)
    {
        observedProps = val;
    }
    /**
     * Stores the identity, data and manager that getWorldView, getProxyId and the IMMEDIATE
     * recycle rely on; returns null.
     */
    @Override
    public Promise request(JsCallback manager, String proxyId, final HashMap data)
    {
        this.proxyId = proxyId;
        this.data = data;
        this.manager = manager;
        return null;
    }

    /**
     * Uses only the first id in data's "parent_ids" list and returns null when it is absent or not
     * a String.
     */
    public Element getWorldView()
    {
        Object p = this.data.get("parent_ids");
        if (p != null && p instanceof ArrayList)
        {
            Object pId = ((ArrayList)p).get(0);
            if (pId != null && (pId instanceof String))
            {
                return ((ViewProxyManager)manager).viewProxies.get((String)pId);
            }
        }
        return null;
    }

    @Override
    public void release()
    {
    }

    /**
     * Before layout gives a width, the pivot comes from the transform width times the anchor x,
     * e.g. 200 × 0.5 = 100; after that the View's own pivot is used.
     */
    @Override
    public float getPivotX()
    {
        if (this.getWidth() != 0)
            return super.getPivotX();
        return getTransformWidth() * ((Number)anchorPoint.get(0)).floatValue();
    }

    @Override
    public float getPivotY()
    {
        if (this.getHeight() != 0)
            return super.getPivotY();
        return getTransformHeight() * ((Number)anchorPoint.get(1)).floatValue();
    }

    @Override
    public String getProxyId()
    {
        return this.proxyId;
    }

    @Override
    public JsCallback getManager()
    {
        return this.manager;
    }

    /**
     * Gets a fresh view id and a centred anchor point, which getPivotX, getPivotY and
     * getBoundingBox read.
     */
    public GestureTransformLayout(Context context)
    {
        super(context);

        this.setId(generateViewId());

        anchorPoint.add(0.5f);
        anchorPoint.add(0.5f);
    }

    /**
     * Fixed at 1, so setTransform always sets scale 1 and puts the view exactly at left and top.
     */
    public float getTransformRatioX()
    {
        return 1.0f;
    }

    public float getTransformRatioY()
    {
        return 1.0f;
    }

    public final ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    // Stores a reference to the layout manager for callbacks
    public JsCallback manager = null;
    // Proxy identifier
    public String proxyId = null;
    // Data
    public HashMap data = null;

    public boolean ready = false;
    public boolean running = false;
    public boolean needToBeAllocated = false;

    // Stores the animation promise for transform update
    public Promise animationPromise = null;
    /**
     * The mode attach resolves the promise with; updateBlocked stops attach from resolving it at
     * all.
     */
    public Priority updateMode = Priority.IMMEDIATE;
    public boolean updateBlocked = false;
    // Other shared information
    public List<String> observedProps = new ArrayList<>();

    public Boolean userInteraction = true;

    // Stores the value for zIndex
    public int zindex = 0;
    public ArrayList anchorPoint = new ArrayList<>();
    /**
     * Event name to handler; each is run from touch and gesture callbacks on the thread that
     * delivers the touch events.
     */
    public HashMap<String, Runnable> gestureHandlers = new HashMap<>();
    public TouchHandler touchHandler = null;

    public float touchDownX = 0;
    public float touchDownY = 0;
    public boolean verticalSwipe = false;
    public boolean horizontalSwipe = false;

    /**
     * Sum of the two event times of the last fling, compared in onFling.
     */
    public long lastFlingTime = 0;

    public int defaultLayerType = View.LAYER_TYPE_NONE;

    static public int generateViewId()
    {
        return View.generateViewId();
    }

    // Clips the drawing of the child views
    public final Rect clipRect = new Rect();
    public boolean clipEnabled = false;

    public boolean blinded = false;
    public static final AtomicInteger idCounter = new AtomicInteger(1);
}
