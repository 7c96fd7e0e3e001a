/*
 * Holds a weak reference to the open channel-delete confirmation dialog, or null.
 */
package app.dialog;

import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.ref.WeakReference;

public class ChannelDeleteDialogHolder {

    public static WeakReference<MaterialDialog> dialogRef = null;

}
