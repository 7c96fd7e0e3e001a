/*
 * Handles the result of a channel sync during launch. A successful sync always routes on to the
 * publication screen. A failed sync also routes on, unless the channel's type is still Unknown;
 * then an error built from the exception is shown instead.
 */
package app.launch;

import app.channel.ModelChannel;
import app.sync.SyncCallback;
import app.util.AppUtils;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.viewer.activity.launch.LauncherActivity;

import org.json.JSONObject;

public class ChannelLaunchTask extends SyncCallback {

    public final LauncherActivity activity;
    public final JSONObject launchData;

    public ChannelLaunchTask(LauncherActivity activity, JSONObject launchData) {
        this.activity = activity;
        this.launchData = launchData;
    }

    @Override
    public void onSyncSuccess(PSCChannel channel) {
        LauncherActivity.routeToPublication(activity, channel, launchData);
    }

    @Override
    public void onSyncError(PSCChannel channel, PSCException exception) {
        boolean shouldRedirect = true;
        // The cast requires every channel passed here to be a ModelChannel; any other
        // implementation throws ClassCastException.
        ModelChannel modelChannel = (ModelChannel) channel;
        String msg = "";

        if (modelChannel.getType() == PSCChannel.PSCChannelType.Unknown) {
            shouldRedirect = false;
            msg = AppUtils.getErrorMessage(exception);
        }

        if (shouldRedirect) {
            LauncherActivity.routeToPublication(activity, channel, launchData);
        }
        else {
            LauncherActivity.showError(activity, channel, launchData, msg);
        }
    }
}
