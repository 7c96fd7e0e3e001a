package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;

import com.gospelurbain.radio.R;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.launch.LauncherActivity;

import app.channel.ModelChannel;
import app.channel.PublicationCleaner;
import app.channel.sync.SyncTimeStore;
import app.util.ThreadUtils;
import f.a.a.b_2;
import f.a.a.g_2;

import java.lang.ref.WeakReference;

/**
 * Confirms deletion of the current channel. On confirm, the app switches to the default channel.
 */
public final class ChannelDeleteDialog implements Runnable {

    public final Activity activity;

    public ChannelDeleteDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        /**
         * Suppression de la boite de dialog de confirmation de suppression si elle existe deja
         */
        if (ChannelDeleteDialogHolder.dialogRef != null) {
            g_2 dialog = ChannelDeleteDialogHolder.dialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
            // The slot is cleared even if the dialog was already collected.
            ChannelDeleteDialogHolder.dialogRef = null;
        }

        /**
         * On lance la boite de dialog si elle n'est pas déjà active
         */
        if (ChannelDeleteDialogHolder.dialogRef == null) {
            // dialogRef is always null at this point, so a new dialog is always built. A second
            // call while one is showing replaces it.
            g_2.a_2 builder = new g_2.a_2(activity);
            builder.b(Color.RED);
            builder.a(Color.GRAY);

            builder.b = PSCHelper.RESOURCE().getString(R.string.delete_channel_dialog_title);
            builder.k = PSCHelper.RESOURCE().getString(R.string.delete_channel_dialog_message);

            builder.o = PSCHelper.RESOURCE().getString(R.string.global_cancel);
            builder.m = PSCHelper.RESOURCE().getString(R.string.delete_channel_dialog_button);

            builder.K = false;
            builder.L = false;

            // Suppression de la reference au dialog quand on detruit la dialog
            builder.Y = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // This frees the slot for the next call.
                    ChannelDeleteDialogHolder.dialogRef = null;
                }
            };

            // Confirmer la supression
            builder.z = new g_2.i_2() {
                @Override
                public void a(g_2 dialog, b_2 which) {

                    // The channel work runs on the UI thread of the activity that showed the
                    // dialog.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PSCChannel currentChannel = PSCViewer.getInstance().getCurrentChannel();

                            // With no current channel, or the default one, nothing is deleted and
                            // no relaunch happens.
                            if (currentChannel == null || currentChannel.isDefault()) {
                                return;
                            }

                            PSCChannel defaultChannel = PSCViewer.getInstance().getDefaultChannel();
                            // The sync time is dropped before the channel is cleaned and left, so
                            // no sync state stays keyed to the deleted channel.
                            SyncTimeStore.getInstance().removeSyncTime(PSCViewer.getInstance().getCurrentChannel());

                            // The current channel must be a ModelChannel, or this cast throws.
                            ModelChannel deletedChannel = (ModelChannel)currentChannel;

                            PublicationCleaner task = new PublicationCleaner(deletedChannel);
                            // Publication cleanup runs on the executor, off the UI thread, and is
                            // not awaited before the relaunch.
                            ThreadUtils.executor.execute(task);

                            LauncherActivity.launchWithChannel(defaultChannel, true);
                        }
                    });
                }
            };

            // Annuler la suppression
            builder.A = new g_2.i_2() {
                @Override
                public void a(g_2 dialog, b_2 which) {
                }
            };

            g_2 dialog = new g_2(builder);
            // A weak reference, so the holder alone does not keep the dialog or its activity in
            // memory.
            ChannelDeleteDialogHolder.dialogRef = new WeakReference<>(dialog);
            dialog.show();
        }
    }

}
