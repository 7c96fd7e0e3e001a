/*
 * Checks that ThreadUtils.runOnUiThread runs a task at once when called on the main thread, but
 * queues it when called from another thread, so it runs only when the main looper is idled.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {

    @Test
    public void runOnUiThreadRunsInlineOnMainAndPostsFromOtherThreads() throws Exception {
        List<String> order = new ArrayList<>();
        ThreadUtils.runOnUiThread(() -> order.add("inline"));
        order.add("after inline");

        Thread worker = new Thread(() -> ThreadUtils.runOnUiThread(() -> order.add("posted")));
        worker.start();
        worker.join();
        order.add("before idle");
        // The posted task runs only here, which is why it comes after before idle even though the
        // worker had already finished.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("inline", "after inline", "before idle", "posted"), order);
        assertTrue(ThreadUtils.mainThread == Looper.getMainLooper().getThread());
    }
}
