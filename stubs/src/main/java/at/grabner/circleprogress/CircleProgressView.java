// Stand-in for Circle-Progress-View's CircleProgressView (not served by the registry), written from
// the calls of PSCCircularProgressBar and its users: a ring that draws its rim, the value (0 to 100)
// as an arc from the top, and while spinning an arc of the spin length turning at the spin speed.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float value;
    private int barColor = Color.BLACK;
    private int spinBarColor = Color.BLACK;
    private int rimColor = Color.LTGRAY;
    private int barWidth = 4;
    private float textSize;
    private boolean autoTextSize;
    private boolean seekModeEnabled;
    private float innerContourSize;
    private float outerContourSize;
    private float spinningBarLength = 42f;
    private float spinSpeed = 1f;
    private float spinAngle;
    private boolean spinning;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public int getRimColor() {
        return rimColor;
    }

    public void setRimColor(int color) {
        rimColor = color;
        invalidate();
    }

    /** The first colour is the one drawn. */
    public void setBarColor(int... colors) {
        if (colors.length > 0) {
            barColor = colors[0];
        }
        invalidate();
    }

    public void setSpinBarColor(int color) {
        spinBarColor = color;
        invalidate();
    }

    public void setBarWidth(int width) {
        barWidth = width;
        invalidate();
    }

    /** The swept angle of the spinning arc, in degrees. */
    public void setSpinningBarLength(float length) {
        spinningBarLength = length;
    }

    /** Degrees turned per frame while spinning. */
    public void setSpinSpeed(float speed) {
        spinSpeed = speed;
    }

    /**
     * Stored only: the stub never reads it, whereas the library sizes the text to fit the ring
     * when this is on.
     */
    public void setAutoTextSize(boolean auto) {
        autoTextSize = auto;
    }

    /** 0 draws no text. */
    public void setTextSize(int size) {
        textSize = size;
        invalidate();
    }

    /**
     * Stored only: the library draws an inner contour circle of this width, and the stub draws
     * none.
     */
    public void setInnerContourSize(float size) {
        innerContourSize = size;
    }

    public void setOuterContourSize(float size) {
        outerContourSize = size;
    }

    /**
     * Stored only: the stub handles no touches, whereas in seek mode the library lets a touch on
     * the ring set the value.
     */
    public void setSeekModeEnabled(boolean enabled) {
        seekModeEnabled = enabled;
    }

    public void setValue(float newValue) {
        value = Math.max(0f, Math.min(100f, newValue));
        invalidate();
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = barWidth / 2f + outerContourSize;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(barWidth);
        paint.setColor(rimColor);
        canvas.drawArc(bounds, 0f, 360f, false, paint);
        if (spinning) {
            paint.setColor(spinBarColor);
            canvas.drawArc(bounds, spinAngle - 90f, spinningBarLength, false, paint);
            spinAngle = (spinAngle + spinSpeed) % 360f;
            postInvalidateOnAnimation();
        } else {
            paint.setColor(barColor);
            canvas.drawArc(bounds, -90f, value * 3.6f, false, paint);
            if (textSize > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(textSize);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(Math.round(value) + "%", bounds.centerX(),
                        bounds.centerY() - (paint.descent() + paint.ascent()) / 2f, paint);
            }
        }
    }
}
