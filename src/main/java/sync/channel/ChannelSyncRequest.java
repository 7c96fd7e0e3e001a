package sync.channel;

import com.dratazo.sdk.external.PSCChannel;

import app.util.ThreadUtils;

import f.j.a.f0.b_2;
import f.j.a.f0.l_2;

/**
 * Holds the channel and callback for one sync request.
 */
public final class ChannelSyncRequest extends b_2.i_2 {
    public final PSCChannel channel;
    public final PSCChannel.PSCChannelSynchronizeCallback callback;

    public ChannelSyncRequest(PSCChannel channel, PSCChannel.PSCChannelSynchronizeCallback callback) {
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public void a(Exception data, l_2 iRequest, String str) {
        // Parsing and registry updates run on the scheduled executor rather than on the thread
        // that delivers the response.
        ChannelSyncTask task = new ChannelSyncTask(this, data, str);
        ThreadUtils.scheduledExecutor.execute(task);
    }
}
