/*
 * The source is painted through a clamped BitmapShader into a rounded rectangle on a pooled bitmap
 * of the same size, then a stroke follows the same shape. equals, hashCode and the disk cache key
 * are all built from the four parameters plus the density, which lets Glide's caches keep
 * differently styled results apart.
 */
package viewer.sdk.internal.core.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation that rounds the image's corners and draws a border along them. Sizes are
 * given in dp; the image is inset by the margin so the border is not cut at the edges.
 */
public class CornerBorderTransform extends BitmapTransformation {
    private static final String ID = "viewer.sdk.internal.core.ui.image.CornerBorderTransform";

    public final int radiusDp;
    public final int borderDp;
    public final String borderColor;
    public final int marginDp;
    /**
     * Taken once from the context. It is part of the cache key, so the same dp values on screens
     * of different density get separate entries.
     */
    private final float density;

    public CornerBorderTransform(Context context, int radiusDp, int borderDp, String borderColor, int marginDp) {
        this.radiusDp = radiusDp;
        this.borderDp = borderDp;
        this.borderColor = borderColor;
        this.marginDp = marginDp;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The result keeps the source's size; outWidth and outHeight are not used.
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // Example: radiusDp 8 at density 2 gives a 16 px corner radius.
        float radius = radiusDp * density;
        float border = borderDp * density;
        float margin = marginDp * density;

        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);
        Canvas canvas = new Canvas(result);

        Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Example: marginDp 4 at density 2 on a 200 by 100 source gives the rectangle from (8, 8)
        // to (192, 92).
        RectF rect = new RectF(margin, margin, width - margin, height - margin);
        canvas.drawRoundRect(rect, radius, radius, imagePaint);

        if (border > 0) {
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(border);
            // Color.parseColor throws IllegalArgumentException for a color string it cannot read;
            // it is only called when the border is positive.
            borderPaint.setColor(Color.parseColor(borderColor));
            // The stroke is centred on its path, so the path goes half a border inside the image.
            rect.inset(border / 2, border / 2);
            // Example: borderDp 2 at density 2 gives a 4 px stroke on a path inset by 2 px, so the
            // line fills the outer 4 px of the rounded image.
            canvas.drawRoundRect(rect, radius, radius, borderPaint);
        }
        // Detaches the canvas from the result before it is returned.
        canvas.setBitmap(null);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CornerBorderTransform)) {
            return false;
        }
        CornerBorderTransform other = (CornerBorderTransform) o;
        return other.radiusDp == radiusDp && other.borderDp == borderDp && other.marginDp == marginDp
                && other.density == density && other.borderColor.equals(borderColor);
    }

    @Override
    public int hashCode() {
        // Built from the same fields that equals compares, so equal transforms always hash alike.
        return (ID + key()).hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key reads like ID followed by "8,1,#FFFFFF,4,2.0", which gives a different disk
        // cache entry for each parameter set.
        messageDigest.update((ID + key()).getBytes(Charset.forName("UTF-8")));
    }

    private String key() {
        return radiusDp + "," + borderDp + "," + borderColor + "," + marginDp + "," + density;
    }
}
