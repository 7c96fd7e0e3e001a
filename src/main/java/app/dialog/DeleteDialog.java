package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import com.gospelurbain.radio.R;
import com.dratazo.sdk.external.PSCHelper;

import d.h.f.a_2;
import f.a.a.b_2;
import f.a.a.g_2;

import java.lang.ref.WeakReference;

/**
 * Generic delete confirmation. The caller's onConfirm does the deletion.
 */
public final class DeleteDialog implements Runnable {

    public final Context context;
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
            g_2 dialog = DeleteDialogHolder.dialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
            // The slot is cleared even if the dialog was already collected.
            DeleteDialogHolder.dialogRef = null;
        }

        /**
         * On lance la boite de dialog si elle n'est pas déjà active
         */
        if (DeleteDialogHolder.dialogRef == null) {
            // dialogRef is always null here, so each call replaces any open dialog.
            g_2.a_2 builder = new g_2.a_2(context);
            builder.d(a_2.c(context, R.color.red));
            builder.a(Color.GRAY);

            builder.b = PSCHelper.RESOURCE().getString(R.string.delete_dialog_title);
            builder.k = PSCHelper.RESOURCE().getString(R.string.delete_dialog_content);

            builder.K = false;
            builder.L = false;
            builder.Q = false;

            // Suppression de la reference au dialog quand on detruit la dialog
            builder.Y = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    DeleteDialogHolder.dialogRef = null;
                }
            };

            builder.o = PSCHelper.RESOURCE().getString(R.string.global_cancel);
            builder.m = PSCHelper.RESOURCE().getString(R.string.global_delete);
            builder.b(a_2.c(context, R.color.red));

            // Confirmer la supression
            if (onConfirm != null) {
                builder.z = new g_2.i_2() {
                    @Override
                    public void a(g_2 dialog, b_2 which) {
                        // The view for which is disabled before onConfirm runs, so it cannot be
                        // pressed again while the work proceeds.
                        dialog.c(which).setEnabled(false);
                        onConfirm.run();
                    }
                };
            }

            // Annuler la suppression
            builder.A = new g_2.i_2() {
                @Override
                public void a(g_2 dialog, b_2 which) {
                    // Cancel dismisses explicitly, which also clears the slot through the listener
                    // set in Y.
                    dialog.dismiss();
                }
            };

            g_2 dialog = new g_2(builder);
            // Weak, so the static slot does not keep the dialog alive.
            DeleteDialogHolder.dialogRef = new WeakReference<>(dialog);
            dialog.show();
        }
    }

}
