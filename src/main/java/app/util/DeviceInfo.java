/*
 * Probes device capabilities and caches each answer in a static field: the largest EGL surface
 * width, the OpenGL ES level, the VM version and whether the device is a tablet. A value of -1
 * means not yet computed, so each probe runs only on its first call. canAllocate uses the VM check
 * and system memory info to gate allocations by priority. It keeps a running total of requested
 * bytes across calls.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;

import app.scene.core.Priority;
import app.stub.StubProvider;

import java.util.Objects;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * This class is used to Access some information about the current device.
 */
public class DeviceInfo {

    /**
     * Get the max capable texture size for the OpenGl capable of this
     * @return the max size
     */
    public static int getMaxTextureSize() {
        // The local maxTextureSize below shadows this static field, so the result is written back
        // through the class name.
        if (maxTextureSize == -1) {
            int maxTextureSize = 0;
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            egl.eglInitialize(display, version);
            int[] totalConfigurations = new int[1];
            // This first call, with a null array, only fills in the configuration count, which
            // sizes the array for the second call.
            egl.eglGetConfigs(display, null, 0, totalConfigurations);
            EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
            egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);
            int[] textureSize = new int[1];

            for (int i = 0; i < totalConfigurations[0]; i++) {
                // Reads each configuration's maximum pbuffer width and keeps the largest value
                // found.
                egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
                if (maxTextureSize < textureSize[0]) {
                    maxTextureSize = textureSize[0];
                }
            }

            egl.eglTerminate(display);
            // The stored value is never below 2048, even when no configuration reports a size.
            DeviceInfo.maxTextureSize = Math.max(maxTextureSize, 2048);
        }

        return DeviceInfo.maxTextureSize;
    }

    public static float density = -1;
    public static int tabletFlag = -1;
    public static int glEsVersion = -1;
    public static int maxTextureSize = -1;
    public static int screenHeightFlag = -1;
    public static long totalAllocated = 0;
    public static int lowMemFlag = -1;
    public static int vmFlag = -1;

    public static boolean canAllocate(long step, Priority priority) {
        ActivityManager activityManager = (ActivityManager) AppContext.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        Objects.requireNonNull(activityManager).getMemoryInfo(memoryInfo);

        // The step is added to the running total before any check, so it counts even when this
        // call returns false.
        totalAllocated += step;
        // The allowed headroom defaults to twice the system low-memory threshold in megabytes; for
        // example, a 128 MB threshold gives 256 MB.
        int allocationWindow = (int) (memoryInfo.threshold / 1048576L) * 2;

        long MB = 1048576L;

        long availableMegs = memoryInfo.availMem / MB;

        long percentUsed = (memoryInfo.totalMem - memoryInfo.availMem) / MB;
        long currentStepMegs = step / MB;

        // Progress is reported to the stub, with total memory and the memory left after this step,
        // before the decision is made.
        StubProvider.getStub().loadProgress(priority, memoryInfo.totalMem / MB, availableMegs - currentStepMegs);

        // Calls return false while the running total of requested memory is above 30 MB.
        if (totalAllocated / MB > 30) {
            return false;
        }

        // Immediate requests need only the threshold itself as headroom; other priorities go on
        // only when isVmV2 holds.
        if (priority == Priority.IMMEDIATE) {
            allocationWindow = (int) (memoryInfo.threshold / MB);
        } else if (!isVmV2()) {   // White-listed devices are those that are Android VM 2
            return false;
        }

        // Example: with 1000 MB free, a 10 MB step and a 256 MB window, 990 >= 256, so the
        // allocation is allowed.
        return availableMegs - currentStepMegs >= allocationWindow;
    }

    /**
     * Check if device can handle OpenGL ES 3.0
     *
     * @return Boolean
     */
    public static boolean supportsOpenGlEs3() {
        if (DeviceInfo.glEsVersion == -1) {
            try {
                ActivityManager activityManager =
                        (ActivityManager) AppContext.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
                    // reqGlEsVersion packs the major version into the upper 16 bits, so ES 3.0 is
                    // 0x00030000.
                    if (configurationInfo.reqGlEsVersion != ConfigurationInfo.GL_ES_VERSION_UNDEFINED) {
                        DeviceInfo.glEsVersion = configurationInfo.reqGlEsVersion;
                    } else {
                        // An undefined version, a missing service or any exception records 1,
                        // which makes the method return false.
                        DeviceInfo.glEsVersion = 1;
                    }
                } else {
                    DeviceInfo.glEsVersion = 1;
                }
            } catch (Exception e) {
                DeviceInfo.glEsVersion = 1;
            }
        }

        return !(DeviceInfo.glEsVersion < 0x00030000);
    }

    public static Boolean isVmV2() {
        // Check if the device is android VM v2
        if (vmFlag == -1) {
            String vmVersion = System.getProperty("java.vm.version");
            // ART reports a java.vm.version starting with 2, while Dalvik reports a lower number.
            vmFlag = (vmVersion != null && vmVersion.startsWith("2")) ? 1 : 0;
        }
        return (vmFlag == 1);
    }

    /**
     * Check if the current device is a phone
     *
     * @return Boolean
     */
    public static boolean isPhone() {
        return !isTablet();
    }

    /**
     * Check if the current device is a tablet
     *
     * @return Boolean
     */
    public static boolean isTablet() {
        if (DeviceInfo.tabletFlag == -1) {
            Context context = AppContext.getApplication();
            DeviceInfo.tabletFlag = 0;
            if (context != null) {
                // A device counts as a tablet only when its screen layout is large or bigger and
                // its smallest width is at least 600 dp.
                boolean isLargeScreen = (context.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) >=
                        Configuration.SCREENLAYOUT_SIZE_LARGE;
                if (isLargeScreen) {
                    try {
                        int smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
                        if (smallestScreenWidthDp >= 600) {
                            DeviceInfo.tabletFlag = 1;
                        }
                    } catch (Exception e) {
                        // If reading the smallest width throws, a large layout alone is taken as a
                        // tablet.
                        DeviceInfo.tabletFlag = 1;
                    }
                }
            }
        }

        return (DeviceInfo.tabletFlag == 1);
    }

}
