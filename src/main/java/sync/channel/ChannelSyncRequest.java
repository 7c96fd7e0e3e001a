/*
 * HTTP string callback for one channel sync. It holds the channel and the caller's callback. On
 * completion it hands the error and response body to a ChannelSyncTask run on the shared scheduled
 * executor, so parsing and registry work happen off the HTTP callback.
 */
package sync.channel;

import com.dratazo.sdk.external.PSCChannel;

import app.util.ThreadUtils;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

public final class ChannelSyncRequest extends AsyncHttpClient.StringCallback {
    public final PSCChannel channel;
    public final PSCChannel.PSCChannelSynchronizeCallback callback;

    public ChannelSyncRequest(PSCChannel channel, PSCChannel.PSCChannelSynchronizeCallback callback) {
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public void onCompleted(Exception data, AsyncHttpResponse iRequest, String str) {
        ChannelSyncTask task = new ChannelSyncTask(this, data, str);
        ThreadUtils.scheduledExecutor.execute(task);
    }
}
