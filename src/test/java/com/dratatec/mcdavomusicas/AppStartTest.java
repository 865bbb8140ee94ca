/*
 * Robolectric test that asks the package manager for this app's launcher activities. For each one
 * it registers the audio and cache services as bindable, builds the activity through setup and
 * runs what the screen started. It then lays the window out at 480 by 800, checks that the visible
 * text includes the activity's title and saves the drawn frame as a PNG named after the activity
 * class.
 */
package com.dratatec.mcdavomusicas;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start: each launcher entry opened from its launcher intent, as Android would, with
 * what its window shows printed and drawn to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherEntriesOpenTheirScreens() throws Exception {
        // setPackage limits the query to this app's activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Fails when the manifest has no launcher entry, so the loop below can't pass by doing
        // nothing.
        assertTrue(entries.size() > 0);
        for (ResolveInfo entry : entries) {
            // A new runner and fresh service bindings are set up for each entry, before its
            // activity is built.
            ServiceRunner runner = new ServiceRunner();
            ServiceRunner.bindable(AudioService.class, "com.dratatec.mcdavomusicas.audio.action.START");
            ServiceRunner.bindable(AudioCacheService.class);
            Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            Activity screen = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            // Android would run the playlist managers the screen starts.
            runner.run(java.util.Collections.emptyMap());
            ServiceRunner.idle();
            View window = screen.getWindow().getDecorView();
            // Without measure and layout every view would have zero size, and the PNG would be
            // blank.
            window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 480, 800);
            StringBuilder texts = new StringBuilder(entry.activityInfo.name + ":");
            collectTexts(window, texts);
            System.out.println(texts);
            // Passes when any visible TextView, the action bar's title among them, contains the
            // activity's title.
            assertTrue(texts.toString().contains(screen.getTitle()));

            Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // Relative to the working directory; mkdirs does nothing when the folder already
            // exists.
            File folder = new File(System.getProperty("user.dir"), "target/screens");
            folder.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(folder, screen.getClass().getSimpleName() + ".png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is INVISIBLE or GONE is skipped with its whole subtree, so text inside a
        // hidden container never counts. TextViews with empty text add nothing either.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
