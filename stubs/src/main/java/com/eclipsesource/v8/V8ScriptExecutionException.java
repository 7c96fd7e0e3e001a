// Stand-in for J2V8's V8ScriptExecutionException (J2V8 ships only Android native libraries): what
// executeVoidScript and V8Function.call raise when the script fails (a syntax error, an uncaught
// JavaScript error, or a Java exception thrown by a callback it called).
package com.eclipsesource.v8;

public class V8ScriptExecutionException extends V8ScriptException {
    public V8ScriptExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
