package com.meldetec.gerakansenamkegel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the main looper until work done on background threads has come back to it. */
final class MainLooper {

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 seconds, before giving up.
        for (int i = 0; (i < 1000) && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling after each sleep delivers the results that background threads posted to the
            // main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so a last-round success still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Collects the broadcasts of these actions, as the main looper delivers them. */
    static List<Intent> receive(Context context, String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent carrying the default category matches only a filter that has it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Runs on the main looper, so the list fills only while the looper is idled.
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
