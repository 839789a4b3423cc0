package com.meldetec.gerakansenamkegel;

import android.content.Context;

/**
 * Stand-in for the ad service's configuration, which is not part of this project: no ad unit
 * is configured, so every banner id is 0.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public static int getBannerId(Context context) {
        return 0;
    }
}
