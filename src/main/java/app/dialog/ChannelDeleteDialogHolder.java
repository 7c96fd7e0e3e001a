package app.dialog;

import f.a.a.g_2;

import java.lang.ref.WeakReference;

/**
 * One static slot shared by every ChannelDeleteDialog. Only the last dialog shown is tracked.
 */
public class ChannelDeleteDialogHolder {

    /**
     * Null when no dialog is tracked.
     */
    public static WeakReference<g_2> dialogRef = null;

}
