/*
 * Scans the markup once with a tag regex, appending the text between tags under the attributes of
 * the innermost open tag. A stack of attribute maps, kept in step with a list of tag names,
 * carries inherited styles: each opening tag pushes a copy of its parent's map with its own
 * attributes laid over it. Each appended run gets its own set of spans. Paragraph start and open
 * state are tracked so alignment spans can cover whole paragraphs when they close, or at the end.
 */
package app.player.engine.modules.common.html;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.TypefaceCache;

/**
 * Turns the text flow markup of a text unit into styled text. Paragraphs ({@code <p>}) and
 * {@code <br/>} break lines; a {@code <span>} styles its text through its attributes: fontFamily
 * (a font loaded into TypefaceCache under that name, else a system family), fontSize (pixels,
 * times scale), color and backgroundColor (#rrggbb), fontWeight bold, fontStyle italic,
 * textDecoration underline, lineThrough, lineHeight (pixels, times scale). Attributes are
 * inherited by nested tags. Whitespace collapses to one space unless white-space is "pre", and
 * whitespace alone between block tags is dropped. textAlign center or right on a paragraph aligns
 * it.
 */
public class HtmlSpanParser {

    /**
     * Groups: 1 is the closing slash, 2 the name, 3 the attribute text, 4 a self-closing slash;
     * the lazy group 3 leaves a trailing "/" to group 4, so in <br/> group 4 is "/".
     */
    private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z][\\w:]*)([^>]*?)(/?)>");
    /**
     * Only double-quoted values match; single-quoted or unquoted attributes are skipped.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*\"([^\"]*)\"");
    /**
     * Matches &#65;, &#x41; and named forms such as &amp;.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#x?[0-9A-Fa-f]+|\\w+);");

    public static SpannableStringBuilder parse(String markup) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        // The bottom entry is an empty root that a closing tag never pops, since pops need more
        // than one entry.
        ArrayList<HashMap<String, String>> stack = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        stack.add(new HashMap<String, String>());
        names.add("");
        int paragraphStart = 0;
        boolean paragraphOpen = false;

        Matcher tag = TAG.matcher(markup);
        int last = 0;
        while (true) {
            boolean found = tag.find();
            // After the last tag the loop runs once more with found false, to append the trailing
            // text.
            int textEnd = found ? tag.start() : markup.length();
            String text = markup.substring(last, textEnd);
            // Inside a span even whitespace alone is kept; elsewhere a whitespace-only run between
            // tags is dropped.
            if (names.get(names.size() - 1).equals("span") || text.trim().length() > 0) {
                appendText(out, text, stack.get(stack.size() - 1));
            }
            if (!found) {
                break;
            }
            last = tag.end();

            String name = tag.group(2).toLowerCase();
            boolean closing = tag.group(1).length() > 0;
            boolean empty = tag.group(4).length() > 0;
            // br is never pushed, so <br>, <br/> and </br> each add one line break and need no
            // closing tag.
            if (name.equals("br")) {
                out.append('\n');
            } else if (closing) {
                // The innermost open tag is popped whatever its name; only the closing tag's name
                // decides whether a paragraph ends.
                if (stack.size() > 1) {
                    HashMap<String, String> closed = stack.remove(stack.size() - 1);
                    names.remove(names.size() - 1);
                    if (name.equals("p")) {
                        // The alignment comes from the popped paragraph's map, which holds
                        // inherited values too.
                        applyAlignment(out, paragraphStart, closed.get("textAlign"));
                        paragraphOpen = false;
                    }
                }
            } else {
                if (name.equals("p")) {
                    // a paragraph starts on a new line
                    if (paragraphOpen || out.length() > 0) {
                        out.append('\n');
                    }
                    paragraphStart = out.length();
                    paragraphOpen = true;
                }
                // A copy, so a child's attributes never leak back into its parent.
                HashMap<String, String> attributes = new HashMap<>(stack.get(stack.size() - 1));
                Matcher attribute = ATTRIBUTE.matcher(tag.group(3));
                while (attribute.find()) {
                    attributes.put(attribute.group(1), decode(attribute.group(2)));
                }
                // A self-closing tag is not pushed, so its attributes style no text.
                if (!empty) {
                    stack.add(attributes);
                    names.add(name);
                }
            }
        }
        if (paragraphOpen) {
            // An unclosed paragraph is aligned at the end by the innermost open tag's textAlign.
            applyAlignment(out, paragraphStart, stack.get(stack.size() - 1).get("textAlign"));
        }
        return out;
    }

    private static void applyAlignment(SpannableStringBuilder out, int start, String align) {
        // An empty paragraph gets no span; values other than center, right or end leave the
        // default alignment.
        if (align == null || start >= out.length()) {
            return;
        }
        Layout.Alignment alignment;
        if (align.equalsIgnoreCase("center")) {
            alignment = Layout.Alignment.ALIGN_CENTER;
        } else if (align.equalsIgnoreCase("right") || align.equalsIgnoreCase("end")) {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        } else {
            return;
        }
        out.setSpan(new AlignmentSpan.Standard(alignment), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void appendText(SpannableStringBuilder out, String raw, HashMap<String, String> attributes) {
        if (raw.length() == 0) {
            return;
        }
        String text = raw;
        // Runs of whitespace, newlines included, become one space before entities are decoded, so
        // &nbsp; survives as a non-breaking space.
        if (!"pre".equals(attributes.get("white-space"))) {
            text = text.replaceAll("\\s+", " ");
        }
        text = decode(text);
        if (text.length() == 0) {
            return;
        }
        int start = out.length();
        out.append(text);
        int end = out.length();

        // scale multiplies both fontSize and lineHeight: fontSize "12px" with scale "2" gives 24.
        float scale = number(attributes.get("scale"), 1f);
        String size = attributes.get("fontSize");
        if (size != null) {
            out.setSpan(new AbsoluteSizeSpan(Math.round(number(size, 0f) * scale)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Integer color = color(attributes.get("color"));
        if (color != null) {
            out.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Integer background = color(attributes.get("backgroundColor"));
        if (background != null) {
            out.setSpan(new BackgroundColorSpan(background), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Bit flags combined: bold and italic together give Typeface.BOLD_ITALIC.
        int style = ("bold".equals(attributes.get("fontWeight")) ? Typeface.BOLD : 0)
                | ("italic".equals(attributes.get("fontStyle")) ? Typeface.ITALIC : 0);
        String family = attributes.get("fontFamily");
        if (family != null || style != 0) {
            Typeface typeface = family != null ? TypefaceCache.getTypeface(family) : null;
            if (typeface == null) {
                // A family that is not in the cache, or no family at all, falls back to a system
                // typeface in that style.
                typeface = Typeface.create(family, style);
            }
            out.setSpan(new FontSpan(typeface, style), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if ("underline".equals(attributes.get("textDecoration"))) {
            out.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if ("true".equals(attributes.get("lineThrough"))) {
            out.setSpan(new StrikethroughSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        String lineHeight = attributes.get("lineHeight");
        // A zero, negative or unparsable lineHeight adds no span.
        if (lineHeight != null && number(lineHeight, 0f) > 0) {
            out.setSpan(new LineHeightSpan(Math.round(number(lineHeight, 0f) * scale)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static float number(String value, float fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            // A "px" suffix is stripped: "14px" gives 14.
            return Float.parseFloat(value.replace("px", "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Integer color(String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        try {
            // A "0x" prefix becomes "#": "0xff0000" is read as "#ff0000"; an unparsable value
            // yields null and no span.
            return Color.parseColor(value.startsWith("0x") ? "#" + value.substring(2) : value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String decode(String text) {
        // Text with no '&' is returned unchanged, without running the matcher.
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        Matcher m = ENTITY.matcher(text);
        while (m.find()) {
            String entity = m.group(1);
            String value;
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                value = codePoint(Integer.parseInt(entity.substring(2), 16), m.group());
            } else if (entity.startsWith("#")) {
                value = codePoint(Integer.parseInt(entity.substring(1)), m.group());
            } else if (entity.equals("nbsp")) {
                value = "\u00a0";
            } else if (entity.equals("amp")) {
                value = "&";
            } else if (entity.equals("lt")) {
                value = "<";
            } else if (entity.equals("gt")) {
                value = ">";
            } else if (entity.equals("quot")) {
                value = "\"";
            } else if (entity.equals("apos")) {
                value = "'";
            } else {
                // Unknown named entities stay as written.
                value = m.group();
            }
            // quoteReplacement keeps a "$" or "\" in the value from being read as a group
            // reference.
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * The character of a numeric entity; one beyond Unicode's range stays as written.
     */
    private static String codePoint(int codePoint, String entity) {
        return Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : entity;
    }

    /**
     * Draws and measures its text with one typeface; a style the typeface lacks is faked.
     */
    public static class FontSpan extends MetricAffectingSpan {
        public final Typeface typeface;
        public final int style;

        public FontSpan(Typeface typeface, int style) {
            this.typeface = typeface;
            this.style = style;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // Applied to both drawing and measuring so the text is laid out at the width it is
            // drawn.
            apply(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(Paint paint) {
            // Only styles the typeface lacks are faked: asking BOLD|ITALIC of a bold typeface
            // leaves just ITALIC, which is skewed.
            int missing = style & ~typeface.getStyle();
            if ((missing & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((missing & Typeface.ITALIC) != 0) {
                // A negative skew slants the glyphs to the right, as italic text leans.
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(typeface);
        }
    }
}
