/*
 * Holds the state of one publication download and the callbacks that move it between phases. A
 * missing zip is requested through ZipRequestTask. The socket callback, fed by the socket or by
 * the status poller, then restarts the transfer via DownloadStarter. complete, fail and cancel end
 * a download: they stop timers, drop the socket subscription, notify the listener and remove it
 * from CacheManager, which clears its fields. Two main-looper Handler loops run beside it: the
 * filler progress ticker and the status poller.
 */
package app.cache.download;

import android.os.Handler;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import app.cache.CacheManager;
import app.cache.callback.DownloadListener;
import app.channel.socket.ChannelSocket;
import app.channel.socket.callback.ChannelCallback;
import app.util.AppUtils;
import app.util.ThreadUtils;

import com.koushikdutta.async.future.Future;

import java.io.File;
import java.util.List;
import java.util.Random;

public class PublicationDownload {

    /**
     * This tracks the phase of the transfer itself, separate from downloadState, which is what the
     * listener is told.
     */
    public enum DownloadState {
        None,
        Creating,
        Downloading,
        Cancelled,
    }

    public boolean autoStart;

    public String key;
    public String projectId;
    public String title;
    /**
     * This is non-null while an HTTP request is pending; DownloadStarter refuses to start while it
     * is set.
     */
    public Future<File> downloadRequest;
    public long fileSize;
    public DownloadListener listener;
    public  ChannelCallback responseCallback;

    public Handler pollHandler;
    public Handler progressHandler;

    public DownloadState state;
    public String metadataJson;
    /**
     * This holds the progress value last passed to the listener and is used to throttle
     * notifications.
     */
    public float lastProgress;
    public PSCPublication.PSCPublicationDownloadState downloadState;
    /**
     * This is the filler progress accumulated by the ticker before real bytes arrive, and it later
     * becomes the base that real progress is scaled above.
     */
    public float progress;
    public Random random;
    public Runnable completionCallback;

    /**
     * A non-null uuid list takes precedence over projectId. An empty concatenation yields null.
     * The uuids, or else projectId, and fileSize are joined as text, e.g. "p1" and 2048 hash "p12048".
     */
    public static String computeHash(List<String> uuids, String projectId, long fileSize) {
        String hash = null;
        if (uuids != null) {
            StringBuilder builder = new StringBuilder();
            for (String uuid : uuids) {
                builder.append(uuid);
            }
            if (!builder.toString().equalsIgnoreCase("")) {
                hash = AppUtils.md5Hex(builder.toString() + fileSize);
            }
        } else if (projectId != null) {
            hash = AppUtils.md5Hex(projectId + fileSize);
        }
        return hash;
    }

    public PublicationDownload(String key, String title, long fileSize, boolean autoStart) {
        this.autoStart = autoStart;

        this.key = key;
        this.title = title;
        this.fileSize = fileSize;

        this.state = DownloadState.None;

        this.lastProgress = 0;
        this.downloadState = PSCPublication.PSCPublicationDownloadState.None;
        this.progress = 0;
        this.random = new Random();

        this.responseCallback = new ChannelCallback() {
            @Override
            public void onSuccess(String result) {
                // The subscription check makes a late or repeated message after unsubscribing
                // start nothing. The restart passes false because the ticker, if any, is already
                // running.
                if (ChannelSocket.getInstance().isSubscribed(projectId)) {
                    ChannelSocket.getInstance().unsubscribeWithCallback(projectId);
                    Boolean showIndefinite = false;
                    ThreadUtils.scheduledExecutor.execute(new DownloadStarter(PublicationDownload.this, showIndefinite));
                }
            }

            @Override
            public void onFailure(String result) {
                ChannelSocket.getInstance().unsubscribeWithCallback(projectId);
                fail(new PSCException(PSCException.PSCExceptionType.UnableToCreateProjectData));
            }
        };
    }

    /**
     * Once the download is unsubscribed, the poller keeps firing but sends no more requests.
     */
    public static void requestZipInfo(PublicationDownload download) {
        if (ChannelSocket.getInstance().isSubscribed(download.projectId)) {
            ThreadUtils.scheduledExecutor.execute(new ZipRequestTask(download));
        }
    }

    public void complete() {
        stopProgressTicker();
        ChannelSocket.getInstance().unsubscribeWithCallback(projectId);
        downloadState = PSCPublication.PSCPublicationDownloadState.Finished;
        if (listener != null) {
            // The listener is called before removal, because removal runs clear(), which nulls the
            // listener.
            listener.onSuccess();
        }
        CacheManager.getInstance().remove(this);
    }

    public void fail(PSCException e) {
        stopProgressTicker();
        ChannelSocket.getInstance().unsubscribeWithCallback(projectId);
        downloadState = PSCPublication.PSCPublicationDownloadState.None;
        if(listener != null) {
            listener.onError(e);
        }
        CacheManager.getInstance().remove(this);
    }

    public void updateProgress(PSCPublication.PSCPublicationDownloadState state, float progress) {
        // Once real bytes flow, their percentage is mapped onto the range above the filler
        // progress. For example, filler 40 and real 50 gives (60/100)*50+40 = 70, and real 100
        // always maps to 100.
        if (this.state == DownloadState.Downloading) {
            float ratio = this.progress;
            progress = (100 - ratio) / 100 * progress + ratio;
        }

        boolean notify = false;
        // The listener hears of a state change, a gain over 0.4 points, or 100. lastProgress moves
        // only on notification, so small steps add up: 10.0 then 10.3 is silent, but a later 10.5
        // is reported.
        if (this.downloadState != state || (progress - lastProgress > 0.4) || progress == 100) {
            notify = true;
            lastProgress = progress;
        }
        downloadState = state;

        if(notify) {
            if (listener != null) {
                listener.onProgress(progress);
            }
        }
    }

    public Runnable progressTicker = new Runnable() {
        @Override public void run() {
            long delayInterval = (long) ((random.nextFloat() * 1.2f + 0.8f) * 1000);
            // Each tick adds 0.1 to 1.0 points. The chain stops rescheduling once real downloading
            // begins or the filler reaches 70, so filler progress never passes about 71.
            if ((state == DownloadState.None || state == DownloadState.Creating) && progress < 70) {
                float value = (random.nextFloat() * 0.9f + 0.1f);
                progress += value;
                updateProgress(PSCPublication.PSCPublicationDownloadState.Downloading, progress);
                if (progressHandler != null) {
                    progressHandler.postDelayed(this, delayInterval);
                }
            }
        }
    };

    public void cancel() {
        ChannelSocket.getInstance().unsubscribeWithCallback(projectId);
        stopStatusPoller();
        stopProgressTicker();
        if(downloadRequest != null) {
            downloadRequest.cancel();
        }
        // fail gives the listener a CanceledByUser error and removes the download from
        // CacheManager.
        fail(new PSCException(PSCException.PSCExceptionType.CanceledByUser));
    }

    public void clear() {
        stopStatusPoller();
        stopProgressTicker();
        ChannelSocket.getInstance().unsubscribeWithCallback(projectId);

        downloadRequest = null;
        responseCallback = null;
        random = null;
        projectId = null;
        metadataJson = null;
        key = null;
        title = null;
        fileSize = 0;
        completionCallback = null;
        listener = null;
    }

    public final void stopProgressTicker()
    {
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressTicker);
            // Nulling the handler ends the ticker chain, because each tick reposts only through
            // progressHandler. It also lets DownloadStarter create a new chain later.
            progressHandler = null;
        }
    }

    public Runnable statusPoller = new Runnable() {
        @Override
        public void run() {
            // The poller waits 20 s between requests while the socket is connected and 5 s
            // otherwise.
            long delay = ChannelSocket.getInstance().isConnected() ? 20000 : 5000;
            requestZipInfo(PublicationDownload.this);
            Handler handler = pollHandler;
            // The loop reposts only while pollHandler is set, so stopStatusPoller ends it.
            if (handler != null) {
                handler.postDelayed(this, delay);
            }
        }
    };

    public final void stopStatusPoller()
    {
        if (pollHandler != null) {
            pollHandler.removeCallbacks(statusPoller);
            pollHandler = null;
        }
    }
}
