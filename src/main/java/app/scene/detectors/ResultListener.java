/*
 * Callback that receives a network connectivity result from ReactiveNetwork.
 */
package app.scene.detectors;

import com.github.pwittchen.reactivenetwork.library.Connectivity;

public interface ResultListener {
    public void onResult(Connectivity result);
}
