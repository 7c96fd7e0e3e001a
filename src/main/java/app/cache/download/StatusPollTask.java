/*
 * Interprets the server's reply to a zip creation request. An error or unexpected status reports
 * failure through the download's response callback, and 200 reports success so the download
 * restarts. 202 replaces any running status poller with a fresh one on the main looper, but only
 * while the download is still subscribed to the socket.
 */
package app.cache.download;

import android.os.Handler;
import android.os.Looper;

import app.channel.socket.ChannelSocket;

import com.koushikdutta.async.http.AsyncHttpResponse;

public class StatusPollTask implements Runnable {

    public final ZipRequestTask owner;
    public final Exception error;
    public final AsyncHttpResponse response;

    public StatusPollTask(ZipRequestTask owner, Exception error, AsyncHttpResponse response) {
        this.owner = owner;
        this.error = error;
        this.response = response;
    }

    @Override
    public void run() {
        if (error != null) {
            // responseCallback is nulled by clear(), so a reply for a download already removed
            // from CacheManager triggers nothing.
            if (owner.download.responseCallback != null) {
                owner.download.responseCallback.onFailure(owner.download.projectId);
            }
        } else {
            int statusCode = response.code();
            /*
             * 200: the zip is ready and is used right away.
             * 202: the zip is still being created, so the status is polled again.
             */
            if (statusCode == 200) {
                if (owner.download.responseCallback != null) {
                    owner.download.responseCallback.onSuccess(owner.download.projectId);
                }
            } else if (statusCode == 202) {
                // Schedule polling again
                owner.download.stopStatusPoller();
                // A download that completed, failed or was cancelled is no longer subscribed, so
                // polling ends for it.
                if (ChannelSocket.getInstance().isSubscribed(owner.download.projectId)) {
                    if (owner.download.pollHandler == null) {
                        long delay = ChannelSocket.getInstance().isConnected() ? 20000 : 5000;
                        owner.download.pollHandler = new Handler(Looper.getMainLooper());
                        owner.download.pollHandler.postDelayed(owner.download.statusPoller, delay);
                    }
                }
            } else {
                if (owner.download.responseCallback != null) {
                    owner.download.responseCallback.onFailure(owner.download.projectId);
                }
            }
        }
    }
}
