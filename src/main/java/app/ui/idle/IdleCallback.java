package app.ui.idle;

/**
 * A marker interface with no methods. KeyboardListener casts the callback it is given to
 * PSCProjectFolderActivity.
 */
public interface IdleCallback {
}
