package com.meldetec.gerakansenamkegel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * Starts the app's screens.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /**
     * Starts the activity of the intent; an intent that no activity takes is dropped.
     */
    public static void launch(Activity activity, Intent intent) {
        // A missing activity is only logged; the caller is not told that nothing started.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
