/*
 * Shows a confirmation dialog for deleting the current channel, and keeps the open dialog in the
 * static slot of ChannelDeleteDialogHolder. Each run first dismisses any dialog still in that
 * slot, then builds, stores and shows a new one, and the dismiss listener empties the slot again.
 * On confirm, on the activity's UI thread, it removes the channel's stored sync time, queues a
 * PublicationCleaner for that channel on the background executor, and relaunches the launcher with
 * the default channel. Confirm does nothing when there is no current channel or when the current
 * channel is the default one.
 */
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
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.ref.WeakReference;

public final class ChannelDeleteDialog implements Runnable {

    /**
     * Builds the dialog and also runs the confirm work on its UI thread.
     */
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
            // The slot holds only a weak reference, so the dialog may already be collected and
            // get() may return null.
            MaterialDialog dialog = ChannelDeleteDialogHolder.dialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
            // Emptying the slot here makes the check below always pass, so each run replaces any
            // old dialog with a fresh one.
            ChannelDeleteDialogHolder.dialogRef = null;
        }

        /**
         * On lance la boite de dialog si elle n'est pas déjà active
         */
        if (ChannelDeleteDialogHolder.dialogRef == null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
            builder.positiveColor(Color.RED);
            builder.negativeColor(Color.GRAY);

            builder.title(PSCHelper.RESOURCE().getString(R.string.delete_channel_dialog_title));
            builder.content(PSCHelper.RESOURCE().getString(R.string.delete_channel_dialog_message));

            builder.negativeText(PSCHelper.RESOURCE().getString(R.string.global_cancel));
            builder.positiveText(PSCHelper.RESOURCE().getString(R.string.delete_channel_dialog_button));

            // With both flags off, back presses and outside taps are ignored, and only the two
            // buttons close the dialog.
            builder.cancelable(false);
            builder.canceledOnTouchOutside(false);

            // Suppression de la reference au dialog quand on detruit la dialog
            builder.dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The identity check keeps a replaced dialog's late dismiss from clearing the
                    // slot that now holds its successor.
                    if (ChannelDeleteDialogHolder.dialogRef != null
                            && ChannelDeleteDialogHolder.dialogRef.get() == dialog) {
                        ChannelDeleteDialogHolder.dialogRef = null;
                    }
                }
            });

            // Confirmer la supression
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PSCChannel currentChannel = PSCViewer.getInstance().getCurrentChannel();

                            // Stops here so that the default channel is never deleted and nothing
                            // runs when no channel is current.
                            if (currentChannel == null || currentChannel.isDefault()) {
                                return;
                            }

                            PSCChannel defaultChannel = PSCViewer.getInstance().getDefaultChannel();
                            // Removes the sync time stored for the channel that is about to be
                            // deleted.
                            SyncTimeStore.getInstance().removeSyncTime(PSCViewer.getInstance().getCurrentChannel());

                            // The cast requires every non-default current channel to be a
                            // ModelChannel; any other type throws ClassCastException.
                            ModelChannel deletedChannel = (ModelChannel)currentChannel;

                            PublicationCleaner task = new PublicationCleaner(deletedChannel);
                            // Publication cleanup runs on the background executor, so it does not
                            // hold up the relaunch below on the UI thread.
                            ThreadUtils.backgroundExecutor.execute(task);

                            // Moves the user to the default channel, which was read before the
                            // cleanup task was queued.
                            LauncherActivity.launchWithChannel(defaultChannel, true);
                        }
                    });
                }
            });

            // Annuler la suppression
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                }
            });

            MaterialDialog dialog = builder.build();
            // The reference is stored before show() so the dismiss listener can match this exact
            // dialog.
            ChannelDeleteDialogHolder.dialogRef = new WeakReference<>(dialog);
            dialog.show();
        }
    }

}
