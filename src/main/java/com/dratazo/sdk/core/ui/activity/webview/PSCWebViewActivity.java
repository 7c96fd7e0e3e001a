/*
 * Opens a URL outside the app when it can, and otherwise in this in-app browser screen, which has
 * a toolbar, a progress bar and back, forward, reload/stop and home actions. openUrl is the entry
 * point: a URL ending in ".pdf" goes to a PDF viewer, other URLs go to the intent from
 * WebUtils.intentForUrl, and this activity is started with the URL as an extra only when that
 * intent is null or fails to start. The static fallbackIntent stops a second in-app browser from
 * starting while one is open. Page callbacks set the loading flag, and refreshNavigationIcons
 * redraws the toolbar icons from that flag and the web view's history.
 */
package com.dratazo.sdk.core.ui.activity.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import androidx.core.graphics.drawable.DrawableCompat;
import com.gospelurbain.radio.R;
import app.resources.DrawableIds;
import app.util.AppUtils;
import app.webview.WebUtils;

public class PSCWebViewActivity extends AppCompatActivity {

    /**
     * Set by openUrl when it starts this activity and reset in onDestroy. While it is set, openUrl
     * starts no further in-app browser.
     */
    public static Intent fallbackIntent;

    public WebView webView = null;
    public ProgressBar progressBar = null;
    /**
     * True from onPageStarted until onPageFinished. It picks the reload or stop icon and decides
     * whether the reload action reloads or stops.
     */
    public Boolean loading = false;
    public String url = null;
    public AppCompatTextView titleView = null;

    /**
     * Does nothing when there is no foreground activity to start from.
     */
    public static void openUrl(String url) {
        final Activity activity = AppUtils.getForegroundActivity();
        if (activity != null) {
            // The suffix test is case-sensitive and looks at the whole string. "a.pdf" goes to the
            // viewer, but "a.PDF" or "a.pdf?x=1" take the web path.
            if (url.endsWith(".pdf")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    intent.setDataAndType(uri, "application/pdf");
                    // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    // A missing PDF viewer shows a toast, posted to the UI thread. Any other
                    // exception is only logged.
                    if (ex instanceof ActivityNotFoundException) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        ex.printStackTrace();
                    }
                }
            } else {
                Intent webIntent = WebUtils.intentForUrl(url);
                if (webIntent != null) {
                    // If starting the intent throws, webIntent is cleared so that the in-app
                    // fallback below is tried instead.
                    try {
                        activity.startActivity(webIntent);
                    } catch (Exception e) {
                        // Not accepted
                        webIntent = null;
                    }
                }
                // When an in-app browser is already open, the URL is dropped rather than starting
                // a second one.
                if (webIntent == null && fallbackIntent == null) {
                    fallbackIntent = new Intent(activity, PSCWebViewActivity.class);
                    fallbackIntent.putExtra("EXTRA_WebViewActivityUrl", url);
                    activity.startActivity(fallbackIntent);
                }
            }
        }
    }

    /**
     * The work is posted to the UI thread. Each call reads the toolbar's current menu, and menu
     * items that are not present are skipped.
     */
    public final void refreshNavigationIcons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toolbar toolbar = findViewById(R.id.psc_web_toolbar);
                if (toolbar != null) {
                    Menu menu = toolbar.getMenu();
                    if (menu != null) {
                        MenuItem backItem = menu.findItem(R.id.action_web_goBack);
                        MenuItem forwardItem = menu.findItem(R.id.action_web_goForward);
                        MenuItem reloadItem = menu.findItem(R.id.action_web_reload);
                        if (reloadItem != null) {
                            Drawable drawable = null;
                            // The icon shows stop while a page loads and reload otherwise,
                            // matching the toggle in onOptionsItemSelected.
                            if(loading==true ) {
                                drawable = AppUtils.loadDrawable(DrawableIds.psc_web_bar_icon_stop24dp, true);
                            } else {
                                drawable = AppUtils.loadDrawable(DrawableIds.psc_web_bar_icon_reload24dp, true);
                            }
                            AppUtils.tintDrawable(drawable, Color.parseColor("#555555"));
                            reloadItem.setIcon(drawable);
                        }
                        // The history icons are drawn at alpha 255 when the web view can move that
                        // way and at 50 (dimmed) when it cannot or webView is null.
                        if (backItem != null) backItem.getIcon().setAlpha((webView != null && webView.canGoBack()) ? 255 : 50);
                        if (backItem != null) forwardItem.getIcon().setAlpha((webView != null && webView.canGoForward()) ? 255 : 50);
                    }
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.psc_web_activity);
        titleView = (AppCompatTextView)findViewById(R.id.psc_web_toolbar_title);

        url = getIntent().getStringExtra("EXTRA_WebViewActivityUrl");

        Toolbar toolbar = findViewById(R.id.psc_web_toolbar);
        // These fixed greys style the toolbar background, progress bar and text. The same #555555
        // also tints the icons in the other methods.
        int backgroundColor = Color.parseColor("#EEEEEE");
        int progressBarColor = Color.parseColor("#AAAAAA");
        int foregroundColor = Color.parseColor("#555555");

        titleView.setTextColor(foregroundColor);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
                supportActionBar.setDisplayShowTitleEnabled(false);
            }
            Drawable iconDrawable = AppUtils.loadDrawable(DrawableIds.psc_web_bar_icon_return24dp);
            DrawableCompat.setTint(iconDrawable, Color.parseColor("#555555"));
            toolbar.setBackgroundColor(backgroundColor);
            toolbar.setNavigationIcon(iconDrawable);
        }

        // This first refresh runs before the web view is assigned, so any history icons present
        // are dimmed.
        refreshNavigationIcons();

        // ProgressBar
        progressBar = findViewById(R.id.psc_web_progress_bar);
        // The progress drawable is tinted only when the bar has one.
        if(progressBar.getProgressDrawable()!=null) {
            progressBar.getProgressDrawable().setColorFilter(progressBarColor, PorterDuff.Mode.SRC_IN);
        }

        // WebView
        webView = findViewById(R.id.psc_web_view);

        // These settings turn on JavaScript, DOM storage, the database, geolocation, multiple
        // windows and pinch zoom without on-screen zoom buttons. They allow file and content
        // access but block file URLs from reading other file or universal origins.
        if(webView!=null && webView.getSettings()!=null) {
            WebSettings settings = webView.getSettings();
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowContentAccess(true);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setGeolocationEnabled(true);
            settings.setSupportMultipleWindows(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
        }

        if (webView != null) {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);

                    // Progress also goes to the activity's own setProgress. The bar hides at
                    // exactly 100 and shows for any other value, so it reappears when the next
                    // load reports progress.
                    PSCWebViewActivity.this.setProgress(progress);
                    if (progress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    PSCWebViewActivity.this.loading = false;

                    // The toolbar title follows the finished page's title.
                    PSCWebViewActivity.this.titleView.setText(view.getTitle());
                    PSCWebViewActivity.this.refreshNavigationIcons();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The flag is set before the refresh so that the stop icon shows while the
                    // page loads.
                    PSCWebViewActivity.this.loading = true;
                    PSCWebViewActivity.this.refreshNavigationIcons();
                }
            });
            // The URL extra is loaded once here. The home action reloads the same value later.
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.psc_menu_web, menu);
        // This call tints the inflated icons grey to match the toolbar.
        AppUtils.tintMenuIcons(this, menu, Color.parseColor("#555555"));
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Clearing the static intent lets a later openUrl call start an in-app browser again.
        fallbackIntent = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up/home action returns true at once. Every other item runs its action and then falls
        // through to super.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_web_goBack) {
            if(webView.canGoBack()){
                webView.goBack();
                refreshNavigationIcons();
            }
        } else if (id == R.id.action_web_goForward) {
            if(webView.canGoForward()){
                webView.goForward();
                refreshNavigationIcons();
            }
        } else if (id == R.id.action_web_reload) {
            // One button serves two actions: it reloads when idle and stops loading while a page
            // loads.
            if(loading!=true) {
                webView.reload();
            } else {
                webView.stopLoading();
            }
        } else if (id == R.id.action_web_home) {
            // Home returns to the URL the activity was opened with, not the page currently shown.
            webView.loadUrl(url);
        }
        return super.onOptionsItemSelected(item);
    }

}
