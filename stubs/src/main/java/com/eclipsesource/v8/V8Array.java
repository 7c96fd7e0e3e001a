// Stand-in for J2V8's V8Array (J2V8 ships only Android native libraries), as the app uses it: the
// arguments of a call between Java and the Rhino runtime of V8.
package com.eclipsesource.v8;

public class V8Array {
    final V8 runtime;
    final Object[] items;

    V8Array(V8 runtime, Object[] items) {
        this.runtime = runtime;
        this.items = items;
    }

    /** The item as J2V8 hands it: String, Number, Boolean, V8Function, V8Object, or null (null, undefined, missing). */
    public Object get(int index) {
        return index < items.length ? runtime.toJava(items[index]) : null;
    }
}
