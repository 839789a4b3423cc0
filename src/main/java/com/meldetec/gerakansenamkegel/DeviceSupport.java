package com.meldetec.gerakansenamkegel;

import android.os.Build;

/**
 * What the device the app runs on allows.
 */
public final class DeviceSupport {

    private DeviceSupport() {
    }

    /**
     * Amazon's Fire OS devices do not let apps change the wallpaper.
     */
    public static boolean isWallpaperRestricted() {
        // The name is compared without case, so "AMAZON" also matches.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
