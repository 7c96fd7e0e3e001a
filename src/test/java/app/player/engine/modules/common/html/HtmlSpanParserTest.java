/*
 * Tests HtmlSpanParser.parse on text-flow markup: sizes scaled by each span's scale, colour,
 * weight, collapsed and preserved spaces, entities, paragraph breaks and alignment. It also tests
 * how LineHeightSpan.chooseHeight rescales a line's font metrics.
 */
package app.player.engine.modules.common.html;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A text unit's text flow turned into styled text, in the form RichTextView hands it over (scale
 * put on every span, empty spans holding a no-break space).
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlSpanParserTest {

    @Test
    public void spansCarryScaledSizeColourAndWeight() {
        SpannableStringBuilder text = HtmlSpanParser.parse("<span scale=\"1.500\" fontSize=\"20\" color=\"#ff0000\" fontWeight=\"bold\">Tap  the picture</span>"
                + "<span scale=\"1.500\">&nbsp;</span>");

        assertEquals("Tap the picture\u00a0", text.toString());
        AbsoluteSizeSpan size = text.getSpans(0, 3, AbsoluteSizeSpan.class)[0];
        // fontSize 20 times scale 1.5 gives 30.
        assertEquals(30, size.getSize());
        // 15 is the length of "Tap the picture", so the size span stops before the no-break space.
        assertEquals(15, text.getSpanEnd(size));
        assertEquals(Color.RED, text.getSpans(0, 3, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(Typeface.BOLD, text.getSpans(0, 3, HtmlSpanParser.FontSpan.class)[0].style);
        // The second span gives no color, so no colour span covers index 15.
        assertEquals(0, text.getSpans(15, 16, ForegroundColorSpan.class).length);
    }

    @Test
    public void paragraphsBreakLinesAndAlign() {
        SpannableStringBuilder text = HtmlSpanParser.parse("<TextFlow>\n <p textAlign=\"center\"><span>a &amp; b</span></p>\n"
                + " <p><span white-space=\"pre\">c  d</span><br/><span>e</span></p></TextFlow>");

        // Each paragraph and the br become a newline, white-space="pre" keeps "c  d", and the
        // whitespace between tags is dropped.
        assertEquals("a & b\nc  d\ne", text.toString());
        // a numeric entity beyond 16 bits is one character (two chars), one past Unicode stays as written
        assertEquals("\uD83D\uDE00 \u00e9 &#x110000;", HtmlSpanParser.parse("<span>&#x1F600; &#233; &#x110000;</span>").toString());
        AlignmentSpan[] align = text.getSpans(0, text.length(), AlignmentSpan.class);
        assertEquals(1, align.length);
        assertEquals(Layout.Alignment.ALIGN_CENTER, align[0].getAlignment());
        // The centre alignment covers only the first paragraph, "a & b", which is 5 characters
        // long.
        assertEquals(5, text.getSpanEnd(align[0]));
    }

    @Test
    public void lineHeightKeepsTheBaselineInProportion() {
        Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
        fm.ascent = -8;
        fm.descent = 2;
        // The line is 10 high (ascent -8, descent 2); at height 20 both values double to -16 and
        // 4, which keeps the 4:1 split around the baseline.
        new LineHeightSpan(20).chooseHeight("x", 0, 1, 0, 10, fm);
        assertEquals(-16, fm.ascent);
        assertEquals(4, fm.descent);
    }
}
