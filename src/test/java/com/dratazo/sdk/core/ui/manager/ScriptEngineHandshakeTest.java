/*
 * Runs scripts in a J2V8 runtime whose global object is named window, in the way the script engine
 * does. setUp registers two Java callbacks as globals: getRawData returns a fixed JSON string, and
 * receivedFromJavascript appends its first two arguments to received. Each call therefore adds
 * exactly two entries, so the n-th call's tag sits at index 2n-2 and its value at 2n-1, which is
 * how the assertions index the list. tearDown releases the runtime after every test.
 */
package com.dratazo.sdk.core.ui.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ScriptExecutionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The script engine's handshake as PSCV8Manager drives it (PSCV8Manager itself does not compile
 * yet): globals registered on a "window" runtime, called synchronously from scripts.
 */
public class ScriptEngineHandshakeTest {

    V8 runtime;
    final List<Object> received = new ArrayList<>();

    @Before
    public void setUp() {
        // With the global object named window, scripts reach the registered methods both bare and
        // as window.getRawData().
        runtime = V8.createV8Runtime("window");
        runtime.registerJavaMethod(new JavaCallback() {
            public Object invoke(V8Object receiver, V8Array args) {
                // A JSON array with one object whose _id is p; the first test parses it in script
                // and builds p-2 from it.
                return "[{\"_id\":\"p\"}]";
            }
        }, "getRawData");
        runtime.registerJavaMethod(new JavaVoidCallback() {
            public void invoke(V8Object receiver, V8Array args) {
                // Arguments are kept as J2V8 returns them, and the tests check the Java type that
                // each JavaScript value arrives as.
                received.add(args.get(0));
                received.add(args.get(1));
            }
        }, "receivedFromJavascript");
    }

    @After
    public void tearDown() {
        // release(false) does not report handles left unreleased, such as the V8Function held in
        // received.
        runtime.release(false);
    }

    @Test
    public void callbackReturnsSynchronouslyAndValuesArriveAsJ2v8HandsThem() {
        // As ScriptExecutor wraps a script with a callback; the concatenation is a Rhino ConsString.
        runtime.executeVoidScript("receivedFromJavascript(\"t1\", JSON.parse(window.getRawData())[0]._id + '-' + 2);");
        // Four calls in one script put t2 to t4 at indexes 2 to 7; t4's argument is a function
        // that runs only when Java calls it.
        runtime.executeVoidScript("receivedFromJavascript('t2', undefined); receivedFromJavascript('t3', 1.5);"
                + "receivedFromJavascript('t4', function () { receivedFromJavascript('t5', 'later'); });");

        assertEquals("t1", received.get(0));
        assertEquals("p-2", received.get(1));
        // Index 3 holds the value of the t2 call, which was passed undefined.
        assertNull(received.get(3));
        assertEquals(1.5, ((Number) received.get(5)).doubleValue(), 0);
        ((V8Function) received.get(7)).call(null, null);
        // Calling the function stored at index 7 makes the t5 call synchronously, so its value is
        // already at index 9.
        assertEquals("later", received.get(9));
    }

    @Test
    public void scriptErrorRaisesV8ScriptExecutionExceptionAndRuntimeStaysUsable() {
        // Nothing defines window.core in this runtime, so reading instantiate from it throws, and
        // the message names instantiate.
        V8ScriptExecutionException error = assertThrows(V8ScriptExecutionException.class,
                () -> runtime.executeVoidScript("window.core.instantiate(undefined, {});"));
        assertTrue(error.getMessage(), error.getMessage().contains("instantiate"));
        // An unterminated string literal is a syntax error, and it surfaces as the same exception
        // type.
        assertThrows(V8ScriptExecutionException.class, () -> runtime.executeVoidScript("window.main('"));

        // After both failures the runtime still runs scripts and callbacks; this is the test's
        // first callback, so 'ok' lands at index 1.
        runtime.executeVoidScript("receivedFromJavascript('t', 'ok')");
        assertEquals("ok", received.get(1));
    }
}
