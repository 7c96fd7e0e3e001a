package app.scene.manager;

import app.text.ScriptBuilder;
import n.d.c_2;

public class TransactionCompletedCallback implements c_2 {

    public final ViewProxyManager bridge;
    public final String transactionId;

    public TransactionCompletedCallback(ViewProxyManager bridge, String transactionId) {
        this.bridge = bridge;
        this.transactionId = transactionId;
    }

    /**
     * Ignores the result and reports the stored transaction id to the script side, with no
     * callback for the evaluation.
     */
    @Override
    public void a(Object result) {
        String script = ScriptBuilder.start("window.core.transactionCompleted('").append(this.transactionId).append("')").toString();
        this.bridge.evaluateScript(script, null);
    }
}
