/*
 * Checks the builder's load-then-start flow under Robolectric. Each test resets the library's
 * static state, configures a builder with JSON or a URL, and blocks in load until the complete or
 * failed listener fires. It then calls start and reads the AdUnit parcelable from the Intent that
 * the shadow application recorded. The tests cover parsing of cards, web-view cards and actions,
 * failure messages, the JSON forms an action can take, merging of builder values into the unit,
 * and the on-disk cache used for URL loads.
 */
package in.mitenex.library.echoAdUnits;

import android.app.Application;
import android.content.Intent;

import in.mitenex.library.echoAdUnits.builder.EchoAdUnitBuilder;
import in.mitenex.library.echoAdUnits.model.Action;
import in.mitenex.library.echoAdUnits.model.AdUnit;
import in.mitenex.library.echoAdUnits.model.Card;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static in.mitenex.library.echoAdUnits.AdUnitTestSupport.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EchoAdUnitBuilderTest {

    /**
     * Written with single quotes, which these tests expect the library to parse. The first card
     * carries its actions in three forms: an object under bannerActionUri, a URL plus type under
     * titleAction/titleUrlActionType, and a callback list under bodyActionCallback. It has no
     * coupon action. The second card has only a title. LibraryRulesTest reuses this string, so it
     * is package-visible.
     */
    static final String JSON = "{'ver': 1, 'toolbarTitle': 'Offers', 'engagementOptions': 3,"
            + " 'webViewActions': [{'title': 'Help', 'action': 'https://example.com/help'}],"
            + " 'webViewCards': [{'webViewTitle': 'Blog', 'webViewUrl': 'https://example.com/blog'}],"
            + " 'cards': [{'contentTitle': 'Winter sale', 'contentBody': 'Up to half off', 'couponText': 'WINTER50',"
            + "   'bannerActionUri': {'url': 'app://banner', 'actionType': 3, 'useTargetAppPackageName': true,"
            + "     'targetAppPackageName': 'com.shop', 'postbackUrls': ['http://pb/1'], 'usePostbackUrls': true,"
            + "     'postbackParameters': [{'a': '1'}, {'b': '2'}], 'usePostbackParameters': true},"
            + "   'titleAction': 'https://example.com/title', 'titleUrlActionType': 2,"
            + "   'bodyActionCallback': ['http://pb/body']},"
            + "  {'contentTitle': 'Second'}]}";

    private Application app;

    /**
     * The reset is needed before every test because the cache singleton, logger and listener are
     * static and would carry over between tests in one JVM.
     */
    @Before
    public void setUp() throws Exception {
        AdUnitTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * getNextStartedActivity pops one recorded launch, so two calls on one builder read two
     * separate starts. If start launched nothing, the intent is null and the next line throws.
     */
    private AdUnit started(EchoAdUnitBuilder builder) {
        builder.start();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AdUnitActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra("adUnit");
    }

    @Test
    public void setJsonLoadsCardsWebViewCardsAndActions() throws Exception {
        EchoAdUnitBuilder builder = new EchoAdUnitBuilder().with(app).setJson(JSON);
        assertNull(load(builder));
        // A successful load sets this flag; loadFailuresAreReported shows that start launches
        // nothing while it is false.
        assertTrue(builder.isAdUnitReady);

        AdUnit unit = started(builder);
        assertEquals("Offers", unit.getToolbarTitle());
        assertEquals(3, unit.getEngagementOptions());
        assertEquals(2, unit.getCards().size());
        assertEquals("Winter sale", unit.getCards().get(0).getContentTitle());
        assertEquals("WINTER50", unit.getCards().get(0).getCouponText());
        assertEquals("https://example.com/blog", unit.getWebViewCards().get(0).getWebViewUrl());
        assertEquals("Help", unit.getWebViewActions().get(0).getTitle());
        assertEquals("https://example.com/help", unit.getWebViewActions().get(0).getAction().getUrl());
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        // Empty JSON gives the null-response message, while the truncated JSON below is reported
        // as an unsupported version rather than a syntax error.
        assertEquals("Null response from server. AdUnit Json is empty.",
                load(new EchoAdUnitBuilder().with(app).setJson("")).getMessage());
        EchoAdUnitBuilder broken = new EchoAdUnitBuilder().with(app).setJson("{'cards': [");
        assertEquals("AdUnit version not supported", load(broken).getMessage());
        assertFalse(broken.isAdUnitReady);
        broken.start();
        // After a failed load, start records no launch, so the queue is empty and this returns
        // null.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void getActionReadsItsThreeKeyForms() throws Exception {
        EchoAdUnitBuilder builder = new EchoAdUnitBuilder().with(app).setJson(JSON);
        assertNull(load(builder));
        Card card = started(builder).getCards().get(0);

        // The object form: actionType 3 maps to ACTIVITY_LINK, and the list of one-entry objects
        // {a:1},{b:2} flattens into one map holding both keys.
        Action banner = card.getBannerAction();
        assertEquals("app://banner", banner.getUrl());
        assertEquals(Action.URL_ACTION_TYPE_ACTIVITY_LINK, banner.getUrlActionType());
        assertTrue(banner.useTargetApp());
        assertEquals("com.shop", banner.getTargetAppPackageName());
        assertEquals(Arrays.asList("http://pb/1"), banner.getPostbackUrls());
        assertEquals("1", banner.getPostbackParameters().get("a"));
        assertEquals("2", banner.getPostbackParameters().get("b"));

        // The string form takes its type from titleUrlActionType; 2 gives BROWSER_LINK, and there
        // are no postback URLs.
        Action title = card.getTitleAction();
        assertEquals("https://example.com/title", title.getUrl());
        assertEquals(Action.URL_ACTION_TYPE_BROWSER_LINK, title.getUrlActionType());
        assertNull(title.getPostbackUrls());

        // A callback list alone gives an action with no URL whose postback URLs are switched on.
        Action body = card.getBodyAction();
        assertNull(body.getUrl());
        assertEquals(Arrays.asList("http://pb/body"), body.getPostbackUrls());
        assertTrue(body.usePostbackUrls());

        // A card with no coupon key yields null here, not an empty action.
        assertNull(card.getCouponAction());
    }

    @Test
    public void startMergesBuilderValuesIntoTheAdUnit() throws Exception {
        // This JSON sets a target package, one postback URL and params k=json and j=only. The
        // builder sets k=builder and b=only, so k is the conflicting key.
        String json = "{'ver': 1, 'targetAppPackageName': 'com.json', 'postbackUrls': ['http://json'],"
                + " 'postbackParameters': [{'k': 'json'}, {'j': 'only'}], 'cards': [{'contentTitle': 'x'}]}";
        HashMap<String, String> launch = new HashMap<>();
        launch.put("from", "builder");
        HashMap<String, String> params = new HashMap<>();
        params.put("k", "builder");
        params.put("b", "only");
        EchoAdUnitBuilder builder = new EchoAdUnitBuilder().with(app).setJson(json)
                .setLaunchParameters(launch)
                .setTargetAppPackageName("com.builder")
                .setPostbackUrls(new ArrayList<>(Arrays.asList("http://builder")))
                .setHashMap(params)
                .setActionType(2);
        assertNull(load(builder));

        AdUnit unit = started(builder);
        assertEquals("builder", unit.getLaunchParameters().get("from"));
        // For the target package, the JSON's value wins over the builder's com.builder.
        assertEquals("com.json", unit.getTargetAppPackageName());
        // Postback URLs are concatenated, builder first and then JSON. The second start on the
        // next line yields the same two entries, so the merge does not accumulate across starts.
        assertEquals(Arrays.asList("http://builder", "http://json"), unit.getPostbackUrls());
        assertEquals(Arrays.asList("http://builder", "http://json"), started(builder).getPostbackUrls());
        // On the shared key k the JSON value wins, and keys found on only one side are kept: b
        // from the builder, j from the JSON.
        assertEquals("json", unit.getPostbackParams().get("k"));
        assertEquals("only", unit.getPostbackParams().get("b"));
        assertEquals("only", unit.getPostbackParams().get("j"));
        assertEquals(2, unit.getActionType());
    }

    @Test
    public void setUrlCachesTheJsonAndImagesUntilCleared() throws Exception {
        // The server listens on a free port; the banner URL points back at the same server, so
        // both fetches can be checked in requests.
        AdUnitTestSupport.AdServer server = new AdUnitTestSupport.AdServer();
        String url = server.url("/unit.json");
        server.bodies.put("/banner.png", AdUnitTestSupport.png(0xFF00AA00));
        server.bodies.put("/unit.json", ("{\"ver\": 1, \"cards\": [{\"contentTitle\": \"Cached\","
                + " \"contentBanner\": \"" + server.url("/banner.png") + "\"}]}").getBytes("UTF-8"));

        assertNull(load(new EchoAdUnitBuilder().with(app).setUrl(url)));
        assertTrue(server.requests.contains("/unit.json"));
        assertTrue(server.requests.contains("/banner.png"));
        // With the server stopped, the next load can only succeed from the cache.
        server.stop();

        EchoAdUnitBuilder again = new EchoAdUnitBuilder().with(app).setUrl(url);
        assertNull(load(again));
        Card card = started(again).getCards().get(0);
        assertEquals("Cached", card.getContentTitle());
        // The cached banner lives in a file whose path the card carries.
        assertTrue(new File(card.getContentBannerPath()).exists());
        assertNotNull(card.getContentBannerFromPath());
        // A URL that is not cached, with the server down, is reported with the same empty-JSON
        // message.
        assertEquals("Null response from server. AdUnit Json is empty.",
                load(again.setUrl(server.url("/gone.json"))).getMessage());

        // Clearing the cache for this URL makes the next load fail, because the server is still
        // down.
        EchoAdUnitBuilder.clearAdUnitCache(app, url);
        assertEquals("Null response from server. AdUnit Json is empty.",
                load(new EchoAdUnitBuilder().with(app).setUrl(url)).getMessage());
    }
}
