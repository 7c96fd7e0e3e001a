package com.dratazo.sdk.core.ui.manager;

import android.util.Log;

import com.eclipsesource.v8.V8ScriptException;

import app.scene.manager.ViewProxyManager;
import app.text.ScriptBuilder;

import java.util.UUID;

// Runs a script on the V8 thread; with a callback, the result comes back through receivedFromJavascript.
public class ScriptExecutor implements Runnable {

    public final String script;
    public final ViewProxyManager.ScriptCallback callback;
    public final PSCV8Manager manager;

    public ScriptExecutor(PSCV8Manager manager, ViewProxyManager.ScriptCallback callback, String script) {
        this.manager = manager;
        this.callback = callback;
        this.script = script;
    }

    @Override
    public void run() {
        String transactionId = null;
        try {
            if (callback == null) {
                // Without a callback, the script runs as a plain statement and its value is discarded.
                manager.runtime.executeVoidScript(script + ";");
            } else {
                // The script is wrapped as an argument, so it must be a single expression. For
                // example, a() becomes receivedFromJavascript("<uuid>", a());
                transactionId = UUID.randomUUID().toString();
                manager.pendingCallbacks.put(transactionId, callback);
                manager.runtime.executeVoidScript(ScriptBuilder.startJoined("receivedFromJavascript(\"", transactionId, "\", ")
                        .append(script).append(");").toString());
            }
        } catch (V8ScriptException e) {
            // A script error is logged and ends only this script, not the V8 thread.
            Log.e("ScriptExecutor", e.getMessage());
            if (transactionId != null) {
                manager.pendingCallbacks.remove(transactionId);
            }
        }
    }
}
