/*
 * Removes the host layer's animation view and clears the field; when the field is already null
 * nothing happens, so a second run does nothing.
 */
package app.camera.marker;

    public class ViewRemover implements Runnable
    {
        public final AnimationLayer host;
        public ViewRemover(AnimationLayer host)
        {
                this.host = host;
        }
        @Override
        public void run()
        {
                if (host.animationView != null)
                {
                        host.removeView(host.animationView);
                        host.animationView = null;
                }
        }
    }
