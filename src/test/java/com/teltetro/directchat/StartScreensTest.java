/*
 * Robolectric tests for the app's launch screens: the splash screen, the notification-click mapper
 * and the delete prompt dialog. The mapper reads the "click_type" and "click_value" extras. It
 * either forwards to the splash or main screen, or finishes without starting anything. The
 * `mapped` and `route` helpers build that intent and capture whatever the mapper forwards. The
 * first-time flag in `GCMPreferences` decides whether the splash waits for a start button or
 * forwards at once. The first-run test relies on that flag being at its default, while the
 * later-run test clears it itself.
 */
package com.teltetro.directchat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import app.fcm.GCMPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    /**
     * Application from Robolectric's runtime, used to build intents, read and write preferences,
     * grant permissions and resolve strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null argument leaves that extra out entirely rather than storing an empty value, so tests
     * can cover a missing type or value.
     */
    private static Intent mapped(String type, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapperActivity.class);
        if (type != null) {
            intent.putExtra("click_type", type);
        }
        if (value != null) {
            intent.putExtra("click_value", value);
        }
        return intent;
    }

    /**
     * Runs the mapper through its full lifecycle and requires it to finish during setup. Returns
     * the one activity it started, or null when it started none; for example,
     * `route(mapped("share", "x"))` returns null.
     */
    private static Intent route(Intent intent) {
        Activity mapper = Robolectric.buildActivity(MapperActivity.class, intent).setup().get();
        assertTrue(mapper.isFinishing());
        return shadowOf(mapper).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsStartButtonThatOpensMain() {
        // `visible()` attaches the views so the later click reaches the start layout.
        SplashActivityV3 splash = Robolectric.buildActivity(SplashActivityV3.class).setup().visible().get();
        View start = splash.findViewById(R.id.layoutStart);
        // Advances the main looper clock by seven seconds so delayed work runs. On first run the
        // start button must then be shown while nothing has been launched, because the splash
        // waits for the user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.VISIBLE, start.getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The click opens main, finishes the splash and clears the first-time flag.
        start.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertFalse(new GCMPreferences(app).isFirsttime());
    }

    @Test
    public void laterRunShowsLogoAndOpensMainWithTheClickExtras() {
        // Clearing the flag before the splash is built sends it down the direct path.
        new GCMPreferences(app).setFirstTime(false);
        Intent launch = new Intent(app, SplashActivityV3.class)
                .putExtra("click_type", "url").putExtra("click_value", "https://example.com/news");
        SplashActivityV3 splash = Robolectric.buildActivity(SplashActivityV3.class, launch).setup().get();

        // On later runs the logo is shown and the other image hidden, and the splash forwards
        // immediately, copying the click extras into the main intent.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.Logo).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.imageView).getVisibility());
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("url", main.getStringExtra("click_type"));
        assertTrue(splash.isFinishing());

        // Main is fed the exact intent the splash produced, so the url click reaches it; on setup
        // it starts a VIEW intent for the click value.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent browser = shadowOf(mainScreen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/news"), browser.getData());
        // Takes main through the rest of its lifecycle so it is torn down inside this test.
        mainScreen.pause().stop().destroy();
    }

    @Test
    public void mapperRoutesUrlAndDeeplinkClicks() {
        // A url click goes to the splash with "click_value" passed through unchanged.
        Intent url = route(mapped("url", "https://example.com/a"));
        assertEquals(SplashActivityV3.class.getName(), url.getComponent().getClassName());
        assertEquals("https://example.com/a", url.getStringExtra("click_value"));

        // "_splash_launch" reaches the splash without click extras, "gcm_applaunch" goes straight
        // to main, and "gcm_rateapp" reaches the splash keeping both extras.
        Intent splash = route(mapped("deeplink", "_splash_launch"));
        assertEquals(SplashActivityV3.class.getName(), splash.getComponent().getClassName());
        assertNull(splash.getStringExtra("click_type"));

        assertEquals(MainActivity.class.getName(), route(mapped("deeplink", "gcm_applaunch")).getComponent().getClassName());

        Intent rate = route(mapped("deeplink", "gcm_rateapp"));
        assertEquals(SplashActivityV3.class.getName(), rate.getComponent().getClassName());
        assertEquals("deeplink", rate.getStringExtra("click_type"));
        assertEquals("gcm_rateapp", rate.getStringExtra("click_value"));
    }

    @Test
    public void mapperFinishesWithoutBothExtrasOrOnOtherTypes() {
        // In each case the mapper still finishes but starts nothing: missing value, missing type,
        // a type other than url or deeplink, and an unrecognised deeplink value.
        assertNull(route(mapped("url", null)));
        assertNull(route(mapped(null, "gcm_applaunch")));
        assertNull(route(mapped("share", "x")));
        assertNull(route(mapped("deeplink", "gcm_unknown")));
    }

    @Test
    public void promptOkDeletesTheFile() throws Exception {
        // A real temporary file, so the deletion can be checked on disk.
        File image = File.createTempFile("status", ".jpg");
        Intent intent = new Intent(app, ShowAdsDialog.class)
                .putExtra("dialogtext", "Delete this image?").putExtra("pathdel", image.getAbsolutePath());
        ShowAdsDialog dialog = Robolectric.buildActivity(ShowAdsDialog.class, intent).setup().visible().get();
        // The "dialogtext" extra becomes the header, and "pathdel" names the file that OK deletes.
        assertEquals("Delete this image?", ((TextView) dialog.findViewById(R.id.text_prompt_header)).getText().toString());

        dialog.findViewById(R.id.ok_btn).performClick();
        assertFalse(image.exists());
        // Deleting shows the `image_delete` string as a toast and closes the dialog.
        assertEquals(app.getString(R.string.image_delete), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void promptCrossAndRemoveAdsClose() {
        // Built without extras; the cross alone closes it.
        ShowAdsDialog crossed = Robolectric.buildActivity(ShowAdsDialog.class).setup().get();
        crossed.findViewById(R.id.cross_image).performClick();
        assertTrue(crossed.isFinishing());

        ShowAdsDialog removeAds = Robolectric.buildActivity(ShowAdsDialog.class).setup().get();
        removeAds.findViewById(R.id.remove_Ads).performClick();
        assertTrue(removeAds.isFinishing());
        // Toast state is kept per test, so null means neither click in this test showed one.
        assertNull(ShadowToast.getLatestToast());
    }
}
