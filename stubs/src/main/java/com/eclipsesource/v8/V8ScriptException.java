// Stand-in for J2V8's V8ScriptException (J2V8 ships only Android native libraries): the common type
// of the errors a script raises while it is compiled or run.
package com.eclipsesource.v8;

public class V8ScriptException extends RuntimeException {
    public V8ScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
