/*
 * Dismisses any live sync progress dialog held in SyncDialogHolder and empties that slot.
 */
package app.dialog;

import com.afollestad.materialdialogs.MaterialDialog;

public final class SyncDialogDismisser implements Runnable {

    public SyncDialogDismisser() { }

    @Override
    public void run() {
        if (SyncDialogHolder.dialogRef != null) {
            MaterialDialog dialog = SyncDialogHolder.dialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
            // The slot is emptied even when the referent was already collected.
            SyncDialogHolder.dialogRef = null;
        }
    }

}
