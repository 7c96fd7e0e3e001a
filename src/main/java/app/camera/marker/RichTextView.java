/*
 * Shows a rich-text source map either as a native spanned text view or as an HTML page in a
 * WebView, inside a gesture-transform layout. setSource clears all derived state and starts an
 * HtmlLoadTask in the background. That task reads the textflow markup to pick the rendering path:
 * justify alignment or mixed line heights choose the WebView. It also loads fonts and builds both
 * a SpannableStringBuilder and an HTML string. onPostExecute drops results whose source has since
 * been replaced, then releaseViews and updateViews rebuild the child view on the main thread.
 * receivedFromJavascript lets page script report a height that resizes both the WebView and this
 * view.
 */
package app.camera.marker;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import app.animation.AnimationTarget;
import app.stub.StubProvider;
import app.util.AssetCache;
import app.util.TypefaceCache;
import app.text.ScriptBuilder;
import app.player.engine.modules.common.html.HtmlSpanParser;
import app.player.engine.modules.common.html.LineHeightSpan;
import dratazo.sync.UrlConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichTextView extends GestureTransformLayout {

    public AppCompatTextView plainView = null;
    public WebView webView = null;
    /**
     * Map last passed to setSource; HtmlLoadTask compares its own input against it by identity to
     * discard stale results.
     */
    public HashMap source = null;
    /**
     * Outputs of the last load task: html feeds the WebView when justified, spanned feeds the text
     * view otherwise.
     */
    public String html = null;
    public SpannableStringBuilder spanned = null;
    public String fontCss = null;

    /**
     * Guards loadFonts so typefaces are registered at most once per load.
     */
    public Boolean fontsLoaded = false;
    /**
     * True selects the WebView path; it also makes onInterceptTouchEvent claim every touch.
     */
    public Boolean justified = false;
    /**
     * Whether the source carried a "lines" list; reset to false after the justified line path,
     * because that path produces HTML instead of line spans.
     */
    public Boolean hasLines = false;
    /**
     * -1 means unknown; it is set to the number of lines only in the non-justified line path.
     */
    public int lineCount = -1;

    public RichTextView(Context context) {
        super(context);
        // This layout draws nothing itself; its child view renders the content.
        this.setWillNotDraw(true);
    }

    /**
     * Resizes recipient only in scale mode, with a nonzero height that differs from the current
     * one, and also resets the width to the current width. For example, params height 100 and
     * height 120 sets the height to 120 and returns true; a repeat call with 120 returns false.
     */
    public final boolean setViewHeight(final View recipient, final int height, final FrameLayout.LayoutParams layoutParams) {
        if (this.isScaleMode() && height != 0 && layoutParams != null && layoutParams.height != height) {

            layoutParams.width = this.getCurrentWidth();
            layoutParams.height = height;

            recipient.setLayoutParams(layoutParams);

            return true;
        }
        return false;
    }

    public static boolean setHeight(final RichTextView richText, final int height) {
        // Assumes this view's layout params are FrameLayout.LayoutParams; otherwise the cast
        // throws.
        return richText.setViewHeight(richText, height, (FrameLayout.LayoutParams) richText.getLayoutParams());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // With user interaction off, no touch reaches this view or its children, and false lets
        // the event go elsewhere.
        if (!this.getUserInteraction()) {
            return false;
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override()
    public AnimationTarget buildOpacityAnimation(final Number value) {
        AnimationTarget animationTarget = super.buildOpacityAnimation(value);
        // The opacity target is built but marked inactive before it is returned.
        animationTarget.active = false;
        return animationTarget;
    }

    @Override()
    public AnimationTarget applyTransform(final HashMap transform) {
        // Size is copied into the transform only when width plus height is nonzero; a 0 by 0 view
        // leaves the transform without size keys.
        if (this.getCurrentWidth() + this.getCurrentHeight() != 0) {
            transform.put("width", this.getCurrentWidth());
            transform.put("height", this.getCurrentHeight());
        }
        // Scale mode animates a clip rect instead of using the parent's transform.
        if (this.isScaleMode()) {
            return this.buildClipRectAnimation(transform);
        } else {
            return super.applyTransform(transform);
        }
    }

    public final boolean isScaleMode() {
        // Scale mode means data has a numeric "mode" whose int value is 1; 1.7 also qualifies
        // because intValue truncates it to 1.
        return this.data != null && this.data.get("mode") instanceof Number && ((Number)this.data.get("mode")).intValue() == 1;
    }

    /**
     * Removes and destroys the WebView and removes the text view. Each runnable re-checks its
     * field, because a posted runnable may run after another call has already cleared it.
     */
    public final void releaseViews() {

        if (this.webView != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        removeView(webView);
                        webView.destroy();
                        webView = null;
                    }
                }
            };
            // View removal must happen on the UI thread, so it runs inline there and is posted
            // from any other thread.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                runnable.run();
            } else {
                RichTextView.this.post(runnable);
            }
        }

        if (this.plainView != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (plainView != null) {
                        removeView(plainView);
                        plainView = null;
                    }
                }
            };
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                runnable.run();
            } else {
                RichTextView.this.post(runnable);
            }
        }
    }

    /**
     * Creates the child that matches the current mode if it is missing, then loads html or spanned
     * into it. The whole runnable runs on the main thread, either inline or posted.
     */
    public final void updateViews() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {

                if (justified) {
                    if (webView == null) {
                        // Height fills the parent normally, but wraps content in scale mode so the
                        // page's own height can drive the size.
                        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (!isScaleMode()) ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER;

                        webView = new WebView(getContext());
                        // The WebView has a transparent background and no scrollbars, and
                        // JavaScript is enabled so page script can call receivedFromJavascript
                        // through the name PSCTextView.
                        webView.setInitialScale(100);
                        webView.setBackgroundColor(0x00000000);
                        webView.setVerticalScrollBarEnabled(false);
                        webView.setHorizontalScrollBarEnabled(false);
                        webView.setLayerType(View.LAYER_TYPE_NONE, null);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.addJavascriptInterface(RichTextView.this, "PSCTextView");

                        addView(webView, layoutParams);
                    }
                } else {
                    // The text view is created only once a source exists.
                    if (plainView == null && source != null) {
                        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (!isScaleMode()) ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER;

                        plainView = new AppCompatTextView(getContext(), null);
                        plainView.setPaintFlags(plainView.getPaintFlags() | Paint.LINEAR_TEXT_FLAG);
                        plainView.setPivotX(0);
                        plainView.setPivotY(0);
                        // The text view starts invisible; its pivot at 0,0 makes any scaling
                        // anchor at the top-left corner.
                        plainView.setVisibility(View.INVISIBLE);

                        // setElegantTextHeight exists only from API 21, so both calls are gated on
                        // that level.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            plainView.setIncludeFontPadding(false);
                            plainView.setElegantTextHeight(true);
                        }

                        addView(plainView, layoutParams);
                    }
                }

                if (justified && html != null && webView != null) {
                    if (isScaleMode()) {
                        webView.setWebViewClient(new WebPageClient(RichTextView.this));
                    }
                    // The base URL is the app files directory, which lets the relative font paths
                    // written by buildFontStyles resolve to cached files.
                    webView.loadDataWithBaseURL(ScriptBuilder.start("file://").append(getContext().getApplicationContext().getFilesDir().getAbsolutePath()).append("/").toString(), html, "text/html", "UTF-8", null);
                } else if (!justified && spanned != null && plainView != null) {
                    plainView.setText(spanned);
                    // Posted instead of run inline, so it runs in a later main-thread message
                    // after setText.
                    RichTextView.this.post(new TextLayoutUpdater(RichTextView.this));
                }
            }
        };

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            RichTextView.this.post(runnable);
        }
    }

    /**
     * WebView calls this off the main thread, so view changes are posted. Both the WebView and
     * this view receive the reported height, subject to setViewHeight's scale-mode check.
     */
    @JavascriptInterface
    public void receivedFromJavascript(final int height) {
        RichTextView.this.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    setViewHeight(webView, height, (FrameLayout.LayoutParams) webView.getLayoutParams());
                    RichTextView.setHeight(RichTextView.this, height);
                }
            }
        });
    }

    @Override
    public void detach() {
        super.detach();
        // Child views are dropped on detach; attach rebuilds them through updateViews.
        this.releaseViews();
    }

    public void setSource(final HashMap value) {

        // Passing the same map again does nothing. A new map, including null, resets every derived
        // field, but a background load starts only for a non-null map.
        if (this.source != value) {
            this.source = value;
            this.spanned = null;
            this.html = null;
            this.fontCss = null;

            this.fontsLoaded = false;
            this.justified = false;
            this.hasLines = false;
            this.lineCount = -1;

            if (value != null) {
                new HtmlLoadTask().execute(new HashMap[]{this.source});
            }
        }
    }

    public class HtmlLoadTask extends AsyncTask {

        /**
         * Input captured in doInBackground and used by onPostExecute to tell whether this result
         * is still current.
         */
        private HashMap taskSource = null;

        public final String buildFontStyles(final HashMap fontData) {
            if (RichTextView.this.fontCss == null) {
                String dataPath = RichTextView.this.getContext().getApplicationContext().getFilesDir().getAbsolutePath() + "/";
                ArrayList<HashMap<String, Object>> fontFamilies = (ArrayList<HashMap<String, Object>>)fontData.get("fonts");
                if (fontFamilies != null) {
                    String css = "<style type=\"text/css\">";
                    for (final HashMap family : fontFamilies) {
                        final String familyId = (String)family.get("_id");
                        for (final HashMap font : (ArrayList<HashMap>)family.get("fonts")) {
                            final String fontURL = UrlConfig.getDataHost() + "/fonts/" + familyId + "/" + font.get("filename");
                            String cacheFile = AssetCache.resolveCachedPath(fontURL);
                            if (cacheFile != null) {
                                css = ScriptBuilder.start(css).append(String.format(Locale.ENGLISH, "@font-face { font-family: '%s'; font-style: %s; font-weight: %s; src: url('%s') format('truetype'); }", font.get("fullName"), font.get("style"), font.get("weight"), cacheFile.replace(dataPath, ""))).toString();
                            } else {
                                Log.w("TextView", "getFontStyles: Font not found (" + fontURL + ")");
                            }
                        }
                    }
                    RichTextView.this.fontCss = ScriptBuilder.join(css, "</style>");
                }
            }
            return RichTextView.this.fontCss;
        }

        /**
         * Registers each font's Typeface in TypefaceCache under its fullName, skipping names
         * already resolvable or already present as keys. A font that fails to load is logged and
         * left out, yet fontsLoaded still becomes true, so there is no retry during this load.
         */
        public final void loadFonts(final HashMap fontData) {
            if (!RichTextView.this.fontsLoaded) {
                ArrayList<HashMap<String, Object>> fontFamilies = (ArrayList<HashMap<String, Object>>)fontData.get("fonts");
                if (fontFamilies != null) {
                    for (final HashMap family : fontFamilies) {
                        final String familyId = (String)family.get("_id");
                        for (final HashMap font : (ArrayList<HashMap>)family.get("fonts")) {
                            if (TypefaceCache.getTypeface((String)font.get("fullName")) == null) {
                                final String fullName = (String)font.get("fullName");
                                if (!TypefaceCache.typefaces.containsKey(fullName)) {
                                    final String fileName = (String)font.get("filename");
                                    final String fontURL = UrlConfig.getDataHost() + "/fonts/" + familyId + "/" + fileName;
                                    final Typeface typeface;
                                    final File fontFile = AssetCache.getCacheFile(fontURL);
                                    try {
                                        typeface = Typeface.createFromFile(fontFile);
                                        TypefaceCache.typefaces.put(fullName, typeface);
                                    } catch (Exception exception) {
                                        Log.w("TextView", "loadFonts: " + fontURL, exception);
                                    }
                                }
                            }
                        }
                    }
                }
                RichTextView.this.fontsLoaded = true;
            }
        }

        @Override
        public Object doInBackground(final Object[] params) {
            // Reads source keys "html", "lines", "textflow" and the "constraint" map with scaleX,
            // scaleY and width; the constraint map must be present.
            SpannableStringBuilder spanned = null;

            String html = (String)((HashMap)params[0]).get("html");

            final HashMap fontData = (HashMap)params[0];
            this.taskSource = fontData;
            RichTextView.this.fontsLoaded = false;
            RichTextView.this.fontCss = null;
            RichTextView.this.lineCount = -1;
            final ArrayList lines = (ArrayList)fontData.get("lines");
            final String textflow = (String)fontData.get("textflow");
            final Number scaleX = (Number)((HashMap)fontData.get("constraint")).get("scaleX");
            final Number scaleY = (Number)((HashMap)fontData.get("constraint")).get("scaleY");
            final Number width = (Number)((HashMap)fontData.get("constraint")).get("width");

            RichTextView.this.hasLines = (lines != null);

            // Mixed line heights, like justified text, are rendered in the WebView
            boolean mixedLineHeights = false;
            // Only sources without lines are scanned for lineHeight attributes; the first value
            // that differs from the previous one marks the text as mixed. For example, "12", "12",
            // "14" sets it on the third match.
            if (!RichTextView.this.hasLines) {
                final Pattern pattern = Pattern.compile("lineHeight=\"([^\"]+)\"");
                final Matcher matcher = pattern.matcher(textflow);
                String lineHeight = null;
                while (matcher.find()) {
                    final String matchLineHeight = matcher.group(1);
                    if (lineHeight != null && !matchLineHeight.equals(lineHeight)) {
                        mixedLineHeights = true;
                        break;
                    } else {
                        lineHeight = matchLineHeight;
                    }
                }
            }

            {
                // Any attribute value "justify" anywhere in textflow sends rendering to the
                // WebView.
                final Pattern pattern = Pattern.compile("=\"justify\"");
                final Matcher matcher = pattern.matcher(textflow);
                RichTextView.this.justified = mixedLineHeights || matcher.find();
            }

            // Line sources that are not justified become one spanned paragraph per line, joined in
            // order.
            if (RichTextView.this.hasLines) {
                if (!RichTextView.this.justified) {

                    this.loadFonts(fontData);

                    int idx = 1;
                    RichTextView.this.lineCount = lines.size();

                    for (HashMap line : ((ArrayList<HashMap>)lines)) {

                        String content = (String)line.get("flatContent");
                        String textAlign = (String)line.get("textAlign");

                        float h = Float.parseFloat((String)line.get("h"));
                        // Line height is floored, scaled by scaleX and floored again: h "18.7"
                        // with scaleX 0.5 gives 18, then 9.
                        int lineHeight = (int)Math.floor(h);

                        LineHeightSpan lineHeightSpan = new LineHeightSpan((int)Math.floor((float)lineHeight * scaleX.floatValue()));
                        AlignmentSpan alignment = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);

                        // Each span is given white-space pre so spacing is kept, except on
                        // justified lines.
                        String whiteSpace = "white-space=\"pre\"";
                        if (textAlign != null) {
                            if (textAlign.equalsIgnoreCase("right")) {
                                alignment = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
                            } else if (textAlign.equalsIgnoreCase("center")) {
                                alignment = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                            } else if (textAlign.equalsIgnoreCase("justify")) {
                                whiteSpace = "";
                            }
                        }

                        // Every "<span" also gets a scale attribute with scaleX at three decimals;
                        // scaleX 0.5 becomes scale="0.500".
                        SpannableStringBuilder line2 = HtmlSpanParser.parse(content.replace("<span", ScriptBuilder.startJoined("<span ", whiteSpace, " scale=\"").append(String.format(Locale.ENGLISH, "%.3f", scaleX.floatValue())).append("\"").toString()));

                        // A separator goes after every line except the last, so the spans set next
                        // cover each line's break too.
                        if (idx != lines.size()) {
                            line2.append(System.getProperty("line.separator"));
                        }

                        // Both spans cover the whole line, so each line becomes its own paragraph
                        // with its own height and alignment.
                        line2.setSpan(lineHeightSpan, 0, line2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        line2.setSpan(alignment, 0, line2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if (spanned != null) {
                            spanned.append(line2);
                        } else {
                            spanned = line2;
                        }

                        idx += 1;
                    }
                } else {
                    // Justified line sources become absolutely positioned divs inside a wrapper
                    // scaled by scaleX and scaleY. Escaping % before inserting the placeholders
                    // means format fills only scaleX(%f), scaleY(%f) and width %d, and turns 100%%
                    // back into 100%.
                    html = "<div style=\" \">".replace("%", "%%").replaceFirst("<div style=\" ", "<div style=\" overflow: hidden; transform-origin: 0px 0px; transform: scaleX(%f) scaleY(%f); width: %d; height: 100%%; ");
                    html = String.format(Locale.ENGLISH, html, scaleX.doubleValue(), scaleY.doubleValue(), width.intValue());
                    for (HashMap line : ((ArrayList<HashMap>)lines)) {

                        String content = (String)line.get("content");
                        String textAlign = (String)line.get("textAlign");
                        // Each line's vertical position is its "y" value rounded to whole pixels.
                        int y = Math.round(Float.parseFloat((String)line.get("y")));

                        String style = "";
                        String whiteSpace = "pre";
                        if (textAlign == null) {
                            textAlign = "left";
                        }

                        // Justified lines use text-align-last justify with nowrap, so a single
                        // line stretches to the full width.
                        if (textAlign.equalsIgnoreCase("justify")) {
                            style = "text-align-last: justify;";
                            whiteSpace = "nowrap";
                        }

                        style = "<div style=\"text-align: " + textAlign + "; " + style + " display: block; white-space: " + whiteSpace + "; position: absolute; top: " + y + "px; width: " + width + "px;\">" + content + "</div>";
                        html = html + style;
                    }
                    html = ScriptBuilder.join(html, "</div>");

                    final String css = "<style type=\"text/css\">" + "p { margin: 0px 0px 0.1em 0px; padding: 0; }" + "</style>";
                    final String styles = this.buildFontStyles(fontData);
                    html = String.format(Locale.ENGLISH, "<html><head>%s%s</head><body style=\"margin: 0; pointer-events: none; overflow: hidden;\">%s</body></html>", css, styles, html);
                    // The result is HTML, so the line flag is cleared for later readers.
                    RichTextView.this.hasLines = false;
                }
            } else {
                if (!RichTextView.this.justified) {

                    this.loadFonts(fontData);

                    // Empty spans are filled with a non-breaking space so they still produce
                    // content in the spanned text.
                    spanned = HtmlSpanParser.parse(textflow.replace("<span", "<span scale=\"" + String.format(Locale.ENGLISH, "%.3f", scaleX.floatValue()) + "\"").replace("></span>", ">&nbsp;</span>"));
                }

                // The HTML always gets the scaled wrapper, even when spanned is also built; the
                // wrapper is inserted only if the source html contains `<div style=" `.
                html = html.replace("%", "%%").replaceFirst("<div style=\" ", "<div style=\" overflow: hidden; transform-origin: 0px 0px; transform: scaleX(%f) scaleY(%f); width: %d; height: 100%%; ");
                html = String.format(Locale.ENGLISH, html, scaleX.doubleValue(), scaleY.doubleValue(), width.intValue());

                final String css = "<style type=\"text/css\">" + "p { margin: 0px 0px 0.1em 0px; padding: 0; }" + "</style>";
                final String styles = this.buildFontStyles(fontData);
                // The final replaceFirst wraps everything between the first opening div tag and
                // the last closing div inside one more plain div.
                html = String.format(Locale.ENGLISH, "<html><head>%s%s</head><body style=\"margin: 0; pointer-events: none; overflow: hidden;\">%s</body></html>", css, styles, html).replaceFirst("(<div[^>]+>)(.*)(<\\/div>)", "$1<div>$2</div>$3");
            }

            // Index 0 holds spanned, which may be null, and index 1 holds html; onPostExecute
            // reads them in that order.
            final ArrayList out = new ArrayList<>();
            out.add(spanned);
            out.add(html);

            return out;
        }

        @Override
        public void onPostExecute(final Object out) {
            // A newer setSource call has replaced the source, so this result is discarded.
            if (this.taskSource != RichTextView.this.source) {
                return;
            }
            RichTextView.this.spanned = (SpannableStringBuilder)((ArrayList)out).get(0);
            RichTextView.this.html = (String)((ArrayList)out).get(1);
            // Releasing before updating forces a fresh child that matches the new justified value.
            RichTextView.this.releaseViews();
            RichTextView.this.updateViews();
        }
    }

    @Override
    public void attach() {
        super.attach();
        // Recreates any child views released by detach and reloads the current content.
        this.updateViews();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In the justified mode every touch is intercepted, so the WebView child never receives
        // any.
        return this.justified;
    }
}
