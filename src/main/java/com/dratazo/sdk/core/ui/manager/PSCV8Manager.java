/*
 * Runs a V8 JavaScript runtime on its own high-priority HandlerThread and connects it to the
 * view-proxy scene kept by ViewProxyManager. The constructor posts a task to that thread that
 * creates the runtime, registers a console object and the global Java callbacks, and then
 * evaluates js/v8.js from the assets. evaluateScript queues ScriptExecutor runs on the same
 * handler, so the runtime is only touched from that one thread, in the order work was posted. When
 * JavaScript calls in, some callbacks answer at once on the V8 thread, while others post their
 * view work to the main looper or the scheduled executor. A script evaluated with a callback
 * reports back through receivedFromJavascript, matched by transaction id in pendingCallbacks, and
 * release tears the runtime down on the same thread.
 */
package com.dratazo.sdk.core.ui.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import androidx.annotation.Keep;

import org.apache.commons.io.IOUtils;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ScriptException;
import com.dratazo.sdk.core.ui.activity.webview.PSCWebViewActivity;

import app.animation.AnimationManager;
import app.scene.core.Element;
import app.scene.manager.AnimateAllRunnable;
import app.scene.manager.CoreInstantiateCallback;
import app.scene.manager.TransactionCompletedCallback;
import app.scene.manager.TriggerEventRunnable;
import app.scene.manager.ViewProxyManager;
import app.stub.StubProvider;
import dratazo.sync.UrlConfig;
import app.util.AppContext;
import app.util.DeviceInfo;
import app.util.JsonUtils;
import app.util.ThreadUtils;
import app.text.ScriptBuilder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

public class PSCV8Manager extends ViewProxyManager {

    /**
     * Null until the posted constructor task creates it, and null again after release. Scripts
     * posted before creation still find it set, because the handler runs its messages in posting
     * order.
     */
    public V8 runtime = null;
    public HandlerThread handlerThread;
    public Handler handler;
    /**
     * Filled by ScriptExecutor and emptied by receivedFromJavascriptCallback, both on the handler
     * thread. The plain HashMap relies on that single thread for its consistency.
     */
    public HashMap<String, ScriptCallback> pendingCallbacks = new HashMap<>();

    public PSCV8Manager(String projectId, String projectJsonString, EventListener listener) {
        super(projectId, projectJsonString, listener);

        // The thread is named after the project id. It must be started before getLooper, which
        // blocks until the looper exists and returns null for a thread that is not alive.
        handlerThread = new HandlerThread(projectId, Process.THREAD_PRIORITY_URGENT_DISPLAY);
        handlerThread.start();

        this.handler = new Handler(handlerThread.getLooper());

        // Creation is posted instead of done inline because a J2V8 runtime is locked to the thread
        // that creates it. All later scripts and callbacks therefore run on handlerThread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Passing "window" as the global alias lets scripts reach globals as window.main
                // and window.core, which the callbacks below rely on.
                runtime = V8.createV8Runtime("window");
                runtime.add("devicePixelRatio", 1);

                // Register console functions
                Console console = new Console();
                // The Java handle is released right after add. The runtime keeps its own reference
                // to the JavaScript object, so console stays usable from scripts.
                V8Object v8Console = new V8Object(runtime);
                runtime.add("console", v8Console);
                // Each console method takes exactly one String, matching the signatures on
                // Console, which J2V8 finds by reflection.
                v8Console.registerJavaMethod(console, "log", "log", new Class<?>[]{String.class});
                v8Console.registerJavaMethod(console, "err", "err", new Class<?>[]{String.class});
                v8Console.release();

                // Register java to javascript callbacks
                runtime.registerJavaMethod(receivedFromJavascriptCallback, "receivedFromJavascript");
                // getRawData, getCurrentWorldIndex and getProperty are JavaCallbacks and return a
                // value to JavaScript. Every other registered global is a JavaVoidCallback and
                // returns undefined.
                runtime.registerJavaMethod(getRawDataCallback, "getRawData");
                runtime.registerJavaMethod(windowLoadedCallback, "windowLoaded");
                runtime.registerJavaMethod(transactionCallback, "transaction");
                runtime.registerJavaMethod(coreInstantiatedCallback, "coreInstantiated");
                runtime.registerJavaMethod(coreInitializedCallback, "coreInitialized");
                runtime.registerJavaMethod(resourceUrlsRetrievedCallback, "resourceUrlsRetrieved");
                runtime.registerJavaMethod(worldCreatedCallback, "worldCreated");
                runtime.registerJavaMethod(worldClearedCallback, "worldCleared");
                runtime.registerJavaMethod(killAnimateCallback, "killAnimate");
                runtime.registerJavaMethod(goToViewCallback, "goToView");
                runtime.registerJavaMethod(openUrlCallback, "openUrl");
                runtime.registerJavaMethod(getCurrentWorldIndexCallback, "getCurrentWorldIndex");
                runtime.registerJavaMethod(changeLanguageCallback, "changeLanguage");
                runtime.registerJavaMethod(createProxyCallback, "createProxy");
                runtime.registerJavaMethod(addProxyCallback, "addProxy");
                runtime.registerJavaMethod(removeProxyCallback, "removeProxy");
                runtime.registerJavaMethod(loadCallback, "load");
                runtime.registerJavaMethod(unloadCallback, "unload");
                runtime.registerJavaMethod(clearCallback, "clear");
                runtime.registerJavaMethod(callMethodCallback, "callMethod");
                runtime.registerJavaMethod(setPropertyCallback, "setProperty");
                runtime.registerJavaMethod(getPropertyCallback, "getProperty");
                runtime.registerJavaMethod(addEventListenerCallback, "addEventListener");
                runtime.registerJavaMethod(removeEventListenerCallback, "removeEventListener");
                runtime.registerJavaMethod(animateAllCallback, "animateAll");
                runtime.registerJavaMethod(animateCallback, "animate");
                // Browser timers are replaced by handler.postDelayed, so timed callbacks run on
                // this same V8 thread.
                runtime.registerJavaMethod(setTimeoutCallback, "setTimeout");

                // try-with-resources closes the asset stream whether or not evaluation throws.
                try (InputStream scriptStream = AppContext.getApplication().getAssets().open("js/v8.js")) {
                    // This runs after every global is registered, so v8.js can call them while it
                    // is being evaluated. If loading fails, the error is logged and the runtime
                    // stays up without v8.js.
                    runtime.executeVoidScript(IOUtils.toString(scriptStream, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    Log.e("PSCV8Manager", "js/v8.js", e);
                }
            }
        });
    }

    @Override
    public void evaluateScript(String script, ScriptCallback callback) {
        if (handler != null) {
            handler.post(new ScriptExecutor(this, callback, script));
        }
    }

    @Override
    public void release() {
        // Runtime teardown is posted rather than done at once, so any scripts already queued on
        // the handler still run against a live runtime before it is freed.
        super.release();

        if (runtime != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The false argument tells J2V8 not to report leaked handles while
                        // releasing.
                        runtime.release(false);
                    } catch (Exception ex) {
                        StubProvider.getStub();
                    }

                    runtime = null;
                    // The thread quits only after the runtime is gone, and later posts to the quit
                    // looper are dropped.
                    handlerThread.quit();
                    handler = null;
                }
            });
        } else if (handlerThread != null) {
            // This branch also covers release being called before the creation task has run. quit
            // discards that pending task, so the runtime is never created.
            handlerThread.quit();
            handler = null;
        }
    }

    public JavaVoidCallback setTimeoutCallback = new JavaVoidCallback() {
        // For example, setTimeout(f, 250) runs f on the V8 thread after 250 ms. Nothing is
        // returned to JavaScript, so there is no timer id.
        public void invoke(final V8Object receiver, final V8Array args) {
            // The first argument must be a function and the second a number, or the casts throw
            // inside the callback.
            final V8Function runnable = (V8Function) args.get(0);
            final Number delay = (Number) args.get(1);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The function is called with no receiver and no arguments. A script error
                        // is logged, and the handle is still released afterwards.
                        runnable.call(null, null);
                    } catch (V8ScriptException e) {
                        Log.e("PSCV8Manager", e.getMessage());
                    }
                    if (runnable != null) {
                        try {
                            runnable.release();
                        } catch (Exception e) {
                            StubProvider.getStub();
                        }
                    }
                }
            }, delay.longValue());
        }
    };

    public JavaVoidCallback receivedFromJavascriptCallback = new JavaVoidCallback() {
        // Called by the wrapper that ScriptExecutor builds, with the transaction id and the value
        // of the wrapped script.
        public void invoke(final V8Object receiver, final V8Array args) {
            final String transactionId = (String) args.get(0);
            final Object object = args.get(1);

            ScriptCallback callback = pendingCallbacks.get(transactionId);
            if (callback != null) {
                // Only string results are delivered as they are. A script that evaluates to a
                // number or an object reaches the callback as null.
                if (object instanceof String) {
                    callback.onResult((String) object);
                } else {
                    callback.onResult(null);
                }

                // Removing the entry after delivery makes each id fire at most once. An id that is
                // unknown or already used is ignored.
                pendingCallbacks.remove(transactionId);
            }
        }
    };

    public JavaVoidCallback windowLoadedCallback = new JavaVoidCallback() {
        // Starts the core by calling window.main(host, dataHost, popeyeHost, folderId, x, y). For
        // example, with the two device values 1080 and 1920, isPortrait gives x=1080, y=1920, and
        // otherwise x=1920, y=1080. The strings go inside single quotes unescaped, so none of them
        // may contain a quote or backslash.
        public void invoke(final V8Object receiver, final V8Array args) {
            Point windowSize;
            if (isPortrait) {
                windowSize = new Point(Math.min(DeviceInfo.screenHeightFlag, DeviceInfo.lowMemFlag), Math.max(DeviceInfo.screenHeightFlag, DeviceInfo.lowMemFlag));
            } else {
                windowSize = new Point(Math.max(DeviceInfo.screenHeightFlag, DeviceInfo.lowMemFlag), Math.min(DeviceInfo.screenHeightFlag, DeviceInfo.lowMemFlag));
            }

            // The string result of window.main goes to a CoreInstantiateCallback built on this
            // manager.
            evaluateScript(ScriptBuilder.finish(ScriptBuilder.start("window.main('")
                    .append(UrlConfig.getHost()).append("', '")
                    .append(UrlConfig.getDataHost()).append("', '")
                    .append(UrlConfig.getPopeyeHost()).append("', '")
                    .append(folderId).append("', ")
                    .append(windowSize.x).append(", "),
                    windowSize.y, ")"), new CoreInstantiateCallback(PSCV8Manager.this));
        }
    };

    public JavaCallback getRawDataCallback = new JavaCallback() {
        // Returns the inherited projectJson unchanged, as the value of the JavaScript getRawData()
        // call.
        public Object invoke(final V8Object receiver, final V8Array args) {
            return projectJson;
        }
    };

    public JavaVoidCallback transactionCallback = new JavaVoidCallback() {
        // Receives a JSON array of {functionName, args} entries and a transaction id. The array is
        // parsed on the V8 thread, and the entries are applied in array order in a single
        // UI-thread task.
        public void invoke(final V8Object receiver, final V8Array args) {
            final String json = (String) args.get(0);
            final String transactionId = (String) args.get(1);

            // If the JSON does not parse, nothing runs and transactionCompleted is never sent for
            // this id.
            final ArrayList<HashMap<String, Object>> functions = JsonUtils.fromJson(json, ArrayList.class);

            if (functions != null) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Promise> observableList = new ArrayList<>();

                        // Each entry needs a functionName. Names that match none of the branches
                        // are skipped without effect.
                        for (HashMap<String, Object> function : functions) {
                            String functionName = (String) function.get("functionName");
                            ArrayList arguments = (ArrayList) function.get("args");
                            Promise observable = null;

                            if (functionName.equals("createProxy")) {
                                // Only createProxy produces a Promise, so only createProxy entries
                                // can delay the completion of the transaction.
                                observable = createViewProxy((String) arguments.get(0), (HashMap<String, Object>) arguments.get(1));
                            } else if (functionName.equals("addProxy")) {
                                // Inside a transaction the arguments are already decoded from the
                                // outer JSON. The separate callbacks below instead receive nested
                                // structures as JSON strings.
                                reparentView((String) arguments.get(0), (String) arguments.get(1), (Number) arguments.get(2));
                            } else if (functionName.equals("removeProxy")) {
                                addChildView((String) arguments.get(0), (String) arguments.get(1));
                            } else if (functionName.equals("load")) {
                                String viewId = (String) arguments.get(0);
                                Element viewProxy = viewProxies.get(viewId);
                                if (viewProxy != null) {
                                    viewProxy.resume();
                                }
                            } else if (functionName.equals("unload")) {
                                String viewId = (String) arguments.get(0);
                                Element viewProxy = viewProxies.get(viewId);
                                if (viewProxy != null) {
                                    viewProxy.stop();
                                }
                            } else if (functionName.equals("clear")) {
                                removeViewProxyOnMain((String) arguments.get(0));
                            } else if (functionName.equals("callMethod")) {
                                invokeMethod((String) arguments.get(0), (String) arguments.get(1), (ArrayList) arguments.get(2));
                            } else if (functionName.equals("setProperty")) {
                                setProperty((String) arguments.get(0), (String) arguments.get(1), arguments.get(2));
                            } else if (functionName.equals("getProperty")) {
                                getProperty((String) arguments.get(0), (String) arguments.get(1));
                            } else if (functionName.equals("addEventListener")) {
                                String viewId = (String) arguments.get(0);
                                String eventName = (String) arguments.get(1);

                                Element viewProxy = viewProxies.get(viewId);
                                if (viewProxy != null) {
                                    viewProxy.runOnEvent(eventName, new TriggerEventRunnable(PSCV8Manager.this, viewId, eventName));
                                }
                            } else if (functionName.equals("removeEventListener")) {
                                String viewId = (String) arguments.get(0);
                                String eventName = (String) arguments.get(1);

                                Element viewProxy = viewProxies.get(viewId);
                                if (viewProxy != null) {
                                    viewProxy.removeEventListener(eventName);
                                }
                            } else if (functionName.equals("animateAll")) {
                                String viewId = (String) arguments.get(0);
                                // Here params is already a decoded list, whereas
                                // animateAllCallback parses its second argument from a JSON
                                // string.
                                ArrayList<HashMap<String, Object>> params = (ArrayList<HashMap<String, Object>>) arguments.get(1);
                                Number duration = (Number) arguments.get(2);

                                AnimateAllRunnable animateAllRunnable =
                                        new AnimateAllRunnable(PSCV8Manager.this, params, duration, viewId);
                                // Animations run on the shared scheduled executor, not on the UI
                                // thread that processes the rest of the transaction.
                                ThreadUtils.scheduledExecutor.execute(animateAllRunnable);

                            } else if (functionName.equals("animate")) {
                                throw new RuntimeException("PSCManager: animate not implemented");
                            }

                            if (observable != null) {
                                observableList.add(observable);
                            }
                        }

                        if (observableList.isEmpty()) {
                            // Completion is sent from the UI thread through evaluateScript, which
                            // posts it to the V8 thread. The transaction id goes inside single
                            // quotes unescaped.
                            evaluateScript("window.core.transactionCompleted('" + transactionId + "')", null);
                        } else {
                            // When observables exist, completion for transactionId is left to
                            // TransactionCompletedCallback, once all of them are done.
                            new DefaultDeferredManager().when(observableList.toArray(new Promise[observableList.size()]))
                                    .done(new TransactionCompletedCallback(PSCV8Manager.this, transactionId));
                        }
                    }
                });
            }
        }
    };

    public JavaVoidCallback coreInstantiatedCallback = new JavaVoidCallback() {
        // Runs window.core.initialize() as a fire-and-forget script. It is queued behind whatever
        // script is currently running on the V8 thread.
        public void invoke(final V8Object receiver, final V8Array args) {
            evaluateScript("window.core.initialize()", null);
        }
    };

    public JavaVoidCallback coreInitializedCallback = new JavaVoidCallback() {
        // The JSON payload is decoded into a map and passed to the inherited eventListener
        // directly on the V8 thread.
        public void invoke(final V8Object receiver, final V8Array args) {
            final String json = (String) args.get(0);
            HashMap<String, Object> response = JsonUtils.fromJson(json, HashMap.class);
            eventListener.onEvent(response);
        }
    };

    public JavaVoidCallback resourceUrlsRetrievedCallback = new JavaVoidCallback() {
        public void invoke(final V8Object receiver, final V8Array args) {

        }
    };

    public JavaVoidCallback worldCreatedCallback = new JavaVoidCallback() {
        public void invoke(final V8Object receiver, final V8Array args) {
            String worldId = (String) args.get(0);
        }
    };

    public JavaVoidCallback worldClearedCallback = new JavaVoidCallback() {
        public void invoke(final V8Object receiver, final V8Array args) {
        }
    };

    public JavaVoidCallback killAnimateCallback = new JavaVoidCallback() {
        public void invoke(final V8Object receiver, final V8Array args) {
            String element = (String) args.get(0);
            // Stores true under the element id in the inherited animationFlags map. A repeated
            // call for the same id just overwrites the entry.
            StubProvider.getStub();
            animationFlags.put(element, true);
        }
    };

    public JavaVoidCallback goToViewCallback = new JavaVoidCallback() {
        // selectWorld is called directly on the V8 thread, not posted to the main looper. Without
        // an activity the call does nothing.
        public void invoke(final V8Object receiver, final V8Array args) {
            String viewId = (String) args.get(0);
            if (activity != null) {
                activity.selectWorld(viewId);
            }
        }
    };

    public JavaVoidCallback openUrlCallback = new JavaVoidCallback() {
        // A null url is ignored. Otherwise PSCWebViewActivity.openUrl is called from the V8
        // thread.
        public void invoke(final V8Object receiver, final V8Array args) {
            String url = (String) args.get(0);
            if (url != null) {
                PSCWebViewActivity.openUrl(url);
            }
        }
    };

    public JavaCallback getCurrentWorldIndexCallback = new JavaCallback() {
        // Returns 0 when there is no activity or folderView. The int is boxed and reaches
        // JavaScript as a number.
        public Object invoke(final V8Object receiver, final V8Array args) {
            int selectedIndex = 0;
            if (activity != null && activity.folderView != null) {
                selectedIndex = activity.folderView.getCurrentPosition();
            }
            return selectedIndex;
        }
    };

    public JavaVoidCallback changeLanguageCallback = new JavaVoidCallback() {
        // Scripts go to folderState.v8Manager, not necessarily this runtime. The order is
        // changeLanguage, then LANGUAGE_CHANGED to every world of each displayed folder, then to
        // backId and masterId. For example, viewFolderIds ["a","b"] with worldIds
        // {"a":["w1","w2"]} triggers w1 and w2, and b is skipped. The language goes inside single
        // quotes unescaped.
        public void invoke(final V8Object receiver, final V8Array args) {
            // The language may be null, and it is then inserted as the text null in every script
            // below.
            String language = (String) args.get(0);

            if (activity != null) {
                ((ViewProxyManager) activity.folderState.v8Manager)
                        .evaluateScript(ScriptBuilder.join("window.core.changeLanguage('", language, "');"), null);

                // Notify every world of the displayed folders
                ArrayList viewFolderIds = (ArrayList) activity.folderState.data.get("viewFolderIds");
                // The for loop runs only when both viewFolderIds and worldIds are present in the
                // folder state data. backId and masterId are sent regardless of that check.
                HashMap worldIds = (HashMap) activity.folderState.data.get("worldIds");
                if (viewFolderIds != null && worldIds != null) {
                    for (int i = 0; i < viewFolderIds.size(); i++) {
                        ArrayList folderWorldIds = (ArrayList) worldIds.get(viewFolderIds.get(i));
                        if (folderWorldIds != null) {
                            for (Object worldId : folderWorldIds) {
                                ((ViewProxyManager) activity.folderState.v8Manager).evaluateScript(
                                        "window.core.triggerEvent('" + worldId + "', 'LANGUAGE_CHANGED', ['" + language + "'])", null);
                            }
                        }
                    }
                }

                ((ViewProxyManager) activity.folderState.v8Manager).evaluateScript(
                        ScriptBuilder.start("window.core.triggerEvent('").append(activity.folderState.data.get("backId"))
                                .append("', 'LANGUAGE_CHANGED', ['").append(language).append("'])").toString(), null);
                ((ViewProxyManager) activity.folderState.v8Manager).evaluateScript(
                        ScriptBuilder.start("window.core.triggerEvent('").append(activity.folderState.data.get("masterId"))
                                .append("', 'LANGUAGE_CHANGED', ['").append(language).append("'])").toString(), null);
            }
        }
    };

    public JavaVoidCallback createProxyCallback = new JavaVoidCallback() {
        // The properties are parsed on the V8 thread, but the proxy is created later, on the main
        // looper. A loadCallback call made directly after this one runs on the V8 thread and may
        // look up viewProxies before the proxy exists.
        public void invoke(final V8Object receiver, final V8Array args) {
            final String dummyViewId = (String) args.get(0);
            final HashMap<String, Object> properties = JsonUtils.fromJson((String) args.get(1), HashMap.class);

            // Each call makes a new Handler, but every one posts to the main looper's single
            // queue. This keeps createProxy, addProxy, removeProxy, callMethod and setProperty
            // work in the order JavaScript issued it.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    createViewProxy(dummyViewId, properties);
                }
            });
        }
    };

    public JavaVoidCallback addProxyCallback = new JavaVoidCallback() {
        // The arguments are two view ids and a numeric index, passed on the main looper to
        // reparentView in that order.
        public void invoke(final V8Object receiver, final V8Array args) {
            final String otherViewId = (String) args.get(0);
            final String thisViewId = (String) args.get(1);
            final Number index = (Number) args.get(2);

            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    reparentView(otherViewId, thisViewId, index);
                }
            });
        }
    };

    public JavaVoidCallback removeProxyCallback = new JavaVoidCallback() {
        // The two view ids are passed in the same order to addChildView on the main looper, as in
        // the removeProxy branch of a transaction.
        public void invoke(final V8Object receiver, final V8Array args) {
            final String otherViewId = (String) args.get(0);
            final String thisViewId = (String) args.get(1);
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    addChildView(otherViewId, thisViewId);
                }
            });
        }
    };

    public JavaVoidCallback loadCallback = new JavaVoidCallback() {
        // Unlike the posting callbacks, this looks up viewProxies and resumes the proxy at once on
        // the V8 thread. An unknown id is ignored.
        public void invoke(final V8Object receiver, final V8Array args) {
            String viewId = (String) args.get(0);

            Element viewProxy = viewProxies.get(viewId);
            if (viewProxy != null) {
                viewProxy.resume();
            }

        }
    };

    public JavaVoidCallback unloadCallback = new JavaVoidCallback() {
        // Runs at once on the V8 thread and stops the proxy if the id is known. Otherwise it does
        // nothing.
        public void invoke(final V8Object receiver, final V8Array args) {
            String viewId = (String) args.get(0);

            Element viewProxy = viewProxies.get(viewId);
            if (viewProxy != null) {
                viewProxy.stop();
            }

        }
    };

    public JavaVoidCallback clearCallback = new JavaVoidCallback() {
        public void invoke(final V8Object receiver, final V8Array args) {
            // Removal is handed straight to removeViewProxyOnMain, with no lookup here.
            String viewId = (String) args.get(0);
            removeViewProxyOnMain(viewId);
        }
    };

    public JavaVoidCallback callMethodCallback = new JavaVoidCallback() {
        public void invoke(final V8Object receiver, final V8Array args) {
            final String viewId = (String) args.get(0);
            final String methodName = (String) args.get(1);
            // The method arguments arrive as a JSON string. If it does not parse, the call is
            // dropped without reaching invokeMethod.
            final ArrayList<Object> params =
                    JsonUtils.fromJson((String) args.get(2), ArrayList.class);

            if (params != null) {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        invokeMethod(viewId, methodName, params);
                    }
                });
            }
        }
    };

    public JavaVoidCallback setPropertyCallback = new JavaVoidCallback() {
        public void invoke(final V8Object receiver, final V8Array args) {
            final String viewId = (String) args.get(0);
            final String propertyName = (String) args.get(1);
            // The value arrives as JSON text and is decoded on the V8 thread before being posted.
            // The property is then set on the main looper.
            final Object propertyValue =
                    JsonUtils.fromJson((String) args.get(2), Object.class);

            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    setProperty(viewId, propertyName, propertyValue);
                }
            });
        }
    };

    public JavaCallback getPropertyCallback = new JavaCallback() {
        // Runs synchronously on the V8 thread so that a value can be returned. A non-null value is
        // converted with JsonUtils.toJsEval, and a missing value returns null.
        public Object invoke(final V8Object receiver, final V8Array args) {
            final String viewId = (String) args.get(0);
            final String propertyName = (String) args.get(1);

            Object value = getProperty(viewId, propertyName);

            if (value != null) {
                return JsonUtils.toJsEval(value);
            }

            return null;
        }
    };

    public JavaVoidCallback addEventListenerCallback = new JavaVoidCallback() {
        // The listener is registered on the V8 thread. When the event fires, TriggerEventRunnable
        // is given this manager, the view id and the event name. An unknown id is ignored.
        public void invoke(final V8Object receiver, final V8Array args) {
            final String viewId = (String) args.get(0);
            final String eventName = (String) args.get(1);

            Element viewProxy = viewProxies.get(viewId);
            if (viewProxy != null) {
                viewProxy.runOnEvent(eventName, new TriggerEventRunnable(PSCV8Manager.this, viewId, eventName));
            }
        }
    };

    public JavaVoidCallback removeEventListenerCallback = new JavaVoidCallback() {
        // Removes the listener for the event name from a known proxy. An unknown id is ignored.
        public void invoke(final V8Object receiver, final V8Array args) {
            final String viewId = (String) args.get(0);
            final String eventName = (String) args.get(1);

            Element viewProxy = viewProxies.get(viewId);
            if (viewProxy != null) {
                viewProxy.removeEventListener(eventName);
            }
        }
    };

    public JavaVoidCallback animateAllCallback = new JavaVoidCallback() {
        // The arguments are the id, a JSON string holding a list of parameter maps, and a
        // duration. If the JSON does not parse, nothing is scheduled.
        public void invoke(final V8Object receiver, final V8Array args) {
            final String id = (String) args.get(0);
            final ArrayList<HashMap<String, Object>> params =
                    JsonUtils.fromJson((String) args.get(1), ArrayList.class);
            final Number duration = (Number) args.get(2);

            if (params != null) {
                AnimateAllRunnable animateAllRunnable =
                        new AnimateAllRunnable(PSCV8Manager.this, params, duration, id);
                ThreadUtils.scheduledExecutor.execute(animateAllRunnable);
            }
        }
    };

    public JavaVoidCallback animateCallback = new JavaVoidCallback() {
        public void invoke(final V8Object receiver, final V8Array args) {
            // The four arguments are the source id, the target id, a JSON object of animation
            // lists, and a numeric duration.
            final String fromId = (String) args.get(0);
            final String toId = (String) args.get(1);
            final String json = (String) args.get(2);
            final Number duration = (Number) args.get(3);

            final HashMap<String, ArrayList<HashMap>> params = JsonUtils.fromJson(json, HashMap.class);
            if (params != null) {
                // The animations are built on the V8 thread, and only driving them is posted to
                // the main looper. With nothing to animate, startAnimations has already reported
                // the end. As in AnimateAllRunnable, cancelAll runs once the animation has ended,
                // unless that end was not final.
                final AnimationManager animationManager = startAnimations(fromId, toId, params, duration);
                if (animationManager != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // endAll runs before the listener is added, so any end that endAll
                            // itself causes cannot reach the cancelAll check below.
                            animationManager.endAll();
                            animationManager.getAnimator().addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (!animationManager.started) {
                                        animationManager.cancelAll();
                                    }
                                }
                            });
                            animationManager.start();
                        }
                    });
                }
            }
        }
    };

    public static class Console {

        @Keep
        public void log(String message) {
            // Script output is logged under the tag console, at info level for log and at error
            // level for err.
            Log.i("console", message);
        }

        @Keep
        public void err(String message) {
            Log.e("console", message);
        }
    }

}
