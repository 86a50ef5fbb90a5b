/*
 * Robolectric tests for the ad-unit library. Each test gives an `EchoAdUnitBuilder` JSON
 * describing cards or web-view cards, loads and starts it, then replays the launched intent into a
 * real `AdUnitActivity` or `InfoActivity`. `AdUnitTestSupport` provides a local HTTP server that
 * serves a generated banner and an empty postback path and records request paths. It also collects
 * listener events into `EVENTS` as arrays whose first element is an event code. Support state is
 * reset before each test and the server is stopped after it. The assertions cover views,
 * clipboard, started intents, postback requests and the order of recorded events.
 */
package in.mitenex.library.echoAdUnits;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import in.mitenex.library.echoAdUnits.builder.EchoAdUnitBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Arrays;

import static in.mitenex.library.echoAdUnits.AdUnitTestSupport.EVENTS;
import static in.mitenex.library.echoAdUnits.AdUnitTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdUnitActivityTest {

    private Application app;
    /**
     * A fresh server per test; its `bodies` map links a request path to the bytes returned.
     */
    private AdUnitTestSupport.AdServer server;

    @Before
    public void setUp() throws Exception {
        // Reset comes first so events from an earlier test can't leak into `lastEvent`.
        AdUnitTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        server = new AdUnitTestSupport.AdServer();
        // The banner is a generated PNG. "/pb" answers with an empty body because only the request
        // itself is checked.
        server.bodies.put("/banner.png", AdUnitTestSupport.png(0xFF2196F3));
        server.bodies.put("/pb", new byte[0]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Card JSON in single-quoted form with every URL on the local server. The first card has a
     * banner, an HTML body with one link, a coupon, a button and a title action with URL action
     * type 2; the second has only an image button. `engagementOptions` is inserted verbatim: tests
     * pass 0, which hides the bottom bar, and 7, which shows it.
     */
    private String cardsJson(int engagementOptions) {
        return "{'ver': 1, 'toolbarTitle': 'Offers', 'engagementOptions': " + engagementOptions + ","
                + " 'shareText': 'Look at this', 'postbackUrls': ['" + server.url("/pb") + "'],"
                + " 'postbackParameters': [{'campaign': 'winter'}],"
                + " 'cards': [{'contentBanner': '" + server.url("/banner.png") + "', 'contentTitle': 'Winter sale',"
                + "   'contentBody': 'Up to <a href=\"https://example.com/sale\">half off</a>',"
                + "   'couponText': 'WINTER50', 'couponButtonText': 'Get code',"
                + "   'contentButtonText': 'Shop now', 'contentButtonAction': 'https://example.com/shop',"
                + "   'titleAction': 'https://example.com/title', 'titleUrlActionType': 2},"
                + "  {'contentTitle': 'Second card', 'contentButtonImage': '" + server.url("/banner.png") + "',"
                + "   'contentButtonAction': 'https://example.com/image'}]}";
    }

    /**
     * Two web-view cards, each with its own toolbar action, so tests can check that the menu
     * follows the current page.
     */
    private static final String WEB_JSON = "{'ver': 1, 'toolbarTitle': 'Web',"
            + " 'webViewCards': [{'webViewTitle': 'Blog', 'webViewUrl': 'https://example.com/blog',"
            + "   'webViewActions': [{'title': 'Subscribe', 'action': 'https://example.com/subscribe'}]},"
            + "  {'webViewTitle': 'News', 'webViewUrl': 'https://example.com/news',"
            + "   'webViewActions': [{'title': 'Read later', 'action': 'https://example.com/later'}]}]}";

    /**
     * Order matters: `with` and the listener are set first, `load` must return null, then `start`
     * launches through the application. Its captured intent is replayed into a visible controller
     * so clicks reach the views.
     */
    private ActivityController<AdUnitActivity> open(EchoAdUnitBuilder builder) throws Exception {
        builder.with(app).setEventListener(AdUnitTestSupport.Events.class);
        assertNull(AdUnitTestSupport.load(builder));
        builder.start();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(AdUnitActivity.class, intent).setup().visible();
    }

    private AdUnitActivity openCards(int engagementOptions) throws Exception {
        return open(new EchoAdUnitBuilder().setJson(cardsJson(engagementOptions))).get();
    }

    /**
     * Tests treat the pager's first child as the first card's page.
     */
    private static View page(AdUnitActivity activity) {
        ViewPager pager = activity.findViewById(R.id.echoadunits_viewPager);
        return pager.getChildAt(0);
    }

    /**
     * Throws if no event was recorded, since the index would be -1.
     */
    private static Object[] lastEvent() {
        return EVENTS.get(EVENTS.size() - 1);
    }

    @Test
    public void startShowsTheCards() throws Exception {
        AdUnitActivity activity = openCards(0);

        assertEquals("Offers", ((Toolbar) activity.findViewById(R.id.echoadunits_toolbar)).getTitle());
        View page = page(activity);
        ImageView banner = page.findViewById(R.id.echoadunits_content_image);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(banner.getDrawable());
        assertEquals("Winter sale", ((TextView) page.findViewById(R.id.echoadunits_content_title)).getText().toString());
        TextView body = page.findViewById(R.id.echoadunits_content_body);
        // The anchor tag is stripped to its text and becomes exactly one clickable span. Trimming
        // allows for trailing whitespace from the HTML conversion.
        assertEquals("Up to half off", body.getText().toString().trim());
        assertEquals(1, ((android.text.Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class).length);
        Button button = page.findViewById(R.id.echoadunits_content_action_button);
        assertEquals("Shop now", button.getText().toString());
        // One tab dot per card; the second card shows its image button, and with options 0 the
        // bottom bar is gone.
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.echoadunits_tabDots)).getTabCount());
        ViewPager pager = activity.findViewById(R.id.echoadunits_viewPager);
        ImageView actionImage = pager.getChildAt(1).findViewById(R.id.echoadunits_content_action_image);
        assertEquals(View.VISIBLE, actionImage.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.echoadunits_bottom_bar).getVisibility());

        TextView coupon = page.findViewById(R.id.echoadunits_content_coupon);
        assertEquals("Get code", coupon.getText().toString());
        // The coupon shows its button text until clicked, then shows the code and copies it to the
        // clipboard.
        coupon.performClick();
        assertEquals("WINTER50", coupon.getText().toString());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("WINTER50", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(12, lastEvent()[0]);
    }

    @Test
    public void clickSendsEventPostbackAndOpensItsAction() throws Exception {
        AdUnitActivity activity = openCards(0);
        page(activity).findViewById(R.id.echoadunits_content_title).performClick();

        // A title click records `[2, true]` and sends a postback with the card's parameters as the
        // query. `waitFor` polls because the request reaches the server asynchronously.
        assertEquals(Arrays.asList(2, true), Arrays.asList(lastEvent()));
        waitFor(() -> server.requests.contains("/pb?campaign=winter"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/title"), opened.getData());
        // The title action opens as a browsable VIEW intent.
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));

        TextView body = page(activity).findViewById(R.id.echoadunits_content_body);
        ((android.text.Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class)[0].onClick(body);
        assertEquals(Arrays.asList(17, "https://example.com/sale"), Arrays.asList(lastEvent()));
        assertEquals(Uri.parse("https://example.com/sale"), shadowOf(activity).getNextStartedActivity().getData());

        ((ViewPager) activity.findViewById(R.id.echoadunits_viewPager)).setCurrentItem(1);
        // Paging to the second card records `[1, 1]`.
        assertEquals(Arrays.asList(1, 1), Arrays.asList(lastEvent()));
    }

    @Test
    public void webViewCardsLoadTheirUrlsWithToolbarActions() throws Exception {
        AdUnitActivity activity = open(new EchoAdUnitBuilder().setJson(WEB_JSON)).get();

        WebView webView = page(activity).findViewById(R.id.echoadunits_web_view);
        // The first web card loads its URL during setup.
        assertEquals("https://example.com/blog", shadowOf(webView).getLastLoadedUrl());
        // A faked anchor hit result makes the down, move and up sequence report a link. The
        // sequence must record exactly one event 18, carrying the hit type and URL.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/post"));
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        }
        assertEquals(1, EVENTS.stream().filter(event -> event[0].equals(18)).count());
        assertEquals(Arrays.asList(18, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/post"), Arrays.asList(lastEvent()));
        // The toolbar menu holds the current page's action.
        Menu menu = ((Toolbar) activity.findViewById(R.id.echoadunits_toolbar)).getMenu();
        assertEquals("Subscribe", menu.getItem(0).getTitle().toString());

        ((ViewPager) activity.findViewById(R.id.echoadunits_viewPager)).setCurrentItem(1);
        // Idling lets the menu rebuild that follows the page change run before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Read later", menu.getItem(0).getTitle().toString());
        // Selecting the item records event 20 and opens its action.
        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals(20, lastEvent()[0]);
        assertEquals(Uri.parse("https://example.com/later"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void cardsUseTheUnitsWebViewActionsInTheMenu() throws Exception {
        // Inserts unit-level actions before "cards": the first has a title, the second only an
        // icon.
        String json = cardsJson(0).replace("'cards':", "'webViewActions': [{'title': 'Help', 'action': 'https://example.com/help'},"
                + " {'icon': '" + server.url("/banner.png") + "', 'action': 'https://example.com/icon'}], 'cards':");
        AdUnitActivity activity = open(new EchoAdUnitBuilder().setJson(json)).get();

        // Items 0 and 1 select the actions by position; the titled one records 20 and the icon one
        // records 19, and each opens its own URL.
        activity.onOptionsItemSelected(new RoboMenuItem(0));
        assertEquals(20, lastEvent()[0]);
        assertEquals(Uri.parse("https://example.com/help"), shadowOf(activity).getNextStartedActivity().getData());
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(19, lastEvent()[0]);
        assertEquals(Uri.parse("https://example.com/icon"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void engagementBarLikesSharesAndDownloads() throws Exception {
        // Write permission is granted before opening so the download can save its file.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AdUnitActivity activity = openCards(7);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.echoadunits_bottom_bar).getVisibility());

        ImageView like = activity.findViewById(R.id.echoadunits_like);
        like.performClick();
        assertEquals(Arrays.asList(8, true), Arrays.asList(lastEvent()));
        assertNotNull(like.getColorFilter());
        // Like toggles: the first click records true and tints the icon, the second records false.
        like.performClick();
        assertEquals(Arrays.asList(8, false), Arrays.asList(lastEvent()));

        activity.findViewById(R.id.echoadunits_share).performClick();
        assertEquals(9, lastEvent()[0]);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser wrapping the real share intent, whose text comes from
        // "shareText". The stream URI uses the library's file-provider authority.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look at this", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.teltetro.directchat.echoadunits_file_provider_authority", image.getAuthority());

        activity.findViewById(R.id.echoadunits_download).performClick();
        assertEquals(10, lastEvent()[0]);
        // The download is saved in public Pictures under a name starting with the card title.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .listFiles((dir, name) -> name.startsWith("Winter sale - "));
        assertEquals(1, saved.length);
    }

    @Test
    public void infoScreenUnsubscribesAndUndoes() throws Exception {
        // With info-on-launch set, `start` opens `InfoActivity` first and then `AdUnitActivity`.
        EchoAdUnitBuilder builder = new EchoAdUnitBuilder().with(app).setJson(cardsJson(0))
                .setEventListener(AdUnitTestSupport.Events.class).setShowInfoOnLaunch(true);
        assertNull(AdUnitTestSupport.load(builder));
        builder.start();
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(AdUnitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, info).setup().visible().get();
        View body = activity.findViewById(R.id.echoadunits_unsub_body_layout);
        // Tapping the title expands the unsubscribe body.
        activity.findViewById(R.id.echoadunits_unsub_title_text_view).performClick();
        assertEquals(View.VISIBLE, body.getVisibility());

        activity.findViewById(R.id.echoadunits_unsub_button).performClick();
        // Unsubscribing records `[16, true]` and sends the postback.
        assertEquals(Arrays.asList(16, true), Arrays.asList(lastEvent()));
        waitFor(() -> server.requests.contains("/pb?campaign=winter"));
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's positive button records `[16, false]` and finishes the screen; idling lets
        // its posted work run first.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(16, false), Arrays.asList(lastEvent()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoIconOpensTheInfoScreen() throws Exception {
        // With the info icon enabled, clicking it records event 3 and opens `InfoActivity`.
        AdUnitActivity activity = open(new EchoAdUnitBuilder().setJson(cardsJson(0)).showInfoIcon(true)).get();
        activity.findViewById(R.id.echoadunits_content_info_icon).performClick();
        assertEquals(3, lastEvent()[0]);
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeAndBackSendTheirEventsAndClose() throws Exception {
        AdUnitActivity activity = openCards(0);
        Toolbar toolbar = activity.findViewById(R.id.echoadunits_toolbar);
        // The toolbar's first child acts as the close control: it records 6 and finishes. Pressing
        // back records 7 and also finishes.
        toolbar.getChildAt(0).performClick();
        assertEquals(6, lastEvent()[0]);
        assertTrue(activity.isFinishing());

        AdUnitActivity other = openCards(0);
        other.onBackPressed();
        assertEquals(7, lastEvent()[0]);
        assertTrue(other.isFinishing());
    }

    @Test
    public void hostResourcesAreLookedUpByName() throws Exception {
        // With the host app's R class supplied, views are still found through the host's ids, so
        // resource lookups go through that class.
        AdUnitActivity activity = open(new EchoAdUnitBuilder().setJson(cardsJson(0))
                .setRxClass(com.teltetro.directchat.R.class)).get();
        assertEquals("Offers", ((Toolbar) activity.findViewById(com.teltetro.directchat.R.id.echoadunits_toolbar)).getTitle());
        assertEquals("Winter sale", ((TextView) page(activity)
                .findViewById(com.teltetro.directchat.R.id.echoadunits_content_title)).getText().toString());
    }
}
