/*
 * Holds a weak reference to the error dialog currently shown, or null.
 */
package app.dialog;

import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.ref.WeakReference;

public class ErrorDialogHolder {

    public static WeakReference<MaterialDialog> dialogRef = null;

}
