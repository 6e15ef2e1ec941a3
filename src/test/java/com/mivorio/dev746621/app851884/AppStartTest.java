/*
 * Checks the launch path end to end. The test resolves the launcher intent from the package
 * manager and starts that activity class under Robolectric. It compares the web view's loaded
 * address and the toolbar title with string resources. It then measures, lays out and draws the
 * window into a bitmap and saves that bitmap as a PNG. Native graphics mode is what makes the
 * drawn bitmap hold real pixels.
 */
package com.mivorio.dev746621.app851884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher does (the manifest's MAIN/LAUNCHER activity) and writes a picture of
 * its screen to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsOnTheWebScreenAndDrawsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage finds the MAIN/LAUNCHER activity in the manifest, so the test
        // follows the manifest rather than a fixed class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume and makes the activity visible, so its views and
        // its first load already exist.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        assertEquals(Website651904.class, main);
        WebView webView = activity.findViewById(R.id.webView1);
        assertEquals(context.getString(R.string.Website651904_webview_content), shadowOf(webView).getLastLoadedUrl());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(context.getString(R.string.Website651904_activity_title), toolbar.getTitle().toString());

        View root = activity.getWindow().getDecorView();
        // Nothing lays the window out during the test, so a fixed 480 by 800 size, matching the
        // bitmap, is measured and laid out before drawing.
        root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/start.png");
        // mkdirs creates target/screens when it is absent, because FileOutputStream does not
        // create directories.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A non-empty file shows that the PNG was written; its pixels are not compared.
        assertTrue(png.length() > 0);
    }
}
