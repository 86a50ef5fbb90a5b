/*
 * Robolectric tests of the main screen, the history list and its Database. Each test opens
 * MainActivity with or without storage permission, works the real views and idles the main looper
 * after every step. It then checks the started intents, toasts, list adapter and stored rows. The
 * package manager decides whether the messenger app counts as installed, and a small content
 * provider answers contact queries. After each test every opened screen is torn down and sticky
 * EventBus events are cleared, so no subscriber or event leaks into the next test.
 */
package com.teltetro.directchat;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rilixtech.CountryCodePicker;
import com.teltetro.directchat.helper.POJO;
import com.teltetro.directchat.helper.SimpleEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DirectChatTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds each screen opened by openMain, so tearDown can end them all.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // The history loads in an AsyncTask; run its background part at once, in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : opened) {
            // Destroying runs onStop, which unregisters MainActivity from EventBus; a screen left
            // registered would still receive the next test's events.
            screen.pause().stop().destroy();
        }
        // A sticky selection event left behind would be delivered to the next test's screen as
        // soon as it registers.
        EventBus.getDefault().removeAllStickyEvents();
    }

    private void openMain(boolean storageGranted) {
        if (storageGranted) {
            // Granted before the activity is built, so its permission check already sees them;
            // without this grant it asks instead.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        opened.add(controller);
        main = controller.get();
        // Runs the tasks posted during start, such as the history load, so the list is filled
        // before the test goes on.
        idle();
    }

    private static void idle() {
        // Runs every main-looper task that is due now; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void installWhatsApp() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // The package manager's entry alone makes the app treat the messenger as installed; tests
        // that skip this take the store path.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
    }

    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    /**
     * Fills both fields, taps Send and idles, so the chat intent, toast and stored row are all in
     * place when it returns.
     */
    private void send(String number, String message) {
        ((EditText) view(R.id.input_number)).setText(number);
        ((EditText) view(R.id.input_message)).setText(message);
        view(R.id.btn_send).performClick();
        idle();
    }

    private ListAdapter history() {
        return ((ListView) view(R.id.listView)).getAdapter();
    }

    private View row(int position) {
        // Builds a fresh row view from the adapter, so it reflects the adapter's data whether or
        // not that row is laid out on screen.
        return history().getView(position, null, (ViewGroup) view(R.id.listView));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View deleteItem() {
        ArrayList<View> found = new ArrayList<>();
        // The Delete item shows as text in the action bar, so finding it by text tells whether
        // selection mode is on; null means it is off.
        main.getWindow().getDecorView().findViewsWithText(found, "Delete", View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void mainScreenHasTheTwoTabs() {
        openMain(true);
        TabLayout tabs = view(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Direct Message", tabs.getTabAt(0).getText().toString());
        assertEquals("Whats Web", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void sendOpensTheChatAndStoresIt() {
        installWhatsApp();
        openMain(true);
        send("9876543210", "Hi & bye");

        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The default country code 91 goes before the number, and the message is URL-encoded: a
        // space becomes %20 and & becomes %26. The stored number is + followed by the code and the
        // number.
        assertEquals("https://api.whatsapp.com/send?phone=91 9876543210&text=Hi%20%26%20bye", chat.getDataString());
        assertEquals(1, history().getCount());
        assertEquals("+919876543210", text(row(0), R.id.feature_number));
        assertEquals("Hi & bye", text(row(0), R.id.feature_text));
    }

    @Test
    public void sendWithoutWhatsAppGoesToTheStore() {
        openMain(true);
        send("9876543210", "Hi");
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
        // Without the package, a toast is shown and the store page for the package opens instead
        // of the chat.
        assertEquals("market://details?id=com.whatsapp", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void shortNumberIsRefused() {
        openMain(true);
        // Nine digits are refused with a toast, while the ten-digit numbers in the other tests go
        // through; nothing is started or stored.
        send("987654321", "Hi");
        assertEquals("Please enter number", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(new Database(app).fetchAll().isEmpty());
    }

    @Test
    public void historyIsNewestFirstAndAResendReplacesTheRow() {
        installWhatsApp();
        openMain(true);
        send("9876543210", "first");
        send("9123456780", "second");
        // Resending a number replaces its row and moves it to the top: three sends of two numbers
        // leave two rows, newest first, with the last message.
        send("9876543210", "third");

        assertEquals(2, history().getCount());
        View top = row(0);
        assertEquals("+919876543210", text(top, R.id.feature_number));
        assertEquals("third", text(top, R.id.feature_text));
        assertEquals(DirectChat.getActualTimeFromTimeStamp(System.currentTimeMillis()), text(top, R.id.time_feature));
        assertEquals(DirectChat.getActualDate(System.currentTimeMillis()), text(top, R.id.date_feature));
        assertEquals("+919123456780", text(row(1), R.id.feature_number));
    }

    @Test
    public void tappingARowShowsItAndSendAgainFillsTheNumber() {
        installWhatsApp();
        openMain(true);
        send("9876543210", "see you");
        // Takes the chat intent off the queue, so the next started activity is the prompt.
        shadowOf(main).getNextStartedActivity();

        row(0).findViewById(R.id.das_parent).performClick();
        Intent prompt = shadowOf(main).getNextStartedActivity();
        assertEquals(TransparentActivityShowPrompt.class.getName(), prompt.getComponent().getClassName());
        ActivityController<TransparentActivityShowPrompt> promptScreen = Robolectric.buildActivity(TransparentActivityShowPrompt.class, prompt).setup();
        Activity shown = promptScreen.get();
        assertEquals("+919876543210", ((TextView) shown.findViewById(R.id.prompt_number)).getText().toString());
        assertEquals("see you", ((TextView) shown.findViewById(R.id.last_message)).getText().toString());
        assertTrue(((TextView) shown.findViewById(R.id.prompt_time)).getText().toString()
                .startsWith(DirectChat.getActualTimeFromTimeStamp(System.currentTimeMillis())));
        assertTrue(((TextView) shown.findViewById(R.id.prompt_date)).length() > 0);

        ((EditText) view(R.id.input_number)).setText("");
        shown.findViewById(R.id.btn_send_again).performClick();
        assertTrue(shown.isFinishing());
        // The number field was cleared before Send again. After pause and resume it can therefore
        // only have been refilled from what the prompt left. The number comes back without its +91
        // prefix, and the message stays empty.
        controller.pause().resume();
        assertEquals("9876543210", ((EditText) view(R.id.input_number)).getText().toString());
        assertEquals("", ((EditText) view(R.id.input_message)).getText().toString());
    }

    @Test
    public void selectedRowsAreDeletedFromListAndDatabase() {
        installWhatsApp();
        openMain(true);
        send("9876543210", "one");
        send("9123456780", "two");
        ((EditText) view(R.id.input_message)).setText("");
        // Before a long press there is no Delete item.
        assertNull(deleteItem());

        ListView list = view(R.id.listView);
        // getChildAt needs the list laid out, which visible() in openMain provides; the idle after
        // the press delivers the sticky event that turns selection mode on.
        list.getChildAt(0).performLongClick();
        idle();
        View checkbox = list.getChildAt(0).findViewById(R.id.checkbox);
        assertEquals(View.VISIBLE, checkbox.getVisibility());
        // Checks the top row, the newest send, so after deleting only the first number is left in
        // the list and in the database.
        checkbox.performClick();
        deleteItem().performClick();
        idle();

        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, history().getCount());
        assertEquals("+919876543210", text(row(0), R.id.feature_number));
        List<POJO> stored = new Database(app).fetchAll();
        assertEquals(1, stored.size());
        assertEquals("+919876543210", stored.get(0).getNumber());
        // Deleting also ends selection mode, so the item is gone.
        assertNull(deleteItem());
    }

    @Test
    public void deleteWithNothingCheckedAndBackLeaveSelectionMode() {
        installWhatsApp();
        openMain(true);
        send("9876543210", "one");
        ListView list = view(R.id.listView);

        list.getChildAt(0).performLongClick();
        idle();
        // With nothing checked, the tap only toasts and keeps the row; selection mode still ends,
        // which is why the next step long-presses again.
        deleteItem().performClick();
        idle();
        assertEquals("Please select items first", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new Database(app).fetchAll().size());

        list.getChildAt(0).performLongClick();
        idle();
        // Back in selection mode posts its event and stays on the screen; the checkboxes are
        // hidden again.
        main.onBackPressed();
        idle();
        assertFalse(main.isFinishing());
        assertNull(deleteItem());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.checkbox).getVisibility());
    }

    @Test
    public void checkedRowsWithoutANumberStay() {
        Database database = new Database(app);
        // A row without a number is stored directly, then both rows are checked. Only the numbered
        // row is deleted, and the list shows the one that remains.
        database.insert(null, "no number", "10:00 AM", "01 Jan , 2026");
        database.insert("+919876543210", "numbered", "10:01 AM", "01 Jan , 2026");
        openMain(true);
        ListView list = view(R.id.listView);
        assertEquals(2, list.getChildCount());

        list.getChildAt(0).performLongClick();
        idle();
        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        list.getChildAt(1).findViewById(R.id.checkbox).performClick();
        deleteItem().performClick();
        idle();

        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        List<POJO> stored = database.fetchAll();
        assertEquals(1, stored.size());
        assertNull(stored.get(0).getNumber());
        assertEquals(1, history().getCount());
    }

    /**
     * Fake contacts provider: every query returns one row holding one phone number, whatever the
     * URI; writes do nothing.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"+919876543210"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactIconAsksForPermissionThenPicksANumber() {
        openMain(true);
        view(R.id.contact_click).performClick();
        // The first tap without READ_CONTACTS asks for it instead of opening the picker.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_CONTACTS));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers the fake provider under the contacts authority, so the picked-contact lookup
        // reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        view(R.id.contact_click).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.getData());

        // The fake provider ignores the returned URI's row id and answers with its one number; the
        // field gets that number without the +91 prefix.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
        assertEquals("9876543210", ((EditText) view(R.id.input_number)).getText().toString());
    }

    @Test
    public void changingCountryToastsAndChangesTheCode() {
        installWhatsApp();
        openMain(true);
        CountryCodePicker ccp = view(R.id.ccp);
        // Index 1 of the picker is the country with code 1, as the toast and the URL below show;
        // later sends use code 1 and store +1 before the number.
        ccp.setSelection(1);
        idle();
        assertEquals("Updated United States", ShadowToast.getTextOfLatestToast());

        send("2025550123", "hello");
        assertEquals("https://api.whatsapp.com/send?phone=1 2025550123&text=hello", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals("+12025550123", new Database(app).fetchAll().get(0).getNumber());
    }

    @Test
    public void whatsWebTabLoadsTheWebClient() {
        openMain(true);
        ((TabLayout) view(R.id.tabs)).getTabAt(1).select();
        // Selecting the second tab builds its fragment; after this idle its WebView is in the
        // activity's view tree.
        idle();
        WebView webView = view(R.id.webView);
        assertNotNull(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("https://web.whatsapp.com/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void withoutStoragePermissionTheHistoryIsNotLoaded() {
        new Database(app).insert("+919876543210", "stored", "10:00 AM", "01 Jan , 2026");
        openMain(false);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        // Without storage permission, the activity asks for it and the list gets no adapter.
        assertNull(history());

        EventBus.getDefault().post(new SimpleEvent(1993L));
        EventBus.getDefault().post(new SimpleEvent(154567L));
        idle();
        // Posting the delete and back events with no list loaded must leave nothing in the
        // EventBus log, which is where EventBus reports a failing subscriber.
        assertTrue(ShadowLog.getLogsForTag("EventBus").isEmpty());
    }

    @Test
    public void databaseReplacesByKeyAndDeletesByFullKey() {
        Database database = new Database(app);
        database.insert("+919876543210", "old", "10:00 AM", "01 Jan , 2026");
        // A second insert for the same number keeps one row, with the newer message and time.
        database.insert("+919876543210", "new", "10:05 AM", "01 Jan , 2026");
        List<POJO> rows = database.fetchAll();
        assertEquals(1, rows.size());
        assertEquals("new", rows.get(0).getMessage());
        assertEquals("10:05 AM", rows.get(0).getTime());

        // Deletion matches the whole stored key, so the number without +91 removes nothing.
        database.deleteRow("9876543210");
        assertEquals(1, database.fetchAll().size());
        database.deleteRow("+919876543210");
        assertTrue(database.fetchAll().isEmpty());
    }

    @Test
    public void onlyAPlus91PrefixIsDroppedFromAStoredNumber() {
        openMain(true);
        com.teltetro.directchat.helper.MediaPreferences preferences = new com.teltetro.directchat.helper.MediaPreferences(app);
        preferences.setNumberPrompt("+447700900123");
        preferences.setPromptFinish(true);
        // A finished prompt with a stored number fills the field on resume; a number with another
        // prefix keeps it, and the finish flag is cleared.
        controller.pause().resume();
        assertEquals("+447700900123", ((EditText) view(R.id.input_number)).getText().toString());
        assertFalse(preferences.getPromptFinish());

        ((EditText) view(R.id.input_number)).setText("");
        // With the flag already cleared, resuming leaves the empty field alone.
        controller.pause().resume();
        assertEquals("", ((EditText) view(R.id.input_number)).getText().toString());
    }
}
