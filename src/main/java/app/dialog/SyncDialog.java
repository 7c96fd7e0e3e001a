package app.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.gospelurbain.radio.R;
import com.dratazo.sdk.external.PSCHelper;

import app.appearance2.AppearanceManager;
import f.a.a.g_2;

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
            g_2.a_2 builder = new g_2.a_2(context);
            builder.d(AppearanceManager.getInstance().colors.get(AppearanceManager.ColorSlot.PRIMARY));

            builder.b = PSCHelper.RESOURCE().getString(R.string.synchronize_dialog_title);
            builder.k = PSCHelper.RESOURCE().getString(R.string.synchronize_dialog_message);

            builder.K = false;
            builder.L = false;
            builder.h0 = true;
            // Set together with h0. The values are passed to the dialog unchanged.
            builder.j0 = -2;

            // Suppression de la reference au dialog quand on detruit la dialog
            builder.Y = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the slot here lets the next call show a new dialog.
                    SyncDialogHolder.dialogRef = null;
                }
            };

            g_2 dialog = new g_2(builder);
            // Weak, so a dialog that is never dismissed can still be collected.
            SyncDialogHolder.dialogRef = new WeakReference<>(dialog);
            dialog.show();
        }
    }

}
