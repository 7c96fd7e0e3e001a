/*
 * Handles the end of a zip download on the scheduled executor. It first clears the pending request
 * under the download's lock. On HTTP 200 it extracts the entries into the asset cache and
 * completes. On 404 it asks the server to create the zip and waits on the channel socket, and on
 * any other status it fails the download. The downloaded file is deleted afterwards.
 */
package app.cache.download;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import app.channel.socket.ChannelSocket;

import com.koushikdutta.async.http.AsyncHttpResponse;

import org.zeroturnaround.zip.ZipUtil;

import java.io.File;

public class DownloadResultTask implements Runnable {

    public final DownloadStarter owner;
    public final Exception error;
    public final AsyncHttpResponse response;
    public final File file;

    public DownloadResultTask(DownloadStarter owner, Exception error, AsyncHttpResponse response, File file) {
        this.owner = owner;
        this.error = error;
        this.response = response;
        this.file = file;
    }

    @Override
    public void run() {
        PSCException.PSCExceptionType exceptionType = PSCException.PSCExceptionType.Unknown;
        // Clearing under the same lock DownloadStarter uses to store the request lets a later
        // start pass its pending-request guard.
        synchronized (owner.download) {
            owner.download.downloadRequest = null;
        }
        if (error != null) {
            owner.download.fail(new PSCException(exceptionType, error));
        } else {
            int statusCode = response.code();
            if (statusCode == 200) {
                try {
                    owner.download.updateProgress(PSCPublication.PSCPublicationDownloadState.Caching, 100.0f);

                    ZipUtil.iterate(file, new ZipEntryHandler(owner.download));
                    // The completion callback must run before complete(), because complete removes
                    // the download from CacheManager and clear() nulls this field.
                    if (owner.download.completionCallback != null) {
                        owner.download.completionCallback.run();
                    }
                    owner.download.complete();

                } catch (Exception e) {
                    owner.download.fail(new PSCException(exceptionType, e));
                }
            } else if (statusCode == 404) {
                // Creating keeps the progress ticker advancing, since it only ticks while the
                // state is None or Creating.
                owner.download.state = PublicationDownload.DownloadState.Creating;
                ChannelSocket.getInstance().subscribeWithCallback(owner.download.projectId, owner.download.responseCallback);
                // requestZipInfo only acts when the project is subscribed, so the subscribe call
                // above must come first.
                PublicationDownload.requestZipInfo(owner.download);
            } else {
                owner.download.fail(new PSCException(PSCException.PSCExceptionType.UnableToCreateProjectData, (Exception) null));
            }
        }
        if (file != null) {
            file.delete();
        }
    }
}
