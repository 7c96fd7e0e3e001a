package app.util;

/**
 * Callback notified with the result of an image load.
 */
public interface ImageCallback {}
