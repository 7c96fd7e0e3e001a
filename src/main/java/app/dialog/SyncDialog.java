package app.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.gospelurbain.radio.R;
import com.dratazo.sdk.external.PSCHelper;

import app.appearance2.AppearanceManager;
import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.ref.WeakReference;

/**
 * Shows the sync progress dialog, or keeps the existing one.
 */
public final class SyncDialog implements Runnable {

    public final Context context;

    public SyncDialog(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        /*
          Supprime le dialog existant si un dialog est deja affiché
         */
        PSCHelper.THREAD().runOnUiThread(new SyncDialogDismisser());

        /**
         * On lance la boite de dialog si elle n'est pas déjà active
         */
        if (SyncDialogHolder.dialogRef == null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.titleColor(AppearanceManager.getInstance().colors.get(AppearanceManager.ColorSlot.PRIMARY));

            builder.title(PSCHelper.RESOURCE().getString(R.string.synchronize_dialog_title));
            builder.content(PSCHelper.RESOURCE().getString(R.string.synchronize_dialog_message));

            builder.cancelable(false);
            builder.canceledOnTouchOutside(false);
            // Indeterminate progress.
            builder.progress(true, 0);

            // Suppression de la reference au dialog quand on detruit la dialog
            builder.dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the slot here lets the next call show a new dialog. A replaced
                    // dialog's late dismiss leaves the new one's slot alone.
                    if (SyncDialogHolder.dialogRef != null && SyncDialogHolder.dialogRef.get() == dialog) {
                        SyncDialogHolder.dialogRef = null;
                    }
                }
            });

            MaterialDialog dialog = builder.build();
            // Weak, so a dialog that is never dismissed can still be collected.
            SyncDialogHolder.dialogRef = new WeakReference<>(dialog);
            dialog.show();
        }
    }

}
