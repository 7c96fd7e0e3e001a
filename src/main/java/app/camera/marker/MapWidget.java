package app.camera.marker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.util.AssetCache;
import app.util.DeviceInfo;
import touch.gesture.GestureInterceptView;

/**
 * HD image unit (stype imagehd): the image at data "source" (a cached path) is panned and pinched
 * inside a GestureInterceptView. Zoom 1 fits the whole image in the unit; it stays within
 * minZoom..maxZoom, and the point at the unit's centre stays within the bounds (the image by
 * default). A marker's data is [x, y] in image pixels, or [x, y, zoom]; the default marker is
 * shown when the unit opens and animateToMarker moves there.
 */
public class MapWidget extends GestureTransformLayout {

    public GestureInterceptView mapView = null;
    public ImageView imageView = null;
    public Bitmap bitmap = null;
    /** The image file's size; the bitmap may be read at 1/sample of it. */
    public int imageWidth = 0, imageHeight = 0, sample = 1;
    public float minZoom = 1;
    public float maxZoom = 8;
    /** left, top, right and bottom in image pixels; null for the whole image. */
    public RectF bounds = null;
    public String defMarker = null;
    public float zoom = 1;
    public float centerX = -1;
    public float centerY = -1;
    public ValueAnimator markerAnimator = null;

    public MapWidget(Context context) {
        super(context);
    }

    public void setMinZoom(Object value) {
        minZoom = Float.parseFloat(value.toString());
        showAt(centerX, centerY, zoom);
    }

    public void setMaxZoom(Object value) {
        maxZoom = Float.parseFloat(value.toString());
        showAt(centerX, centerY, zoom);
    }

    /** "left,top,right,bottom" in image pixels; an empty or null value means the whole image. */
    public void setBounds(String value) {
        bounds = null;
        if (value != null && value.trim().length() > 0) {
            String[] parts = value.split(",");
            bounds = new RectF(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()),
                    Float.parseFloat(parts[2].trim()), Float.parseFloat(parts[3].trim()));
        }
        showAt(centerX, centerY, zoom);
    }

    public void setDefMarker(String name) {
        defMarker = name;
        float[] target = markerTarget(name);
        if (target != null) {
            showAt(target[0], target[1], target[2]);
        }
    }

    /** Moves to the marker in 500 ms, which becomes the default marker. */
    public void animateToMarker(String name) {
        defMarker = name;
        final float[] target = markerTarget(name);
        if (target == null) {
            return;
        }
        if (markerAnimator != null) {
            markerAnimator.cancel();
        }
        final float fromX = centerX, fromY = centerY, fromZoom = zoom;
        markerAnimator = ValueAnimator.ofFloat(0, 1);
        markerAnimator.setDuration(500);
        markerAnimator.setInterpolator(new DecelerateInterpolator());
        markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                showAt(fromX + (target[0] - fromX) * f, fromY + (target[1] - fromY) * f, fromZoom + (target[2] - fromZoom) * f);
            }
        });
        markerAnimator.start();
    }

    /** [x, y, zoom] of a marker (the current zoom when it gives none), or null. */
    public float[] markerTarget(String name) {
        Object data = name != null ? markers.get(name) : null;
        if (!(data instanceof ArrayList) || ((ArrayList) data).size() < 2) {
            return null;
        }
        ArrayList point = (ArrayList) data;
        float markerZoom = point.size() > 2 ? ((Number) point.get(2)).floatValue() : zoom;
        return new float[] {((Number) point.get(0)).floatValue(), ((Number) point.get(1)).floatValue(), markerZoom};
    }

    /**
     * Shows image point (x, y) at the unit's centre at the zoom, both clamped; -1 means the centre
     * of the bounds. Nothing is drawn before the image is loaded and the unit has a size.
     */
    public void showAt(float x, float y, float newZoom) {
        zoom = Math.max(minZoom, Math.min(newZoom, maxZoom));
        if (bitmap == null) {
            centerX = x;
            centerY = y;
            return;
        }
        RectF area = bounds != null ? bounds : new RectF(0, 0, imageWidth, imageHeight);
        centerX = x == -1 ? area.centerX() : Math.max(area.left, Math.min(x, area.right));
        centerY = y == -1 ? area.centerY() : Math.max(area.top, Math.min(y, area.bottom));

        int width = getWidth(), height = getHeight();
        if (imageView == null || width == 0 || height == 0) {
            return;
        }
        float scale = getScale();
        Matrix matrix = new Matrix();
        matrix.setScale(scale * sample, scale * sample);
        matrix.postTranslate(width / 2f - centerX * scale, height / 2f - centerY * scale);
        imageView.setImageMatrix(matrix);
    }

    public float getScale() {
        return Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight) * zoom;
    }

    /** Reads the image file through a stream, null when it can't be read. */
    public static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void attach() {
        super.attach();
        if (mapView != null) {
            return;
        }
        String source = data != null ? (String) data.get("source") : null;
        if (source != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            String path = AssetCache.resolveCachedPath(source);
            decode(path, options);
            // An image larger than a texture is read at a power-of-two fraction of its size;
            // image coordinates stay the file's pixels.
            imageWidth = options.outWidth;
            imageHeight = options.outHeight;
            sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > DeviceInfo.getMaxTextureSize()) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            bitmap = decode(path, options);
        }

        mapView = new GestureInterceptView(getContext(), null);
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageBitmap(bitmap);
        mapView.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        final ScaleGestureDetector pinch = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                showAt(centerX, centerY, zoom * detector.getScaleFactor());
                return true;
            }
        });
        final GestureDetector pan = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (bitmap != null) {
                    showAt(centerX + distanceX / getScale(), centerY + distanceY / getScale(), zoom);
                }
                return true;
            }
        });
        // The touches reach the view's own handling (taps go to the parent units) after these.
        mapView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pinch.onTouchEvent(event);
                if (!pinch.isInProgress()) {
                    pan.onTouchEvent(event);
                }
                return false;
            }
        });

        float[] target = markerTarget(defMarker);
        if (target != null) {
            showAt(target[0], target[1], target[2]);
        } else {
            showAt(centerX, centerY, zoom);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        showAt(centerX, centerY, zoom);
    }

    @Override
    public void detach() {
        super.detach();
        if (markerAnimator != null) {
            markerAnimator.cancel();
        }
        if (mapView != null) {
            removeView(mapView);
            mapView = null;
            imageView = null;
            bitmap = null;
        }
    }
}
