package app.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app under Robolectric: starts the launcher activity the manifest
 * names, runs the main looper, starts each activity the app asks for, and reports every window
 * (activity or dialog) whose shown texts, images or progress bars change: its name and texts to
 * out, a PNG of it to pngs. Google Play's billing service, which the app binds to, is the stand-in
 * (it answers unpaid).
 */
public class AppHost {
    public final List<Activity> activities = new ArrayList<>();
    public final Map<String, List<String>> shown = new HashMap<>();
    private final Map<String, List<String>> seen = new HashMap<>();
    private final PrintStream out;
    private final File pngs;
    private int count;

    public AppHost(PrintStream out, File pngs) {
        this.out = out;
        this.pngs = pngs;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService());
    }

    /**
     * Installs the manifest's content providers, as Android does when the process starts, then
     * starts the launcher, or the activity the manifest opens the link with.
     */
    public Activity launch(Uri link) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(app.getPackageName());
        intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return start(intent);
    }

    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        activities.add(activity);
        return activity;
    }

    /** Runs the app for the given real time, or until done says so; its clock moves with it. */
    public void run(long millis, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                start(next);
            }
            for (Activity activity : activities) {
                if (!activity.isFinishing()) {
                    report(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
                }
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                report("Dialog", dialog.getWindow().getDecorView());
            }
            Thread.sleep(20);
        }
    }

    private void report(String name, View window) throws Exception {
        List<String> texts = new ArrayList<>();
        List<String> shows = new ArrayList<>();
        collect(window, texts, shows);
        if (shows.equals(seen.put(name, shows))) {
            return;
        }
        shown.put(name, texts);
        if (out != null) {
            out.println(name + ": " + texts);
        }
        if (pngs != null && window.getWidth() > 0 && window.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            pngs.mkdirs();
            File file = new File(pngs, String.format("%02d-%s.png", ++count, name));
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            if (out != null) {
                out.println("  " + file.getPath());
            }
        }
    }

    /** The visible texts, and what shows: those texts, images with a picture, progress bars. */
    private static void collect(View view, List<String> texts, List<String> shows) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
            shows.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            shows.add("image");
        } else if (view instanceof ProgressBar) {
            shows.add("progress");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, shows);
            }
        }
    }
}
