// Stand-in for J2V8's V8Object (J2V8 ships only Android native libraries): a JavaScript object of the
// Rhino runtime in V8, with the members the app calls: values and Java functions put on it.
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class V8Object {
    V8 runtime;
    final Scriptable object;

    V8Object(V8 runtime, Scriptable object) {
        this.runtime = runtime;
        this.object = object;
    }

    public V8Object(V8 v8) {
        this(v8, v8.context.newObject(v8.object));
    }

    public V8Object add(String key, int value) {
        object.put(key, object, value);
        return this;
    }

    public V8Object add(String key, V8Object value) {
        object.put(key, object, value.object);
        return this;
    }

    public V8Object registerJavaMethod(JavaCallback callback, String jsFunctionName) {
        object.put(jsFunctionName, object, new Callback(runtime, callback, null));
        return this;
    }

    public V8Object registerJavaMethod(JavaVoidCallback callback, String jsFunctionName) {
        object.put(jsFunctionName, object, new Callback(runtime, null, callback));
        return this;
    }

    /** Calls receiver's public method of that name and parameter types; String parameters get the argument as a script string. */
    public V8Object registerJavaMethod(final Object receiver, String javaMethodName, String jsFunctionName, final Class<?>[] parameterTypes) {
        final Method method;
        try {
            method = receiver.getClass().getMethod(javaMethodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
        return registerJavaMethod(new JavaCallback() {
            public Object invoke(V8Object self, V8Array parameters) {
                Object[] values = new Object[parameterTypes.length];
                for (int i = 0; i < values.length && i < parameters.items.length; i++) {
                    values[i] = parameterTypes[i] == String.class ? Context.toString(parameters.items[i]) : parameters.get(i);
                }
                try {
                    return method.invoke(receiver, values);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }, jsFunctionName);
    }

    /** Handles are not counted here: nothing to free. */
    public void release() {
    }

    /** A global function that runs a Java callback synchronously on the runtime's thread. */
    static class Callback extends BaseFunction {
        final V8 runtime;
        final JavaCallback callback;
        final JavaVoidCallback voidCallback;

        Callback(V8 runtime, JavaCallback callback, JavaVoidCallback voidCallback) {
            this.runtime = runtime;
            this.callback = callback;
            this.voidCallback = voidCallback;
            setParentScope(runtime.object);
            setPrototype(ScriptableObject.getFunctionPrototype(runtime.object));
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            V8Object receiver = new V8Object(runtime, thisObj);
            V8Array parameters = new V8Array(runtime, args);
            if (voidCallback != null) {
                voidCallback.invoke(receiver, parameters);
                return Undefined.instance;
            }
            Object result = callback.invoke(receiver, parameters);
            return result instanceof V8Object ? ((V8Object) result).object : result;
        }
    }
}
