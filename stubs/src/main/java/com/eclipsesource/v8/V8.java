// Stand-in for J2V8's V8 runtime (J2V8 ships only Android native libraries, which cannot load on the
// JVM): a Rhino (org.mozilla:rhino) runtime with the members the app calls. As with J2V8, one thread
// owns it: the Rhino Context is entered on the thread that creates the runtime and kept there until
// release, and callbacks run synchronously inside the script that calls them. The global object is
// the runtime itself, also reachable under the alias given (window).
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8 extends V8Object {
    final Context context;
    final Thread thread = Thread.currentThread();

    V8(Context context, ScriptableObject global) {
        super(null, global);
        this.context = context;
        this.runtime = this;
    }

    public static V8 createV8Runtime(String globalAlias) {
        Context context = Context.enter();
        context.setLanguageVersion(Context.VERSION_ES6);
        // Interpreted: no classes are generated at run time.
        context.setOptimizationLevel(-1);
        ScriptableObject global = context.initStandardObjects();
        global.put(globalAlias, global, global);
        return new V8(context, global);
    }

    /** Runs the script; its value is dropped. A script error raises V8ScriptExecutionException. */
    public void executeVoidScript(String script) {
        checkThread();
        try {
            context.evaluateString(object, script, "script", 1, null);
        } catch (V8ScriptException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new V8ScriptExecutionException(e.getMessage(), e);
        }
    }

    Object run(Function function, Scriptable receiver, Object[] args) {
        checkThread();
        try {
            return toJava(function.call(context, object, receiver, args));
        } catch (V8ScriptException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new V8ScriptExecutionException(e.getMessage(), e);
        }
    }

    /** A script value as J2V8 hands it to Java: strings (also Rhino's ConsString) as String, numbers as Number. */
    Object toJava(Object value) {
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Function) {
            return new V8Function(this, (Function) value);
        }
        if (value instanceof Scriptable) {
            return new V8Object(this, (Scriptable) value);
        }
        return null;
    }

    void checkThread() {
        if (Thread.currentThread() != thread) {
            throw new Error("Invalid V8 thread access");
        }
    }

    public void release(boolean reportMemoryLeaks) {
        checkThread();
        Context.exit();
    }
}
