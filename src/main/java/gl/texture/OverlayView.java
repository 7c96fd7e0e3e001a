/*
 * Lets a caller change the image file a view displays.
 */
package gl.texture;

public interface OverlayView
{
    void setPath(String p);
}
