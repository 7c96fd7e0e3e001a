package app.camera.marker;

/**
 * Holds a host layer and a tag; adds no behaviour of its own.
 */
public class ActionBinding implements vendor.animation.Binding
{

        public final String tag;
		
        public final AnimationLayer host;
        public ActionBinding(AnimationLayer host, String tag)
        {
                this.host = host;
                this.tag = tag;
        }
}
