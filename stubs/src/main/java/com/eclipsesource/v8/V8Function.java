// Stand-in for J2V8's V8Function (J2V8 ships only Android native libraries): a script function that
// Java calls on the runtime's thread.
package com.eclipsesource.v8;

import org.mozilla.javascript.Function;

public class V8Function extends V8Object {

    V8Function(V8 runtime, Function function) {
        super(runtime, function);
    }

    /** A null receiver calls the function on the global object; null parameters pass none. */
    public Object call(V8Object receiver, V8Array parameters) {
        return runtime.run((Function) object, receiver == null ? runtime.object : receiver.object,
                parameters == null ? new Object[0] : parameters.items);
    }
}
