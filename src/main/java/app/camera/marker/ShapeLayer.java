/*
 * Draws a shape view. request reads the shape type from its data into shapePath: a 100 by 100
 * circle, a parsed SVG path, or none. clipCanvas scales that path to the shape bounds or the view
 * size, fills it with backgroundColor, strokes it with borderColor when borderWeight is non-zero,
 * then clips the canvas; without a path it draws a rounded rectangle using cornerRadius. Setters
 * only store values, except setBackground(HashMap), which also invalidates. Layers with
 * complexPath animate transforms through a clip rect instead of scaling.
 */
package app.camera.marker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.animation.AnimationTarget;
import app.scene.manager.JsCallback;
import app.graphics.svg.PathParser;
import androidx.core.view.ViewCompat;
import org.jdeferred.Promise;

import java.util.HashMap;

public class ShapeLayer extends GestureTransformLayout {
    /**
     * Read from statesInfo.complexPath in request; it switches transform animation to the clip
     * rect and stops readTransform* from using statesInfo sizes.
     */
    public Boolean complexPath = false;
    /**
     * Optional map of left, top, width and height; when all four are numbers, the path is fitted
     * to them instead of to the view.
     */
    public HashMap shapeBounds = null;
    public Paint fillPaint = null, strokePaint = null;
    public Path shapePath = null;
    public int backgroundColor = 0x0;
    public int borderColor = 0x0;
    public float borderWeight = 0;
    public Integer cornerRadius = 0;

    public ShapeLayer(Context context) {
        super(context);
        this.setClipChildren(false);
    }

    @Override
    public int readTransformWidth(Boolean o) {
        // Asked with o true, for a simple path with statesInfo, the width comes from statesInfo
        // clamped to 1..2048; any other case defers to the parent.
        if(!((o != true || complexPath != false || data.get("statesInfo") == null))) {
            return Math.max(1, Math.min(2048, ((Number)((HashMap<String, Object>)data.get("statesInfo")).get("width")).intValue()));
        }

        return super.readTransformWidth(o);
    }

    @Override
    public int readTransformHeight(Boolean o) {
        // Same rule as readTransformWidth, using the height.
        if(!((o != true || complexPath != false || data.get("statesInfo") == null))) {
            return Math.max(1, Math.min(2048, ((Number)((HashMap<String, Object>)data.get("statesInfo")).get("height")).intValue()));
        }

        return super.readTransformHeight(o);
    }

    @Override
    public Promise request(JsCallback callback, String str, HashMap requestData) {
        // Stores the proxy id, data and manager, and returns no promise.
        proxyId = str;
        data = requestData;
        manager = callback;

        String shape = (String)data.get("stype");

        if(shape.equals("ellipse")) {
            // The ellipse is a circle of radius 50 in a 100 by 100 box; clipCanvas rescales it to
            // the real size.
            shapePath = new Path();
            shapePath.addCircle(50,50,50, Path.Direction.CCW);
            shapePath.close();
        } else if(shape.equals("path")) {
            try {
                String pathStr = (String)data.get("path");
                shapePath = PathParser.parsePath(pathStr);
            } catch (Exception ex) {
                shapePath = null;
            }
        } else {
            shapePath = null;
        }

        if(shapePath != null) {
            RectF bounds = new RectF();
            shapePath.computeBounds(bounds, true);
        }

        HashMap states = (HashMap)data.get("statesInfo");

        if(states != null) {
            // complexPath keeps its previous value when statesInfo has no complexPath entry.
            Boolean complex = (Boolean) ((HashMap) data.get("statesInfo")).get("complexPath");

            if(complex != null) {
                complexPath = complex;
            }
        }

        return null;
    }

    /**
     * Path drawn last; it is reused across draws and rebuilt from shapePath on each clipCanvas
     * call.
     */
    public Path displayPath = null;

    @Override
    public void clipCanvas(Canvas canvas) {
        Path newShapePath = null;

        // Bounds branch: all four bound values must be numbers, or the view-size branch is used.
        if (shapePath != null && shapeBounds != null && shapeBounds.get("left") instanceof Number && shapeBounds.get("top") instanceof Number && shapeBounds.get("width") instanceof Number && shapeBounds.get("height") instanceof Number) {

            newShapePath = displayPath;

            // With no "shape" key in data the path is auto-fit: its top-left moves to the origin
            // before scaling and no offset is added. Otherwise it keeps its own position and is
            // shifted by left and top after scaling.
            Boolean autoFit = !data.containsKey("shape");
            if (newShapePath == null) {
                newShapePath = new Path();
            } else {
                newShapePath.reset();
            }

            newShapePath.set(shapePath);

            RectF bounds = new RectF();
            newShapePath.computeBounds(bounds, true);

            if (autoFit) {
                newShapePath.offset(-bounds.left, -bounds.top);
            }

            Matrix scaleMatrix = new Matrix();
            // Each target size is the bound divided by the view's scale, cancelling that scale: a
            // path 100 wide, a bound width of 200 and scaleX 2 give a factor of 1.
            scaleMatrix.setScale((((Number) shapeBounds.get("width")).floatValue() / getScaleX()) / bounds.width(), (((Number) shapeBounds.get("height")).floatValue() / getScaleY()) / bounds.height());

            newShapePath.transform(scaleMatrix);

            if (!autoFit) {
                newShapePath.offset(((Number) shapeBounds.get("left")).floatValue(), ((Number) shapeBounds.get("top")).floatValue());
            }

            displayPath = newShapePath;

        } else if (shapePath != null) {

            newShapePath = displayPath;

            float borderThickness = borderWeight;

            RectF bounds = new RectF();
            float w = getCurrentWidth();
            float h = getCurrentHeight();

            if (newShapePath == null) {
                newShapePath = new Path();
            } else {
                newShapePath.reset();
            }

            newShapePath.set(shapePath);

            newShapePath.computeBounds(bounds, true);

            Matrix scaleMatrix = new Matrix();
            // The path is scaled to the view size less one border width and moved by half a
            // border, so the stroke centred on it stays inside: in a 100 wide view with a 4 px
            // border, the 0..100 circle spans 2..98.
            scaleMatrix.setScale((w - borderThickness) / bounds.width(), (h - borderThickness) / bounds.height());
            scaleMatrix.postTranslate(borderThickness / 2, borderThickness / 2);

            newShapePath.transform(scaleMatrix);

            displayPath = newShapePath;
        } else {
            newShapePath = displayPath;

            if (newShapePath == null) {
                displayPath = new Path();
                newShapePath = displayPath;
            } else {
                newShapePath.reset();
            }

            // With no path, a rounded rectangle inset by half the border on each side is drawn.
            newShapePath.addRoundRect(new RectF(this.borderWeight / 2, this.borderWeight / 2, this.getCurrentWidth() - this.borderWeight / 2, this.getCurrentHeight() - this.borderWeight / 2), cornerRadius, cornerRadius, Path.Direction.CW);
        }

        // Reuses fillPaint when it is set, resetting it first; otherwise a new Paint is used for
        // this draw.
        Paint paint = fillPaint;

        if(paint == null) {
            paint = new Paint();
        } else {
            paint.reset();
        }

        paint.setColor(backgroundColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(borderWeight);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawPath(displayPath, paint);

        if(borderWeight != 0) {

            paint = strokePaint;

            if(paint == null) {
                paint = new Paint();
            } else {
                paint.reset();
            }

            paint.setColor(borderColor);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(borderWeight);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawPath(displayPath, paint);
        }

        // The clip is applied after the shape is drawn, so it limits only what is drawn on this
        // canvas afterwards.
        if(!clipRect.isEmpty()) {
            canvas.clipRect(clipRect);
        }
    }

    @Override
    public float getTransformRatioX() {
        // With false, readTransformWidth skips the statesInfo size and uses the parent's width.
        return (float) readTransformWidth(false) / getTransformWidth();
    }

    @Override
    public float getTransformRatioY() {
        return (float) readTransformHeight(false) / getTransformHeight();
    }

    @Override
    public AnimationTarget applyTransform(HashMap transform) {
        // complexPath layers animate through a clip rect. Others that are not laid out and have
        // zero size take the transform directly, with no animation.
        if(complexPath) {
            return buildClipRectAnimation(transform);
        }

        if(!ViewCompat.isLaidOut(this)) {
            if (getWidth() + getHeight() == 0) {
                setTransform(transform);
                return null;
            }
        }

        return buildScaleAnimation(transform);
    }

    @Override
    public AnimationTarget buildBackgroundAnimation(final HashMap newColor) {
        int oldColor = backgroundColor;
        // The returned animator blends from the colour at build time to the parsed new one with
        // colorEvaluator, storing each step through setBackground(int), which does not invalidate.
        final int c = parseBackgroundColor(newColor);

        AnimationTarget animator = new AnimationTarget(this, "animateBackground");
        animator.updaters.add(new AnimationTarget.AnimationUpdater() {
            @Override
            public boolean update(ValueAnimator animation) {

                float per = animation.getAnimatedFraction();
                setBackground(((Integer)colorEvaluator.evaluate(per, oldColor, c)).intValue());

                return true;
            }
        });

        return animator;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // With user interaction off the event is refused, and children do not receive it.
        if(!this.getUserInteraction()) {
            return false;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setBackground(HashMap background) {
        // The view's own background is cleared, so only the colour painted in clipCanvas shows.
        this.setBackgroundColor(Color.TRANSPARENT);
        backgroundColor = parseBackgroundColor(background);
        invalidate();
    }

    public void setBorderWeight(float borderWeight) {
        this.borderWeight = borderWeight;
    }

    public void setCornerRadius(Integer cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setShapeBounds(HashMap shapeBounds) {
        // An empty map clears the bounds so clipCanvas fits the view size instead; the
        // single-value setters below need a non-null map.
        if(shapeBounds != null && shapeBounds.size() == 0) {
            this.shapeBounds = null;
        } else {
            this.shapeBounds = shapeBounds;
        }
    }

    public void setShapeBoundsTop(float top) {
        shapeBounds.put("top", top);
    }

    public void setShapeBoundsLeft(float left) {
        shapeBounds.put("left", left);
    }

    public void setShapeBoundsWidth(float width) {
        shapeBounds.put("width", width);
    }

    public void setShapeBoundsHeight(float height) {
        shapeBounds.put("height", height);
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorder(HashMap border) {

        // A null or empty border turns the stroke off by zeroing its weight and colour.
        if(border == null || border.size() <= 0) {
            borderWeight = (float)0;
            borderColor = 0x0;
        } else {
            borderWeight = ((Number)border.get("weight")).floatValue();
            borderColor = parseBackgroundColor(border);
        }
    }

    @Override
    public void setTransform(HashMap value)
    {
        super.setTransform(value);

        // After the transform, a hardware layer is set when enableHardwareLayer allows it.
        if(enableHardwareLayer()) {
            this.setDefaultLayerType(View.LAYER_TYPE_HARDWARE);
        }
    }

    /**
     * Both setCornerRadius overloads store the same field; int arguments select this one.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setBackground(int background) {
        this.backgroundColor = background;
    }
}
