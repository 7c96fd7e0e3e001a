/*
 * Marker type with no members; the scroll views cast listeners to View or SnapScrollLayout.
 */
package app.ui.scroll;

public interface ScrollViewListener {
}
