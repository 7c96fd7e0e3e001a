// Stand-in for J2V8's JavaCallback (J2V8 ships only Android native libraries): a Java function that
// the script calls and that returns a value to it (a String, a Number, a Boolean, a V8Object or null).
package com.eclipsesource.v8;

public interface JavaCallback {
    Object invoke(V8Object receiver, V8Array parameters);
}
