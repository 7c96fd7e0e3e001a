package app.dialog;

import f.a.a.g_2;

import java.lang.ref.WeakReference;

/**
 * Single static slot for DeleteDialog. A new dialog replaces the old one.
 */
public class DeleteDialogHolder {

    /**
     * Null when no dialog is tracked.
     */
    public static WeakReference<g_2> dialogRef = null;

}
