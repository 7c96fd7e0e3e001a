/*
 * Web view set up for app pages. The constructor enables JavaScript, storage, file and content
 * access and third-party cookies, and installs a chrome client that handles geolocation prompts
 * and file uploads. setLoadedCallback installs the navigation client, which hands URLs that have a
 * matching intent to the foreground activity. A file chooser request stores the page's callback in
 * fileCallback, obtains camera and storage permissions, directly or through PermissionListener2,
 * and starts the camera. The picture comes back through mFileActivityResult.
 */
package app.webview.client;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dratazo.sdk.external.PSCHelper;
import com.gospelurbain.radio.R;
import com.karumi.dexter.Dexter;

import androidx.core.content.ContextCompat;

import app.util.AppContext;
import app.util.AppUtils;
import app.webview.WebBridge;
import app.webview.WebUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomWebView
        extends WebView
        implements WebBridge {
    /**
     * Exposed through getWebViewBridge; its send method forwards page messages to bridgeCallback.
     */
    public JsBridge jsBridge = null;
    public WebUtils.BridgeCallback bridgeCallback = null;
    public Boolean scrollEnabled = true;
    /**
     * The pending answer for the page's file chooser; it is cleared after each reply so a later
     * request starts fresh.
     */
    public ValueCallback<Uri[]> fileCallback;
    /**
     * A "file:" path to the photo file of the current camera request, or null when no file could
     * be made.
     */
    public String cameraImagePath;

    public CustomWebView(Context context) {
        super(context);
        // Timers are shared by all web views in the process, so this restarts them in case another
        // view paused them.
        this.resumeTimers();
        // With a zero alpha channel this colour is fully transparent, so whatever is behind the
        // view shows through.
        this.setBackgroundColor(0x000000);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setOverScrollMode(OVER_SCROLL_NEVER);

        WebSettings webSettings = this.getSettings();
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setGeolocationEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        this.setWebChromeClient(new ChromeClient());
        this.getSettings().setDisplayZoomControls(false);
        this.getSettings().setMediaPlaybackRequiresUserGesture(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The per-view third-party cookie switch exists only from Lollipop on.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }

        this.jsBridge = new JsBridge();
    }

    @Override
    public void setLoadedCallback(final WebUtils.PageLoadedCallback pageCallback) {
        // Replaces any previous client, so only the latest page callback is notified.
        this.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                if (pageCallback != null) {
                    pageCallback.onPageLoaded(url);
                }
            }

            // Both overloads route through openExternalUrl; this string form serves devices older
            // than Nougat.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                return CustomWebView.openExternalUrl(CustomWebView.this, uri);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                return CustomWebView.openExternalUrl(CustomWebView.this, uri);
            }
        });
    }

    /**
     * Returns true, which stops the web view from loading the URL, only when WebUtils has an
     * intent for it; that intent is started from the foreground activity. Otherwise it returns
     * false and the page loads normally.
     */
    public static boolean openExternalUrl(CustomWebView customWebView, Uri uri) {
        Intent defaultIntent = null;
        boolean state = false;

        if (uri != null) {
            defaultIntent = WebUtils.intentForUrl(uri.toString());
        }

        if (defaultIntent != null) {
            Activity activity = AppUtils.getForegroundActivity();
            activity.startActivity(defaultIntent);
            state = true;
        }

        return state;
    }

    @Override
    public void setSupportZoom(boolean states) {
        final WebSettings webSettings = this.getSettings();

        if (webSettings != null) {
            // Zoom support and the built-in pinch controls switch together, while the on-screen
            // buttons stay hidden from the constructor.
            webSettings.setSupportZoom(states);
            webSettings.setBuiltInZoomControls(states);
        }
    }

    public void setScroll(boolean states) {
        scrollEnabled = states;
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // When scrolling is disabled, no overscroll is applied and the call reports no clamping.
        if (scrollEnabled) {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }

        return false;
    }

    @Override
    public Object getWebViewBridge() {
        return this.jsBridge;
    }

    @Override
    public void setWebViewBridgeCallback(WebUtils.BridgeCallback callback) {
        this.bridgeCallback = callback;
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
    }

    /**
     * The camera's answer to the file chooser (request 1): the picture taken, or nothing when the
     * user cancelled.
     */
    public void mFileActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the one openCamera uses, is handled, and only while a chooser is
        // waiting.
        if (requestCode == 1 && fileCallback != null) {
            // On success the page gets the recorded file path as its single result; on cancel, or
            // when no path was recorded, it gets null.
            Uri[] results = resultCode == Activity.RESULT_OK && cameraImagePath != null
                    ? new Uri[]{Uri.parse(cameraImagePath)} : null;
            fileCallback.onReceiveValue(results);
            fileCallback = null;
        }
    }

    public static File createImageFile(CustomWebView webView) throws IOException {
        // The name becomes JPEG_ plus the timestamp plus the random suffix createTempFile adds,
        // with a .jpg extension, in the public Pictures directory.
        String maybeTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String maybeImageFileName = "JPEG_" + maybeTimeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        return File.createTempFile(maybeImageFileName, ".jpg", storageDir);
    }

    public class ChromeClient extends WebChromeClient {
        CustomWebView getCustomWebView() {
            return CustomWebView.this;
        }

        /**
         * Needs fileCallback set beforehand. When no camera app exists or the file cannot be
         * created, the page gets null at once and the callback is cleared.
         */
        public final void openCamera() {
            Activity activity = AppUtils.getForegroundActivity();
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = CustomWebView.createImageFile(CustomWebView.this);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    ex.printStackTrace();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Kept as a file URI for the page, while the camera itself writes through a
                    // content URI from the FileProvider registered under the app id.
                    cameraImagePath = "file:" + photoFile.getAbsolutePath();
                    Uri photoURI = FileProvider.getUriForFile(
                            activity,
                            AppContext.getAppId() + ".fileprovider", photoFile);

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // The photo comes back later through mFileActivityResult with request code 1.
                    activity.startActivityForResult(takePictureIntent, 1);
                } else {
                    cameraImagePath = null;
                    if (fileCallback != null) {
                        fileCallback.onReceiveValue(null);
                        fileCallback = null;
                    }
                }
            } else if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            }
        }

        // The user answers for the origin; the answer is not kept.
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            builder.content(getContext().getString(R.string.geolocation_dialog_content, origin));
            builder.cancelable(false);
            builder.positiveText(PSCHelper.RESOURCE().getString(R.string.global_allow));
            builder.negativeText(PSCHelper.RESOURCE().getString(R.string.global_cancel));
            builder.onAny(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // The third argument, false, means the decision is not remembered, so the
                    // prompt appears again on the next request.
                    callback.invoke(origin, which == DialogAction.POSITIVE, false);
                }
            });
            builder.show();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Both camera and external storage permission are checked, because the photo is
            // written to public storage.
            if (ContextCompat.checkSelfPermission(CustomWebView.this.getContext(), Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(CustomWebView.this.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                CustomWebView.this.fileCallback = filePathCallback;
                openCamera();
            } else {
                Activity activity = AppUtils.getForegroundActivity();
                // Without both permissions Dexter asks for them, and PermissionListener2 resumes
                // the flow with the same callback.
                Dexter.withActivity(activity).withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new PermissionListener2(this, filePathCallback)).onSameThread().check();
            }

            // Returning true tells the web view that the chooser is handled here and the callback
            // will be answered.
            return true;
        }
    }

    /**
     * Methods marked JavascriptInterface are called on a background thread owned by the web view,
     * not on the main thread.
     */
    public class JsBridge {
        @JavascriptInterface
        public void send(String message) {
            if (bridgeCallback != null) {
                // Messages are dropped while no bridge callback is set.
                bridgeCallback.onJsMessage(message);
            }
        }
    }
}
