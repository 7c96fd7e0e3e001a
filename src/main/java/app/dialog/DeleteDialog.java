/*
 * Shows a general delete confirmation dialog whose delete button runs a caller-supplied action.
 * Like the other dialogs here, each run dismisses whatever dialog DeleteDialogHolder still holds,
 * then builds, stores and shows a new one, and its dismiss listener empties the slot. Auto-dismiss
 * is off, so the dialog stays open after delete is pressed, and closing it after confirm is left
 * to code outside this class.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import com.gospelurbain.radio.R;
import com.dratazo.sdk.external.PSCHelper;

import androidx.core.content.ContextCompat;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.ref.WeakReference;

public final class DeleteDialog implements Runnable {

    public final Context context;
    /**
     * When this is null, no positive callback is set, and because auto-dismiss is off, pressing
     * delete leaves the dialog open with nothing run.
     */
    public final Runnable onConfirm;

    public DeleteDialog(Context context, Runnable onConfirm) {
        this.context = context;
        this.onConfirm = onConfirm;
    }

    @Override
    public void run() {
        /**
         * Suppression de la boite de dialog de confirmation de suppression si elle existe deja
         */
        if (DeleteDialogHolder.dialogRef != null) {
            MaterialDialog dialog = DeleteDialogHolder.dialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
            // Emptying the slot makes the following check always true, so a fresh dialog is built
            // on each run.
            DeleteDialogHolder.dialogRef = null;
        }

        /**
         * On lance la boite de dialog si elle n'est pas déjà active
         */
        if (DeleteDialogHolder.dialogRef == null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.titleColor(ContextCompat.getColor(context, R.color.red));
            builder.negativeColor(Color.GRAY);

            builder.title(PSCHelper.RESOURCE().getString(R.string.delete_dialog_title));
            builder.content(PSCHelper.RESOURCE().getString(R.string.delete_dialog_content));

            builder.cancelable(false);
            builder.canceledOnTouchOutside(false);
            // With this off, neither button closes the dialog by itself, which is why the cancel
            // callback below dismisses it explicitly.
            builder.autoDismiss(false);

            // Suppression de la reference au dialog quand on detruit la dialog
            builder.dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clears the slot only when it still points to this dialog, so dismissing an
                    // older dialog never empties a newer one's slot.
                    if (DeleteDialogHolder.dialogRef != null && DeleteDialogHolder.dialogRef.get() == dialog) {
                        DeleteDialogHolder.dialogRef = null;
                    }
                }
            });

            builder.negativeText(PSCHelper.RESOURCE().getString(R.string.global_cancel));
            builder.positiveText(PSCHelper.RESOURCE().getString(R.string.global_delete));
            builder.positiveColor(ContextCompat.getColor(context, R.color.red));

            // Confirmer la supression
            if (onConfirm != null) {
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Disabling the pressed button stops a second tap from running onConfirm
                        // again while the dialog stays open.
                        dialog.getActionButton(which).setEnabled(false);
                        onConfirm.run();
                    }
                });
            }

            // Annuler la suppression
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // Cancel dismisses explicitly, which also clears the slot through the listener
                    // set in dismissListener.
                    dialog.dismiss();
                }
            });

            MaterialDialog dialog = builder.build();
            // Stored before show() so the listener's identity check can recognise this dialog.
            DeleteDialogHolder.dialogRef = new WeakReference<>(dialog);
            dialog.show();
        }
    }

}
