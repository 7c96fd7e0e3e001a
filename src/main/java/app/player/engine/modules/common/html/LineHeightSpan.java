package app.player.engine.modules.common.html;

import android.graphics.Paint;

/**
 * Gives every line of the paragraph it covers the same height in pixels; the text keeps its
 * place on the baseline, in proportion to its ascent and descent.
 */
public class LineHeightSpan implements android.text.style.LineHeightSpan {
    public final int height;

    public LineHeightSpan(int height) {
        this.height = height;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
        int current = fm.descent - fm.ascent;
        if (current <= 0) {
            return;
        }
        fm.descent = Math.round(fm.descent * ((float) height / current));
        fm.ascent = fm.descent - height;
    }
}
