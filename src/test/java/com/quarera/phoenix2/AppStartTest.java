/*
 * Starts the activity named by the package manager's launch intent, the same way the launcher
 * does. It draws that activity's window into a PNG and checks the sign-on views, the device
 * address, the PLU image path and that Picasso is available. NATIVE graphics mode makes drawing
 * into the bitmap render the views.
 */
package com.quarera.phoenix2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the app as the launcher does, from the manifest's MAIN/LAUNCHER activity, and writes the screen it shows
 * to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /** Draws the activity's window into a PNG file. */
    static void writePng(Activity activity, String file) throws Exception {
        View view = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so this needs an activity already laid
        // out by setup().
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void launcherShowsTheSignOnScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();     // again, with the storage mounted as on a device
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent's component, so the test follows whatever the
        // manifest declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        writePng(activity, "target/app-start.png");

        assertNotNull(activity.findViewById(R.id.clerk_code));
        assertNotNull(activity.findViewById(R.id.sign_on));
        assertEquals("00:a1:b2:c3:d4:e5", App.getDeviceAddress());
        App.getPreferences().edit().putBoolean("plu_image", true).commit();
        // With plu_image on and storage mounted, the image folder is the package name under
        // external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), app.getPackageName()).getPath(), App.getPluImagePath());
        assertNotNull(Picasso.get());
    }
}
