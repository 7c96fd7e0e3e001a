/*
 * Starts the HTTP download of a project's zip into the cache directory and turns its progress and
 * result into calls on the shared PublicationDownload. With showProgress set, a main-thread ticker
 * feeds rising filler progress until real bytes arrive. The first real progress callback switches
 * the state to Downloading, stops the ticker and drops the socket subscription. The finished
 * response goes to DownloadResultTask on the scheduled executor.
 */
package app.cache.download;

import android.os.Handler;
import android.os.Looper;

import com.dratazo.sdk.external.PSCPublication;

import app.channel.socket.ChannelSocket;
import dratazo.sync.UrlConfig;
import app.stub.StubProvider;
import app.util.AppContext;
import app.util.ThreadUtils;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.io.File;
import java.util.Locale;

public class DownloadStarter implements Runnable {

    public final Boolean showProgress;
    public final PublicationDownload download;

    public DownloadStarter(PublicationDownload publicationDownload, Boolean showProgress) {
        this.download = publicationDownload;
        this.showProgress = showProgress;
    }

    @Override
    public void run() {
        // A running or pending download makes this a no-op, so a second trigger for the same
        // download starts nothing. Such triggers include a socket success and a poll reply.
        if (download.state == PublicationDownload.DownloadState.Downloading || download.downloadRequest != null) {
            return;
        }
        if (showProgress) {
            download.updateProgress(PSCPublication.PSCPublicationDownloadState.Downloading, 0);

            // A non-null handler means a ticker chain already runs, so only one chain is ever
            // started.
            if (download.progressHandler == null) {
                // nextFloat is in [0,1), so the first tick comes after 800 to 2000 ms; for
                // example, 0.5 gives 1400 ms.
                long delayInterval = (long) ((download.random.nextFloat() * 1.2f + 0.8f) * 1000);
                download.progressHandler = new Handler(Looper.getMainLooper());
                download.progressHandler.postDelayed(download.progressTicker, delayInterval);
            }
        }

        String url = UrlConfig.getDataHost() + "/zips/" + download.projectId;
        String path = (AppContext.getApplication().getCacheDir().getAbsolutePath() + "/") + download.projectId + ".zip";
        StubProvider.getStub();
        AsyncHttpClient.FileCallback callback = new AsyncHttpClient.FileCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, File file) {
                // The result is handed to the executor instead of being handled on the HTTP
                // client's callback thread.
                ThreadUtils.scheduledExecutor.execute(new DownloadResultTask(DownloadStarter.this, e, response, file));
            }

            @Override
            public void onProgress(AsyncHttpResponse response, long current, long total) {
                // The body of a 404 reply must not move progress or flip the state to Downloading,
                // because the 404 path still expects Creating.
                if (response == null || response.code() == 404) {
                    return;
                }

                long max = total;
                final String CONTENT_LENGTH = "Content-Length";
                // A negative total means the length is unknown, so the Content-Length header is
                // tried instead. An unparsable value leaves max at -1, and progress is then not
                // reported.
                if (max < 0 && response.headers() != null) {
                    String maxStr = response.headers().get(CONTENT_LENGTH.toLowerCase(Locale.US));
                    if (maxStr != null) {
                        try {
                            max = Long.parseLong(maxStr);
                        } catch (NumberFormatException e) {
                            max = -1;
                        }
                    }
                }

                PublicationDownload.DownloadState previousState = download.state;
                download.state = PublicationDownload.DownloadState.Downloading;

                // Only the first real progress callback stops the filler ticker and ends the wait
                // on the socket.
                if (previousState != PublicationDownload.DownloadState.Downloading) {
                    download.stopProgressTicker();
                    ChannelSocket.getInstance().unsubscribeWithCallback(download.projectId);
                }

                // The positive-max check avoids dividing by zero. For example, 512 of 2048 bytes
                // gives 25, which updateProgress then rescales above the filler progress.
                if (max > 0) {
                    float progress = ((float)current / (float)max) * 100.0f;
                    download.updateProgress(PSCPublication.PSCPublicationDownloadState.Downloading, progress);
                }
            }
        };
        // Stored under the download's lock, which its result takes to clear it: a quick 404 must
        // not be cleared before it is stored, or the guard above stops the next request.
        synchronized (download) {
            download.downloadRequest = AsyncHttpClient.getDefaultInstance().executeFile(new AsyncHttpGet(url), path, callback);
        }
    }
}
