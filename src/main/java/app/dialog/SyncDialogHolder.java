/*
 * Weak reference to the sync progress dialog being shown, or null.
 */
package app.dialog;

import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.ref.WeakReference;

public class SyncDialogHolder {

    public static WeakReference<MaterialDialog> dialogRef = null;

}
