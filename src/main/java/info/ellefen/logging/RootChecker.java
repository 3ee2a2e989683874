package info.ellefen.logging;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted: an su binary in one of the usual places, or a system built
 * with test keys.
 */
public final class RootChecker {
    private RootChecker() { }

    /** The usual places of the su binary. */
    private static final String[] SU_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/sbin/su",
            "/vendor/bin/su",
            "/su/bin/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/system/bin/failsafe/su",
            "/system/sd/xbin/su",
    };

    /**
     * Returns true on the first hit. Only the existence of a file is checked; nothing is run.
     */
    public static boolean isRooted() {
        String tags = Build.TAGS;
        // Build.TAGS can be null. The check for the tag comes before any file access.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
