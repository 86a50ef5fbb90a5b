/*
 * Checks library rules outside the builder's main flow, each test starting from reset static
 * state. It covers an AdUnit round trip through a Parcel, the cache's expiry of old JSON files and
 * its limit on stored images, and routing of library log lines to a class given to setLogger. It
 * also checks the precedence Utility.getResolvedAction applies between the action, card and
 * builder. Finally it checks the Intent OpenAppOrBrowserFromUrl builds for each action type,
 * including for null input.
 */
package in.mitenex.library.echoAdUnits;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;

import in.mitenex.library.echoAdUnits.builder.EchoAdUnitBuilder;
import in.mitenex.library.echoAdUnits.builder.MultiCardUnitBuilder;
import in.mitenex.library.echoAdUnits.model.Action;
import in.mitenex.library.echoAdUnits.model.AdUnit;
import in.mitenex.library.echoAdUnits.model.Card;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        AdUnitTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void adUnitSurvivesAParcelWithItsCardsAndActions() throws Exception {
        EchoAdUnitBuilder builder = new EchoAdUnitBuilder().with(app).setJson(EchoAdUnitBuilderTest.JSON);
        assertNull(AdUnitTestSupport.load(builder));
        builder.start();
        AdUnit unit = shadowOf(app).getNextStartedActivity().getParcelableExtra("adUnit");

        // The write must be followed by rewinding to position 0, or createFromParcel would read
        // from the end of the data. The parcel is recycled only after reading.
        Parcel parcel = Parcel.obtain();
        unit.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AdUnit copy = AdUnit.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("Offers", copy.getToolbarTitle());
        Card card = copy.getCards().get(0);
        assertEquals("Winter sale", card.getContentTitle());
        assertEquals("com.shop", card.getBannerAction().getTargetAppPackageName());
        assertEquals("2", card.getBannerAction().getPostbackParameters().get("b"));
        assertEquals("Second", copy.getCards().get(1).getContentTitle());
        assertEquals("https://example.com/blog", copy.getWebViewCards().get(0).getWebViewUrl());
        assertEquals("https://example.com/help", copy.getWebViewActions().get(0).getAction().getUrl());
    }

    /**
     * Writes a minimal JSON body and backdates the file's modification time, which is how the
     * cache judges a file's age.
     */
    private static File aged(File dir, String name, long ageMillis) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"ver\": 1}");
        }
        file.setLastModified(System.currentTimeMillis() - ageMillis);
        return file;
    }

    @Test
    public void cacheKeepsTheNewestUpToItsLimitAndDropsExpiredFiles() throws Exception {
        // AdUnitCache finds JSON by key as a file name under cacheDir/json.
        File jsonDir = new File(app.getCacheDir(), "json");
        // A file three days old is dropped and deleted on read, while one a minute old is
        // returned; the expiry cutoff lies somewhere between these two ages.
        File expired = aged(jsonDir, "expired", 3L * 24 * 60 * 60 * 1000);
        File fresh = aged(jsonDir, "fresh", 60 * 1000);
        AdUnitCache cache = AdUnitCache.getInstance(app);
        assertNull(cache.getJson("expired"));
        assertFalse(expired.exists());
        assertEquals("{\"ver\": 1}", cache.getJson("fresh"));
        assertTrue(fresh.exists());

        // With a limit of 2, images a (3 s old), b (2 s old) and c are added. Adding c exceeds the
        // limit, so a, the oldest by modification time, is deleted. Backdating avoids ties when
        // all three files are written in the same millisecond.
        cache.setImageCachingLimit(2);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        File oldest = cache.addImage(bitmap, "a");
        oldest.setLastModified(System.currentTimeMillis() - 3000);
        cache.addImage(bitmap, "b").setLastModified(System.currentTimeMillis() - 2000);
        cache.addImage(bitmap, "c");
        assertNull(cache.getImage("a"));
        assertFalse(oldest.exists());
        assertNotNull(cache.getImage("b"));
        assertNotNull(cache.getImage("c"));
    }

    /**
     * Mirrors the static Log and LogException signatures that setLogger is handed. Each line is
     * stored as level/tag: message, so the test can match one exact string.
     */
    public static class CallerLog {
        static final List<String> LINES = Collections.synchronizedList(new ArrayList<String>());

        public static void Log(String level, String tag, String msg) {
            LINES.add(level + "/" + tag + ": " + msg);
        }

        public static void LogException(String tag, Exception e) {
            LINES.add("x/" + tag + ": " + e);
        }
    }

    @Test
    public void setLoggerRoutesTheLibrarysLinesToTheCallersClass() throws Exception {
        EchoAdUnitBuilder.setLogger(CallerLog.class);
        // Starting with no JSON loaded means the unit is not ready, which the library logs at
        // level e under the EchoAdUnitBuilder tag.
        new EchoAdUnitBuilder().with(app).start();
        assertTrue(CallerLog.LINES.contains("e/EchoAdUnitBuilder: start: AdUnit not ready"));
    }

    @Test
    public void resolvedActionTakesFlaggedValuesThenCardThenBuilder() {
        MultiCardUnitBuilder builder = new MultiCardUnitBuilder()
                .setPostbackUrls(new ArrayList<>(Arrays.asList("http://builder")))
                .setTargetAppPackageName("com.builder")
                .setActionType(Action.URL_ACTION_TYPE_BROWSER_LINK);
        Card card = new Card();
        HashMap<String, String> cardParams = new HashMap<>();
        cardParams.put("card", "1");
        card.setPostbackParameters(cardParams);
        Action own = new Action("https://own", 0);
        own.setLaunchParameters(new HashMap<>(Collections.singletonMap("l", "own")));
        own.setUseLaunchParams(true);
        own.setPostbackUrls(new ArrayList<>(Arrays.asList("http://own-unused")));

        // Traced result: the URL comes from own, but own's type 0 is replaced by the builder's
        // BROWSER_LINK. Launch params come from own because its flag is set. Postback URLs come
        // from the builder, since own never turned on usePostbackUrls. Params come from the card,
        // and the target package from the builder.
        Action resolved = Utility.getResolvedAction(own, new Action("https://fallback", 1), builder, card, null);
        assertEquals("https://own", resolved.getUrl());
        assertEquals(Action.URL_ACTION_TYPE_BROWSER_LINK, resolved.getUrlActionType());
        assertEquals("own", resolved.getLaunchParameters().get("l"));
        assertEquals(Arrays.asList("http://builder"), resolved.getPostbackUrls());
        assertEquals("1", resolved.getPostbackParameters().get("card"));
        assertEquals("com.builder", resolved.getTargetAppPackageName());

        // With no own action the fallback is resolved instead; with neither, the result is null.
        assertEquals("https://fallback", Utility.getResolvedAction(null, new Action("https://fallback", 1), builder, card, null).getUrl());
        assertNull(Utility.getResolvedAction(null, null, builder, card, null));
    }

    @Test
    public void openAppOrBrowserFollowsTheActionType() {
        PackageInfo target = new PackageInfo();
        target.packageName = "com.shop";
        // Installing the package makes the shadow PackageManager report com.shop as present.
        shadowOf(app.getPackageManager()).installPackage(target);

        Action deepLink = new Action("shop://item/7", Action.URL_ACTION_TYPE_DEEP_LINK);
        deepLink.setTargetAppPackageName("com.shop");
        deepLink.setUseTargetApp(true);
        Utility.OpenAppOrBrowserFromUrl(app, deepLink);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("shop://item/7"), opened.getData());
        assertEquals("com.shop", opened.getPackage());
        // NEW_TASK is required because the activity is started from the Application context rather
        // than an Activity.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        deepLink.setTargetAppPackageName("com.missing");
        Utility.OpenAppOrBrowserFromUrl(app, deepLink);
        // When the target package is not installed, the intent is sent without a package, so any
        // handler of the URL may take it.
        assertNull(shadowOf(app).getNextStartedActivity().getPackage());

        // For an activity link the URL holds a class name; the component is built from the target
        // package and that class, and launch params become string extras.
        Action activityLink = new Action("com.shop.OfferActivity", Action.URL_ACTION_TYPE_ACTIVITY_LINK);
        activityLink.setTargetAppPackageName("com.shop");
        activityLink.setUseTargetApp(true);
        activityLink.setLaunchParameters(new HashMap<>(Collections.singletonMap("offer", "7")));
        activityLink.setUseLaunchParams(true);
        Utility.OpenAppOrBrowserFromUrl(app, activityLink);
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.shop", opened.getComponent().getPackageName());
        assertEquals("com.shop.OfferActivity", opened.getComponent().getClassName());
        assertEquals("7", opened.getStringExtra("offer"));

        // A null URL and a null action both start nothing and throw nothing, so the queue stays
        // empty.
        Utility.OpenAppOrBrowserFromUrl(app, new Action(null, 1));
        Utility.OpenAppOrBrowserFromUrl(app, null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
