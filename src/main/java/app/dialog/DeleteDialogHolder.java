/*
 * Holds a weak reference to the open delete confirmation dialog, or null.
 */
package app.dialog;

import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.ref.WeakReference;

public class DeleteDialogHolder {

    public static WeakReference<MaterialDialog> dialogRef = null;

}
