/*
 * Launches the app's launcher activity in Robolectric with native graphics, waits until every
 * visible thumbnail in the grid has loaded, then draws the whole window into a bitmap and saves it
 * as a PNG. The activity class comes from the package manager's launch intent rather than being
 * named in code, so it follows whichever activity the manifest declares as the launcher.
 */
package com.meldetec.gerakansenamkegel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric as the launcher would and writes its screen to
 * target/screen.png. No test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The intent the home screen would use to open this package.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Resolves the component's class name to a class so Robolectric can build that activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Waits until no grid child has a thumbnail ImageView without a drawable; children outside
        // the screen are not checked.
        MainLooper.idleUntil(() -> {
            for (int i = 0; i < recycler.getChildCount(); i++) {
                if (((ImageView) recycler.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });

        View screen = activity.getWindow().getDecorView();
        // Sized to the decor view, so the picture covers the whole window, action bar included.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
