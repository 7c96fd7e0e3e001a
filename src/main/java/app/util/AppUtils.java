package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCViewer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import viewer.core.ViewerImpl;

/**
 * Helpers shared by the whole app: resources, preferences, dates, maps, network and screen state.
 */
public class AppUtils {

    public static Drawable loadDrawable(int id) {
        return loadDrawable(id, false);
    }

    /**
     * @param mutate true to get a copy that can be tinted without touching other users of the
     *               same resource
     */
    public static Drawable loadDrawable(int id, boolean mutate) {
        Drawable drawable = ContextCompat.getDrawable(AppContext.getApplication(), id);
        if (drawable != null && mutate) {
            drawable = drawable.mutate();
        }
        return drawable;
    }

    /**
     * Callers tint the result, so it is mutated.
     */
    public static Drawable getDrawable(int id) {
        return loadDrawable(id, true);
    }

    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tints every item icon, then the overflow button once it is laid out.
     */
    public static void tintMenuIcons(Activity activity, Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = icon.mutate();
                item.setIcon(icon);
            }
            tintDrawable(icon, color);
        }
        activity.getWindow().getDecorView().post(new ButtonTintTask(activity, color));
    }

    /**
     * @return the action bar's overflow button, or null when the window shows none
     */
    public static ImageButton findOverflowMenuButton(Activity activity) {
        return findOverflowMenuButton(activity.getWindow().getDecorView());
    }

    private static ImageButton findOverflowMenuButton(View view) {
        if (view instanceof ImageButton && view.getClass().getSimpleName().equals("OverflowMenuButton")) {
            return (ImageButton) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageButton button = findOverflowMenuButton(group.getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * The activity the app's tracker saw last (null while none is started or resumed).
     */
    public static Activity getForegroundActivity() {
        return ((ViewerImpl) PSCViewer.getInstance()).activityTracker.activity;
    }

    /**
     * @return the colour value of the named colour resource, 0 when there is none
     */
    public static int getColorByName(String name) {
        Context context = AppContext.getApplication();
        int id = context.getResources().getIdentifier(name, "color", context.getPackageName());
        return id != 0 ? ContextCompat.getColor(context, id) : 0;
    }

    /**
     * @return the named string resource, null when there is none
     */
    public static String getStringByName(String name) {
        Context context = AppContext.getApplication();
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }

    /**
     * One preferences file holds every value written through putPref.
     */
    private static SharedPreferences getPreferences() {
        return AppContext.getApplication().getSharedPreferences("psc_prefs", Context.MODE_PRIVATE);
    }

    public static String getStringPref(String key) {
        return getStringPrefWithDefault(key, null);
    }

    public static String getStringPrefWithDefault(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static String readPreference(String key, String defaultValue) {
        return getStringPrefWithDefault(key, defaultValue);
    }

    public static void putPref(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void removePref(String key) {
        getPreferences().edit().remove(key).apply();
    }

    /**
     * @return the text shown for the error's type; a null error gets the text of Unknown
     */
    public static String getErrorMessage(PSCException exception) {
        PSCException.PSCExceptionType type = exception != null && exception.type != null
                ? exception.type : PSCException.PSCExceptionType.Unknown;
        return getStringByName("error_type_" + type.name());
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * @return the lowercase hex MD5 of the UTF-8 bytes, null when it can't be computed
     */
    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the files directory, without a trailing separator
     */
    public static String getFilesDirPath() {
        return AppContext.getApplication().getFilesDir().getAbsolutePath();
    }

    /**
     * @return the total size in bytes of every file under the folder
     */
    public static long getFolderSize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? getFolderSize(file) : file.length();
            }
        }
        return size;
    }

    /**
     * Reads an ISO-8601 date such as 2020-01-31T10:00:00.000Z or 2020-01-31T12:00:00+02:00.
     *
     * @return the time in milliseconds, 0 for null or an unreadable date
     */
    public static long parseIsoDate(String date) {
        if (date == null) {
            return 0;
        }
        // "Z" and "+hh:mm" become the "+hhmm" that the pattern letter Z reads.
        String text = date.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text).getTime();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * Finds a value whatever the key's style: the exact key, then its snake_case form (iconId ->
     * icon_id), then any key equal to it when case and underscores are ignored.
     */
    public static Object getMapValueAnyCase(Map map, String field) {
        if (map == null || field == null) {
            return null;
        }
        if (map.containsKey(field)) {
            return map.get(field);
        }
        String snake = field.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ENGLISH);
        if (map.containsKey(snake)) {
            return map.get(snake);
        }
        String plain = field.replace("_", "");
        for (Object key : map.keySet()) {
            if (key instanceof String && ((String) key).replace("_", "").equalsIgnoreCase(plain)) {
                return map.get(key);
            }
        }
        return null;
    }

    public static String getUriLastSegment(String uri) {
        return uri != null ? Uri.parse(uri).getLastPathSegment() : null;
    }

    /**
     * @return host and path of the link, an empty string for each part it lacks
     */
    public static String getHostAndPath(String uri) {
        Uri parsed = Uri.parse(uri != null ? uri : "");
        String host = parsed.getHost();
        String path = parsed.getPath();
        return (host != null ? host : "") + (path != null ? path : "");
    }

    /**
     * Tells whether a move from one position to another passes the value, bounds included, in
     * either direction. With repeat not 0 (-1 = endless) the positions run in a cycle from min to
     * max: a move longer than half the cycle went the short way round, through max and min, so it
     * covers [from, max] and [min, to].
     */
    public static boolean isInRangeLong(long value, long from, long to, long min, long max, int repeat) {
        long low = Math.min(from, to);
        long high = Math.max(from, to);
        if (repeat != 0 && (high - low) * 2 > max - min) {
            return (value >= high && value <= max) || (value >= min && value <= low);
        }
        return value >= low && value <= high;
    }

    /**
     * The same as isInRangeLong, for angles and other float positions.
     */
    public static boolean isInRangeFloat(float value, float from, float to, float min, float max, int repeat) {
        float low = Math.min(from, to);
        float high = Math.max(from, to);
        if (repeat != 0 && (high - low) * 2 > max - min) {
            return (value >= high && value <= max) || (value >= min && value <= low);
        }
        return value >= low && value <= high;
    }

    /**
     * Hides the system bars; they come back for a while on a swipe from the edge.
     */
    public static void setImmersiveMode(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * The keyboard brought the system bars back: hide them again.
     */
    public static void onKeyboardHidden(Activity activity) {
        setImmersiveMode(activity);
    }

    /**
     * Clears the image's pending load on the main thread.
     */
    public static void clearImage(ImageView imageView) {
        if (imageView != null) {
            ThreadUtils.runOnUiThread(new ImageClearTask(imageView));
        }
    }

    /**
     * @return the shader, 0 when it does not compile
     */
    public static int compileShaderGles2(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * @return the shader, 0 when it does not compile
     */
    public static int compileShaderGles3(int type, String source) {
        int shader = GLES30.glCreateShader(type);
        GLES30.glShaderSource(shader, source);
        GLES30.glCompileShader(shader);
        int[] status = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            GLES30.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Offers a single tap to the ancestors from the nearest up (the units, as gesture listeners),
     * until one handles it.
     */
    public static void dispatchSingleTapUp(MotionEvent event, ViewParent parent) {
        for (ViewParent p = parent; p != null; p = p.getParent()) {
            if (p instanceof GestureDetector.OnGestureListener && ((GestureDetector.OnGestureListener) p).onSingleTapUp(event)) {
                return;
            }
        }
    }
}
