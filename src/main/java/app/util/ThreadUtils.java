/*
 * Holds shared executors and a main-thread handler. Runnables go either to the UI thread, running
 * inline when the caller is already on it, or to Android's serial AsyncTask executor. The
 * main-thread reference is cached lazily on the first UI dispatch.
 */
package app.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class ThreadUtils {
    public final static Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile static Thread mainThread;
    public static final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());
    /**
     * Its single thread is named single:thread-1 and runs at priority 10.
     */
    public static final ExecutorService backgroundExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("single", 10));

    public static class NamedThreadFactory implements ThreadFactory {
        public String namePrefix;
        public int priority;
        public int threadNumber;

        public NamedThreadFactory(String namePrefix, int priority) {
            this.namePrefix = namePrefix;
            this.threadNumber = 1;
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // The counter starts at 1 and increases with each thread, giving names such as
            // single:thread-1, then single:thread-2.
            thread.setName(String.format(Locale.ENGLISH, "%s:thread-%d", this.namePrefix, this.threadNumber++));
            thread.setPriority(this.priority);

            return thread;
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        // Concurrent first calls may both assign this, but each write stores the same main-looper
        // thread.
        if (mainThread == null) {
            mainThread = Looper.getMainLooper().getThread();
        }

        if (Thread.currentThread() == mainThread) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void runInBackground(Runnable runnable) {
        // Tasks run one at a time in submission order, in the same queue as other serial AsyncTask
        // work in the process.
        AsyncTask.SERIAL_EXECUTOR.execute(runnable);
    }

}
