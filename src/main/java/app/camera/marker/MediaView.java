/*
 * Shows a document in a PDFView child, loading it from a local path or a downloaded URI. request
 * turns the "mainUrl" entry of the data map into the source: a Uri for http or https, otherwise a
 * path inside a cached archive. attach creates the player through CreatePlayerTask and then calls
 * loadSource unless first layout is still pending, in which case onFirstLayout loads it. Player
 * creation and loading both run on the main thread, and off it they are posted in that order.
 * detach hands the player to a PlayerSyncTask on the main thread.
 */
package app.camera.marker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.URLUtil;

import app.scene.manager.JsCallback;
import app.stub.StubProvider;
import app.util.AssetCache;
import com.github.barteksc.pdfviewer.PDFView;
import org.jdeferred.Promise;

import java.io.File;
import java.util.HashMap;

/**
 * Hosts a PDFView player; source is a local path String, a File, or a Uri that is downloaded
 * first.
 */
public class MediaView extends TransformStackView {
    /**
     * Null until CreatePlayerTask runs; loadSource does nothing while it is null.
     */
    public PDFView player = null;
    /**
     * A String path, File or Uri set by request; null when request failed or matched no case.
     */
    public Object source = null;

    public MediaView(Context context) {
        super(context);
    }

    /**
     * True only when there is an active network that is connected or connecting; with no active
     * network it returns false.
     */
    public static boolean isOnline(MediaView mediaView, Context context) {
        NetworkInfo networkInfo;
        if ((networkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo()) != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Runs the load on the main thread, directly when already there and posted otherwise, so it
     * runs after a CreatePlayerTask posted earlier from attach.
     */
    public final void loadSource(final Object value) {
        Runnable loadTask = new Runnable() {
            public void run() {
                MediaView view = MediaView.this;
                PDFView webView = view.player;
                // Nothing is loaded without a player or a source, and any other type of source is
                // ignored.
                if (webView != null && value != null) {
                    try {
                        if (value instanceof String) {
                            webView.fromFile(new File((String) value)).load();
                        } else if (value instanceof File) {
                            webView.fromFile((File) value).load();
                        } else if (value instanceof Uri) {
                            // Remote sources are fetched on a background thread
                            final String uri = value.toString();
                            // The file name is the part of the URI string after its last
                            // separator, and the download runs on its own thread rather than
                            // blocking the main thread.
                            final String fileName = uri.substring(uri.lastIndexOf(47) + 1);
                            final Context context = view.getContext();
                            new Thread(new DownloadSourceTask(view, context, fileName, uri)).start();
                        }
                    } catch (Exception e) {
                        StubProvider.getStub();
                    }
                }
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            loadTask.run();
        } else {
            post(loadTask);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // With user interaction off, touches are not delivered to this view or its children.
        if (!getUserInteraction()) {
            return false;
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public void onFirstLayout() {
        // Only loads when a player exists and the view is running; attach skips its own load while
        // first layout is pending.
        if (this.player != null && this.running) {
            loadSource(this.source);
        }
    }

    @Override
    public Promise request(JsCallback callback, String proxyId, HashMap data) {
        this.proxyId = proxyId;
        this.data = data;
        this.manager = callback;
        try {
            Object mainUrl = data.get("mainUrl");
            if (mainUrl instanceof String) {
                // Web addresses are kept as a Uri so that loadSource downloads them.
                if (URLUtil.isHttpsUrl((String) mainUrl) || URLUtil.isHttpUrl((String) mainUrl)) {
                    this.source = Uri.parse((String) mainUrl);
                } else {
                    Object resourceData = ((HashMap) this.data.get("htmlResource")).get("data");
                    if (resourceData instanceof String) {
                        // The cached archive path comes from the resource path: for example,
                        // resource data "a/b-extract/" becomes "a/b.zip", and a mainUrl of
                        // "doc.pdf" gives the resolved path of "a/b.zip" plus "/doc.pdf".
                        String archivePath = ((String) resourceData).replace("-extract/", ".zip");
                        if (mainUrl instanceof String) {
                            this.source = AssetCache.resolveCachedPath(archivePath) + "/" + mainUrl;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing "htmlResource" map, leaves no source, so attach
            // neither creates a player nor loads anything.
            this.source = null;
        }
        // No promise is returned; the call only records the callback, id, data and source.
        return null;
    }

    @Override
    public void detach() {
        super.detach();
        Runnable syncTask = new Runnable() {
            public void run() {
                MediaView mediaView = MediaView.this;
                if (mediaView.player != null) {
                    PlayerSyncTask post = new PlayerSyncTask(mediaView);
                    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        post.run();
                    } else {
                        mediaView.post(post);
                    }
                }
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            syncTask.run();
        } else {
            post(syncTask);
        }
    }

    @Override
    public void attach() {
        super.attach();
        // A player is created only once, and only when there is something to show.
        if (this.player == null && this.source != null) {
            CreatePlayerTask createPlayerTask = new CreatePlayerTask(this);
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                createPlayerTask.run();
            } else {
                post(createPlayerTask);
            }
        }
        // Before first layout the load waits for onFirstLayout.
        if (!this.firstLayout) {
            loadSource(this.source);
        }
    }
}
