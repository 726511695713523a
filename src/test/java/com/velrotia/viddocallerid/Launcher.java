/*
 * Finds the launcher activity from the manifest, starts it with the same intent a launcher would
 * send, waits for posted work and draws its window to a PNG file. The test has no assertions; it
 * passes if the app starts and draws.
 */
package com.velrotia.viddocallerid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would: the MAIN/LAUNCHER activity from the manifest, then writes
 * its window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launcher {
    @Test
    public void start() throws Exception {
        // Asks for MAIN/LAUNCHER within the app's own package only.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match, and fails here if the manifest declares no launcher activity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // Sets the component on the intent, so the activity receives the same intent a launcher
        // would deliver.
        Activity activity = Robolectric.buildActivity(start, main.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        // Twenty rounds of idling and sleeping 50 ms, about 1 s in all, let work from other
        // threads reach the main looper and run.
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        View window = activity.getWindow().getDecorView();
        // The qualifiers give 360x640 dp at xxhdpi, which is 3x, so the bitmap is 1080x1920
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist; try-with-resources closes the stream even if
        // compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + info.activityInfo.name + "; its window is in target/screenshot.png");
    }
}
