package app.dialog;

import f.a.a.g_2;

import java.lang.ref.WeakReference;

/**
 * Single static slot for ErrorDialog. Only the latest dialog is tracked.
 */
public class ErrorDialogHolder {

    /**
     * Null when no dialog is tracked.
     */
    public static WeakReference<g_2> dialogRef = null;

}
