/*
 * Launches the app under Robolectric the way the launcher would and checks the first screen: the
 * tab labels, and that exactly one WhatsNewActivity start was requested. Along the way it prints
 * every visible text and writes a PNG of the window, so a failure can be inspected from the
 * output.
 */
package com.mitarel.randomringtonesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import com.mitarel.randomringtonesmanager.newfeatures.WhatsNewActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does: the manifest's Application, then its MAIN/LAUNCHER activity
 * brought to resumed. Prints the screen's visible texts and writes target/main-screen.png.
 * The README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void mainScreenOpensWithTheDefaultPlaylistTabsAndAsksForWhatsNewOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This fails if the manifest names another Application class.
        assertTrue(app instanceof RRMApplication);
        // Resolving the launch intent through the package manager makes the test follow whatever
        // activity the manifest marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, post-create, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the main-thread tasks the activity posted while starting, so the views and the
        // queued activity starts reflect them.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        System.out.println("Screen " + launcher.getSimpleName() + " shows: " + texts);
        File png = new File("target/main-screen.png");
        // The bitmap takes its size from the layout done by setup, and NATIVE graphics mode makes
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist in the
        // working directory.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        TabLayout tabs = activity.findViewById(R.id.main_tablayout);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab uses a custom view whose label sits in the view with id text1.
            labels.add(String.valueOf(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.text1)).getText()));
        }
        assertEquals(Arrays.asList("Ringtones", "Default Notifications", "+"), labels);

        // The first queued start must be WhatsNewActivity and the next call must find none, so it
        // is requested exactly once.
        assertEquals(WhatsNewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so the recursion stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are collected in depth-first order, and empty ones are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
