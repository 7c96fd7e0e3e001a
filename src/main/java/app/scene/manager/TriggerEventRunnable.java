/*
 * Builds a window.core.triggerEvent call from the event name and its arguments string, each
 * wrapped in single quotes, and evaluates it with no callback. For example, "tap" with "x" gives
 * window.core.triggerEvent('tap', 'x').
 */
package app.scene.manager;

import app.text.ScriptBuilder;

public class TriggerEventRunnable implements Runnable {

    public final ViewProxyManager bridge;
    public final String eventName;
    public final String eventArgs;

    public TriggerEventRunnable(ViewProxyManager bridge, String eventName, String eventArgs) {
        this.bridge = bridge;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    @Override
    public void run() {
        String script = ScriptBuilder.start("window.core.triggerEvent('").append(this.eventName).append("', '").append(this.eventArgs).append("')").toString();
        this.bridge.evaluateScript(script, null);
    }
}
