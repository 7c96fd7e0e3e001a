/*
 * Ignores the promise result and tells the JavaScript core that a transaction finished. An id "t1"
 * produces window.core.transactionCompleted('t1').
 */
package app.scene.manager;

import app.text.ScriptBuilder;
import org.jdeferred.DoneCallback;

public class TransactionCompletedCallback implements DoneCallback {

    public final ViewProxyManager bridge;
    public final String transactionId;

    public TransactionCompletedCallback(ViewProxyManager bridge, String transactionId) {
        this.bridge = bridge;
        this.transactionId = transactionId;
    }

    @Override
    public void onDone(Object result) {
        String script = ScriptBuilder.start("window.core.transactionCompleted('").append(this.transactionId).append("')").toString();
        this.bridge.evaluateScript(script, null);
    }
}
