/*
 * Shows one image in an ImageView child, placed, scaled and clipped from a crop map and an
 * optional crop shape or rounded corners, with an optional stroked border drawn on top. request
 * stores the element's data map, and the width, height, multiCrop and singleCrop entries of its
 * statesInfo map steer setCrop's layout and the transform-size overrides. ensureImageView creates
 * the ImageView lazily on the UI thread, from loadImage or resume, and then applies the stored
 * crop. ImageLoadTask fetches the image on a background executor, and its callback settles the
 * update through flushUpdate, possibly raising a memory warning on the owning DeferredLayer.
 * loadImage runs from attach and onFirstLayout, and from setSource while running is set; stop
 * clears ready and removes the ImageView.
 */
package app.camera.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.animation.AnimationTarget;
import app.graphics.svg.PathParser;
import app.scene.core.Element;
import app.scene.core.Priority;
import app.scene.manager.JsCallback;
import android.util.Log;
import app.util.AppUtils;
import app.util.DeviceInfo;
import app.util.ImageCallback;
import app.util.ThreadUtils;

import androidx.core.view.ViewCompat;

import com.bumptech.glide.load.DataSource;

import org.jdeferred.Promise;

import java.util.HashMap;

public class ClippedImageView extends TransformStackView {

    public ClippedImageView(Context context) {
        super(context);
        this.clipEnabled = true;
    }

    @Override
    public int readTransformWidth(Boolean multicrop) {
        // Only a single-crop view asked for the multicrop size takes it from statesInfo. A
        // multi-crop view, a request with multicrop false, or a missing statesInfo map all fall
        // through to the inherited size.
        if (!this.isMultiCrop() && multicrop) {
            HashMap<String, Object> stateInfo = (HashMap<String, Object>) this.data.get("statesInfo");
            if (stateInfo != null) {
                return ((Number) stateInfo.get("width")).intValue();
            }
        }
        return super.readTransformWidth(multicrop);
    }

    @Override
    public int readTransformHeight(Boolean multicrop) {
        // Same choice as readTransformWidth, using the statesInfo height.
        if (!this.isMultiCrop() && multicrop) {
            HashMap<String, Object> stateInfo = (HashMap<String, Object>) this.data.get("statesInfo");
            if (stateInfo != null) {
                return ((Number) stateInfo.get("height")).intValue();
            }
        }
        return super.readTransformHeight(multicrop);
    }

    @Override
    public void clipCanvas(Canvas canvas) {
        // A crop shape or a nonzero corner radius needs a path clip; otherwise a non-empty
        // clipRect is applied, and with neither nothing is clipped. When clipOutline is null,
        // buildClipPath allocates a new Path.
        if ((this.cropShape != null) || (this.cornerRadius != 0)) {
            canvas.clipPath(buildClipPath(clipOutline, 0));
        } else if (!clipRect.isEmpty()) {
            canvas.clipRect(clipRect);
        }
    }

    /**
     * Uses the statesInfo height when multicrop is true and statesInfo exists, otherwise the
     * cropInfo height, so cropInfo must then hold a height entry.
     */
    public final int getCropHeight(Boolean multicrop) {
        if (multicrop) {
            HashMap<String, Object> stateInfo = (HashMap<String, Object>) this.data.get("statesInfo");
            if (stateInfo != null) {
                return ((Number) stateInfo.get("height")).intValue();
            }
        }
        return ((Number) this.cropInfo.get("height")).intValue();
    }

    /**
     * Width counterpart of getCropHeight.
     */
    public final int getCropWidth(Boolean multicrop) {
        if (multicrop) {
            HashMap<String, Object> stateInfo = (HashMap<String, Object>) this.data.get("statesInfo");
            if (stateInfo != null) {
                return ((Number) stateInfo.get("width")).intValue();
            }
        }
        return ((Number) this.cropInfo.get("width")).intValue();
    }

    /**
     * Scale that shrinks a statesInfo-sized ImageView to the crop width: a cropInfo width of 200
     * over a statesInfo width of 400 gives 0.5. Without statesInfo, both sides read cropInfo and
     * the ratio is 1.
     */
    private float getCropTransformRatioX() {
        float numerator = (float) this.getCropWidth(false);
        float denominator = (float) this.getCropWidth(true);
        return numerator / denominator;
    }

    /**
     * Height counterpart of getCropTransformRatioX.
     */
    private float getCropTransformRatioY() {
        float numerator = (float) this.getCropHeight(false);
        float denominator = (float) this.getCropHeight(true);
        return numerator / denominator;
    }

    /**
     * Refills clipPath, or creates one when it is null, and returns it. Half of extraMargin insets
     * the rounded rectangle, so a stroke of that width centred on the path stays inside the view:
     * borderWidth 4 insets by 2, and the stroke's outer edge lands on 0.
     */
    public final Path buildClipPath(Path clipPath, float extraMargin) {
        float margin = extraMargin / 2;

        if (clipPath == null) {
            clipPath = new Path();
        } else {
            clipPath.reset();
        }

        // The shape is scaled so that its computed bounds span the current size. The ellipse has
        // 100 by 100 bounds, so a 300 by 200 view scales it by 3 and 2 into an ellipse filling the
        // view. The margin is not applied to shapes.
        if (this.cropShape != null) {
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(this.getCurrentWidth() / this.clipBounds.width(), this.getCurrentHeight() / this.clipBounds.height());
            this.cropShape.transform(scaleMatrix, clipPath);
        } else {
            clipPath.addRoundRect(new RectF(margin, margin, this.getCurrentWidth() - margin, this.getCurrentHeight() - margin), this.cornerRadius.floatValue(), this.cornerRadius.floatValue(), Path.Direction.CW);
        }

        return clipPath;
    }

    /**
     * Last source given to setSource, which compares against it to decide whether a running view
     * reloads.
     */
    public String source = null;

    /**
     * Zero means no rounding; with no crop shape as well, clipCanvas falls back to clipRect.
     */
    public Integer cornerRadius = 0;

    public int borderColor = Color.TRANSPARENT;
    /**
     * Zero turns the border off in dispatchDraw. Otherwise it is the stroke width, and half of it
     * is the inset of the border path.
     */
    public float borderWidth = 0;

    /**
     * Null until ensureImageView runs on the UI thread; loadImage checks for null to decide
     * whether to create it.
     */
    public ImageView imageView = null;
    /**
     * Crop map with width, height, left and top, plus type and content for the crop shape. It is
     * kept while no ImageView exists, so ensureImageView can apply it later.
     */
    public HashMap cropInfo = null;
    /**
     * Crop outline in its own coordinate space, set by setCroppingPath; while it is non-null, the
     * clip and the border follow this shape.
     */
    public Path cropShape = null;
    /**
     * Bounds of cropShape, which buildClipPath divides the view size by to scale the shape.
     */
    public RectF clipBounds = null;

    /**
     * Passed to buildClipPath for clipping; a non-null path would be refilled instead of a new one
     * being allocated.
     */
    public Path clipOutline = null;
    public Path borderPath = null;
    /**
     * When set, dispatchDraw resets and reconfigures this paint on each draw instead of creating
     * one.
     */
    public Paint borderPaint = null;

    /**
     * True only when statesInfo exists and its multiCrop entry is true.
     */
    public boolean isMultiCrop() {
        return this.data.get("statesInfo") != null && ((Boolean)((HashMap<String, Object>) this.data.get("statesInfo")).get("multiCrop"));
    }

    /**
     * Without an ImageView, creation and the load are posted to the UI thread together, so the
     * load sees the new view; hasChanged is ignored in that case. With a view present, the load
     * runs on the calling thread and only when hasChanged is true, so an unchanged source is not
     * fetched again.
     */
    public final void loadImage(Boolean hasChanged) {
        final ClippedImageView owner = this;

        final Runnable runnable = new ImageLoadTask(this);

        if (this.imageView == null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ensureImageView(owner);
                    runnable.run();
                }
            });
        } else if (hasChanged) {
            runnable.run();
        }
    }



    @Override
    public void detach() {
        AppUtils.clearImage(this.imageView);
        super.detach();
    }

    @Override
    public void attach() {
        // Marks the view running so that later setSource calls load. Passing ready reloads into an
        // existing ImageView only when ready is set, while a missing ImageView is created and
        // loaded either way.
        this.running = true;
        this.loadImage(this.ready);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the border stroke lies over the image.
        super.dispatchDraw(canvas);

        if (this.borderWidth != 0) {
            Path clipPath = buildClipPath(this.borderPath, this.borderWidth);

            Paint paint;

            // A held paint is reset first, so no earlier setting carries into this stroke.
            if (this.borderPaint == null) {
                paint = new Paint();
            } else {
                paint = this.borderPaint;
                paint.reset();
            }

            paint.setColor(this.borderColor);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(this.borderWidth);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawPath(clipPath, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With user interaction off, children never see the event, and false tells the parent it
        // was not consumed.
        return this.getUserInteraction() && super.dispatchTouchEvent(event);
    }

    @Override
    public void onFirstLayout() {
        // After layout, a running view without an ImageView gets one created and loaded; with an
        // ImageView present nothing reloads, because hasChanged is false.
        if (this.running) {
            this.loadImage(false);
        }
    }

    @Override
    public Promise request(JsCallback host, String proxyId, HashMap data) {
        // The data map stored here is what statesInfo, binded and the crop queries read.
        this.proxyId = proxyId;
        this.data = data;

        this.manager = host;

        // The world is kept only when it is a DeferredLayer, since the image callback raises
        // memory warnings on it. No promise is produced.
        Element view = getWorldView();
        if ((view != null) && (view instanceof DeferredLayer)) {
            this.worldView = (DeferredLayer)view;
        }

        return null;
    }

    @Override
    public void resume() {
        // After the inherited resume, the ImageView is ensured on the UI thread, which also
        // reapplies the crop when it has to be created; no load is started here.
        super.resume();

        final ClippedImageView owner = this;

        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ensureImageView(owner);
            }
        });
    }

    @Override
    public void stop() {
        // ready is cleared before removal, so a later attach() does not reload the existing
        // ImageView.
        this.ready = false;
        // The image is cleared at once, while removing the ImageView is posted to the UI thread,
        // where view hierarchy changes must happen.
        AppUtils.clearImage(this.imageView);
        if (this.imageView != null) {
            ThreadUtils.runOnUiThread(new RemoveViewTask(this));
        }
    }

    public String getSource() {
        return source;
    }

    public void setBorder(HashMap<String, Object> border) {
        // A null or empty map resets both fields and turns the border off. Otherwise the width
        // comes from weight and the color from parseBackgroundColor applied to the same map.
        if (border != null && border.size() > 0) {
            this.borderWidth = ((Number) border.get("weight")).floatValue();
            this.borderColor = parseBackgroundColor(border);
        } else {
            this.borderWidth = 0;
            this.borderColor = Color.TRANSPARENT;
        }
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorderWeight(float borderWeight) {
        this.borderWidth = borderWeight;
    }

    /**
     * This int overload only stores the radius and does not invalidate, while the Integer overload
     * also requests a redraw. A call with an int argument picks this one.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setCornerRadius(Integer cornerRadius) {
        this.cornerRadius = cornerRadius;
        this.invalidate();
    }

    /**
     * Does nothing when the ImageView exists. A data map with a binded key gets CENTER_CROP;
     * otherwise FIT_XY stretches the image to the ImageView size. A pivot of 0,0 makes setCrop's
     * scale shrink toward the top-left corner, so setX and setY remain the visible offset.
     */
    public static void ensureImageView(ClippedImageView view) {
        if (view.imageView == null) {
            boolean binded = view.data.containsKey("binded");
            view.imageView = new ImageView(view.getContext());
            view.imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.imageView.setScaleType(binded ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY);
            view.imageView.setPivotX(0);
            view.imageView.setPivotY(0);

            view.addView(view.imageView);

            // setCrop skips layout while no ImageView exists, so the stored crop is applied now.
            view.setCrop(view.cropInfo);
        }
    }

    /**
     * Sizes, offsets and scales the ImageView once it exists, then derives the crop shape. With no
     * crop, it fills the transform size unscaled. With singleCrop, it takes the crop size at left
     * and top. Any other crop gets the statesInfo size, scaled by crop over statesInfo: a 200 by
     * 100 crop at 10,20 with statesInfo 400 by 200 gives a 400 by 200 view at 10,20 scaled 0.5,
     * showing 200 by 100.
     */
    public void setCrop(HashMap<String, Object> cropInfo) {
        this.cropInfo = cropInfo;

        if (this.imageView != null) {
            float translateX = 0;
            float translateY = 0;
            float scaleX = 1;
            float scaleY = 1;
            float width = 0;
            float height = 0;

            if (cropInfo == null || cropInfo.size() == 0) {
                width = this.getTransformWidth();
                height = this.getTransformHeight();
            } else if (!(this.data.get("statesInfo") != null && ((Boolean) ((HashMap<String, Object>) this.data.get("statesInfo")).get("singleCrop")))) {
                width = this.getCropWidth(true);
                height = this.getCropHeight(true);

                // intValue truncates left and top to whole pixels.
                translateX = ((Number)cropInfo.get("left")).intValue();
                translateY = ((Number)cropInfo.get("top")).intValue();

                scaleX = this.getCropTransformRatioX();
                scaleY = this.getCropTransformRatioY();
            } else {
                width = this.getCropWidth(false);
                height = this.getCropHeight(false);

                translateX = ((Number) cropInfo.get("left")).intValue();
                translateY = ((Number) cropInfo.get("top")).intValue();
            }

            ViewGroup.LayoutParams layoutParams = this.imageView.getLayoutParams();

            layoutParams.width = (int) width;
            layoutParams.height = (int) height;
            this.imageView.setLayoutParams(layoutParams);

            this.imageView.setX(translateX);
            this.imageView.setY(translateY);
            this.imageView.setScaleX(scaleX);
            this.imageView.setScaleY(scaleY);

            this.setCroppingPath(cropInfo);
        }
    }

    public void setCroppingPath(HashMap<String, Object> croppingPath) {
        // Only the ellipse and path types produce a shape. Any other type, or a null or empty map,
        // clears cropShape and returns clipping to the corners or clipRect; clipBounds keeps its
        // old value but is read only while cropShape is set.
        if ((croppingPath != null) && (croppingPath.size() != 0)) {
            String type = (String) croppingPath.get("type");
            // A circle of radius 50 centred at 50,50 has bounds from 0 to 100 on both axes, so
            // buildClipPath stretches it to the view's width and height.
            float arcCenterX = 50;
            float arcCenterY = 50;
            float arcRadius = 50;

            switch (type) {
                case "ellipse":
                    this.cropShape = new Path();
                    this.cropShape.addCircle(arcCenterX, arcCenterY, arcRadius, Path.Direction.CCW);
                    this.cropShape.close();
                    break;
                case "path":
                    this.cropShape = PathParser.parsePath((String) croppingPath.get("content"));
                    break;
                default:
                    this.cropShape = null;
                    break;
            }

            if (this.cropShape != null) {
                this.clipBounds = new RectF();
                this.cropShape.computeBounds(this.clipBounds, true);
            }
        } else {
            this.cropShape = null;
        }
    }

    public void setSource(String source) {
        // A first source, or any different one, counts as changed; an identical source does not.
        // While not running, the source is only stored and attach loads it later.
        Boolean hasChanged = this.source == null || !this.source.equals(source);
        this.source = source;
        if (this.running) {
            this.loadImage(hasChanged);
        }
    }

    @Override
    public float getTransformRatioX() {
        // For a single-crop view, readTransformWidth with false falls through to the superclass,
        // so the ratio is the inherited width over getTransformWidth.
        if (!this.isMultiCrop()) {
            float numerator = (float) this.readTransformWidth(false);
            float denominator = (float) this.getTransformWidth();
            return numerator / denominator;
        }
        return super.getTransformRatioX();
    }

    @Override
    public float getTransformRatioY() {
        // Height counterpart of getTransformRatioX.
        if (!this.isMultiCrop()) {
            float numerator = (float) this.readTransformHeight(false);
            float denominator = (float) this.getTransformHeight();
            return numerator / denominator;
        }
        return super.getTransformRatioY();
    }

    @Override
    public AnimationTarget applyTransform(HashMap transform) {
        // Single-crop views scale through buildScaleAnimation; multi-crop views use the inherited
        // handling.
        if (!this.isMultiCrop()) {
            // not laid out yet: store the transform instead of animating it
            if (!ViewCompat.isLaidOut(this) && (getWidth() + getHeight() == 0)) {
                this.setTransform(transform);
                return null;
            }


            return buildScaleAnimation(transform);
        }
        return super.applyTransform(transform);
    }

    /**
     * Reads the owner's ImageView, source, update mode and transform size when run, and submits
     * the shared image loader task to ThreadUtils.scheduledExecutor. Nothing is submitted when the
     * ImageView is null.
     */
    public class ImageLoadTask implements Runnable {
        @Override
        public void run() {
            ImageView imageView = this.owner.imageView;
            String source = this.owner.source;
            Priority updateMode = this.owner.updateMode;
            int viewWidth = this.owner.getTransformWidth();
            int viewHeight = this.owner.getTransformHeight();

            ImageLoadCallback callback = new ImageLoadCallback(this);

            if (imageView != null) {
                Runnable task = new app.util.ImageLoadTask(source, updateMode, viewWidth, viewHeight, callback, imageView);
                ThreadUtils.scheduledExecutor.execute(task);
            }
        }

        public final ClippedImageView owner;

        public class ImageLoadCallback implements ImageCallback {

            /**
             * Estimates what the bitmap costs, using getAllocationByteCount with row bytes times
             * height as a fallback. A 1000 by 500 ARGB_8888 bitmap has 4000 row bytes and costs
             * 2,000,000. DeviceInfo.canAllocate then decides for the update mode. A refusal sets
             * the world's memory warning and settles the update as failed. A null bitmap skips the
             * check and settles as successful.
             */
            @Override
            public void onImageLoaded(Bitmap bitmap, DataSource dataSource) {
                String proxyId = this.task.owner.getProxyId();
                String source = this.task.owner.source;

                Log.d("ClippedImageView", "image loaded: " + proxyId + " " + source);

                if (bitmap != null) {
                    int bytesAllocated = 0;
                    // a memory-cache hit allocates nothing new
                    if (dataSource.equals(DataSource.MEMORY_CACHE)) {
                        bytesAllocated = 0;
                    } else {
                        try {
                            bytesAllocated = bitmap.getAllocationByteCount();
                        } catch (NullPointerException nullPointerException) {
                            bytesAllocated = bitmap.getRowBytes() * bitmap.getHeight();
                        }
                    }

                    boolean enoughMemory = DeviceInfo.canAllocate(bytesAllocated, task.owner.updateMode);
                    if (!enoughMemory) {
                        if (this.task.owner.worldView != null) {
                            this.task.owner.worldView.setMemoryWarning(true);
                        }
                        this.task.owner.flushUpdate(false, this.task.owner.updateMode);
                        return;
                    }
                }

                this.task.owner.flushUpdate(true, this.task.owner.updateMode);
            }

            /**
             * A source that can't be loaded settles the update as failed.
             */
            @Override
            public void onImageLoadFailed() {
                this.task.owner.flushUpdate(false, this.task.owner.updateMode);
            }

            /**
             * Task whose owner the callback reads and settles.
             */
            public final ImageLoadTask task;

            public ImageLoadCallback(ImageLoadTask task) {
                this.task = task;
            }
        }

        public ImageLoadTask(ClippedImageView owner) {
            this.owner = owner;
        }
    }

    /**
     * Set in request when the world view is a DeferredLayer; the image callback raises memory
     * warnings on it and skips that when it is null.
     */
    public DeferredLayer worldView = null;
}
