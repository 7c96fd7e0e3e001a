/*
 * Declares an empty marker interface with no members to implement.
 */
package app.scene.manager;

public interface JsCallback {
}
