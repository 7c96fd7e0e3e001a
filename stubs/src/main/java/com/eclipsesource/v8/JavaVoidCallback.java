// Stand-in for J2V8's JavaVoidCallback (J2V8 ships only Android native libraries): a Java function
// that the script calls and that returns undefined to it.
package com.eclipsesource.v8;

public interface JavaVoidCallback {
    void invoke(V8Object receiver, V8Array parameters);
}
