/*
 * Walks the app's real launch path and reports each screen instead of asserting. The launcher
 * intent comes from the package manager, each started intent is built into a live activity, and
 * the main looper's clock is advanced so that posted and delayed work runs. For every screen it
 * prints the visible texts, hints and loaded web URLs and draws the window into a PNG; native
 * graphics mode makes that drawing produce real pixels.
 */
package com.teltetro.directchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (not part of the test run):
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Launches the manifest's launcher activity, taps Start as a first-time user and prints each
 * screen's texts, saving a PNG of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = open(launch);
        // Advances the main looper's clock by 2 seconds, so work the first screen posts with a
        // delay of up to that long runs before it is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        show("1-splash", splash);

        splash.findViewById(R.id.layoutStart).performClick();
        // Robolectric only records the started intent; open() turns it into a running activity.
        Activity main = open(shadowOf(splash).getNextStartedActivity());
        show("2-main-direct-message", main);

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // Lets the tab switch and the page change settle before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show("3-main-whats-web", main);
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent must name its component; an implicit intent would fail here.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity to resumed, and visible() attaches its window, so the views are
        // laid out and have a size to draw.
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Needs a laid-out decor view; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(root);
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so none of it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            // A WebView renders nothing here, so its last loaded URL is printed instead.
            System.out.println("   [web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint, so the hint is printed in its place.
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("   " + shown);
            }
        }
        if (view instanceof ViewPager) {
            // Only the shown page (both pages are built at once, in page order).
            ViewPager pager = (ViewPager) view;
            printTexts(pager.getChildAt(pager.getCurrentItem()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
