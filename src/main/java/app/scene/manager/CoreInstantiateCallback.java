/*
 * Ignores the script result and evaluates window.core.instantiate with the device's OpenGL ES 3
 * support and screen density. These are passed as a literal object, for example {
 * supportOpenGLES3: true, screenDensity: ... }.
 */
package app.scene.manager;

import app.text.ScriptBuilder;
import app.util.DeviceInfo;

public class CoreInstantiateCallback extends ViewProxyManager.ScriptCallback {

    public final ViewProxyManager bridge;
    public CoreInstantiateCallback(ViewProxyManager bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onResult(String payload) {
        String script = ScriptBuilder.start("window.core.instantiate(undefined, { supportOpenGLES3: ")
                .append(DeviceInfo.supportsOpenGlEs3())
                .append(", screenDensity: ").append(DeviceInfo.density)
                .append(" })").toString();

        this.bridge.evaluateScript(script, null);
    }
}
