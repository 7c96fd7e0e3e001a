/*
 * Shows an error dialog with a message and optional retry and cancel buttons, and keeps a single
 * instance in ErrorDialogHolder. Each run dismisses the held dialog, then builds, stores and shows
 * a new one, and the dismiss listener clears the slot only while it still holds that dialog. A
 * null message is replaced by the text from AppUtils.getErrorMessage(null). A button appears only
 * when its Runnable is non-null, so with both null the dialog has no buttons and, being
 * non-cancelable, cannot be closed by the user.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.gospelurbain.radio.R;
import com.dratazo.sdk.external.PSCHelper;

import app.util.AppUtils;
import androidx.core.content.ContextCompat;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.ref.WeakReference;

public final class ErrorDialog implements Runnable {

    public final Context context;
    public final String message;
    /**
     * A null value leaves the dialog without a retry button, and onCancel works the same way for
     * the cancel button.
     */
    public final Runnable onRetry;
    public final Runnable onCancel;

    public ErrorDialog(Context context, String message, Runnable onRetry, Runnable onCancel) {
        this.context = context;
        this.message = message;
        this.onRetry = onRetry;
        this.onCancel = onCancel;
    }

    @Override
    public void run() {
        /**
         * Suppression de la boite de dialog d'erreur si elle existe deja
         */
        if (ErrorDialogHolder.dialogRef != null) {
            MaterialDialog dialog = ErrorDialogHolder.dialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
            // Emptying the slot makes the next check always pass, so each run shows a new dialog.
            ErrorDialogHolder.dialogRef = null;
        }

        /**
         * On lance la boite de dialog si elle n'est pas déjà active
         */
        if (ErrorDialogHolder.dialogRef == null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.titleColor(ContextCompat.getColor(context, R.color.red));

            builder.title(PSCHelper.RESOURCE().getString(R.string.error_dialog_title));

            String m = this.message;
            if (m == null) {
                // Uses the text AppUtils returns for a null error whenever no message was given.
                m = AppUtils.getErrorMessage(null);
            }
            builder.content(m);

            builder.cancelable(false);
            // The dialog cannot be closed by back or outside taps, only through the buttons added
            // below.
            builder.canceledOnTouchOutside(false);

            // Suppression de la reference au dialog quand on detruit la dialog
            builder.dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The identity check keeps a replaced dialog's late dismiss from wiping the
                    // slot of the dialog that followed it.
                    if (ErrorDialogHolder.dialogRef != null && ErrorDialogHolder.dialogRef.get() == dialog) {
                        ErrorDialogHolder.dialogRef = null;
                    }
                }
            });

            if (onRetry != null) {
                builder.positiveText(PSCHelper.RESOURCE().getString(R.string.global_retry));
                builder.positiveColor(ContextCompat.getColor(context, R.color.colorPrimary));
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Auto-dismiss keeps its library default here, so pressing retry also
                        // closes the dialog, and the listener then frees the slot.
                        onRetry.run();
                    }
                });
            }

            if (onCancel != null) {
                builder.negativeText(PSCHelper.RESOURCE().getString(R.string.global_cancel));
                builder.negativeColor(ContextCompat.getColor(context, R.color.black));
                builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        onCancel.run();
                    }
                });
            }

            MaterialDialog dialog = builder.build();
            // Stored before show() so the dismiss listener can match this instance.
            ErrorDialogHolder.dialogRef = new WeakReference<>(dialog);
            dialog.show();
        }
    }

}
