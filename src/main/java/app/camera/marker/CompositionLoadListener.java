/*
 * Finishes loading a layer's Lottie animation. When the composition arrives, it is put in the
 * host's animation view and the scene data's speed, loop and autoPlay settings are applied.
 * onLoaded runs afterwards whether or not a composition came back.
 */
package app.camera.marker;

import java.util.HashMap;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;

public class CompositionLoadListener implements LottieListener<LottieComposition>
{
        public final AnimationLayer host;
        public final java.lang.Object data;
        public final Runnable onLoaded;


        public CompositionLoadListener(AnimationLayer host, java.lang.Object data, Runnable onLoaded)
        {
                this.host = host;
                this.data = data;
                this.onLoaded = onLoaded;
        }
        @Override
        public void onResult(LottieComposition result)
        {
                LottieComposition composition = result;
                if (composition != null)
                {
                        host.animationView.setComposition(composition);
                        host.frameCount = (int) composition.getDurationFrames();
                        // data must be a HashMap holding a numeric speed and loop and a Boolean
                        // autoPlay; a missing key throws here.
                        host.setSpeed(((Number) ((HashMap) data).get("speed")).floatValue());
                        host.setRepeatCount(((Number) ((HashMap) data).get("loop")).intValue());
                        if ((Boolean) ((HashMap) data).get("autoPlay"))
                        {
                                host.play();
                        }
                }
                onLoaded.run();
        }
}
