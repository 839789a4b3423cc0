package com.meldetec.gerakansenamkegel;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The platform's own wallpaper picker (Intent.ACTION_SET_WALLPAPER, with WallpaperManager since
 * API 5), for devices where no app takes Intent.ACTION_ATTACH_DATA.
 */
public final class WallpaperCompat {

    private WallpaperCompat() {
    }

    public static boolean isSupported() {
        // ECLAIR is API 5, the level from which the picker described above exists.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }

    public static boolean isAvailable() {
        return isSupported();
    }

    public static void launch(Context context) {
        // A chooser, so the user picks among every app that handles ACTION_SET_WALLPAPER.
        Intent chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
            context.getString(R.string.set_as_chooser_title));
        // The context need not be an activity, and starting an activity from any other context
        // needs NEW_TASK.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }
}
