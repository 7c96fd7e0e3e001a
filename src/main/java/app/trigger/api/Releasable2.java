/*
 * Declares one no-argument close method for implementers to release what they hold.
 */
package app.trigger.api;

public interface Releasable2 {
    public void close();
}
