/*
 * Shows a two-page tab pager and runs a selection mode for the history list through EventBus. A
 * sticky event turns the mode on and rebuilds the options menu. Leaving the mode by the delete
 * item or the back key posts an event for the list and then turns the mode off. A launch intent
 * marked as a URL click opens that URL straight away.
 */
package com.teltetro.directchat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.teltetro.directchat.helper.SimpleEvent;
import com.teltetro.directchat.tabview.ViewPagerAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen: the Direct Message and Whats Web tabs. A long press in the history (199371) turns
 * on selection mode, whose delete item posts 154567 and whose back posts 1993.
 */
public class MainActivity extends AppCompatActivity {

    private static final int MENU_DELETE = 1;
    /**
     * Read by onCreateOptionsMenu and onBackPressed; change it only through setSelectionMode, so
     * that the menu is rebuilt.
     */
    private boolean selectionMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), 2));
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        String clickType = getIntent().getStringExtra("click_type");
        String clickValue = getIntent().getStringExtra("click_value");
        // The literal is the receiver, so a missing click_type is simply no match; the URL opens
        // over this screen, which stays below it.
        if ("url".equalsIgnoreCase(clickType) && clickValue != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickValue)));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so events arrive only while the screen is
        // started; a sticky event posted while stopped is delivered on the next register.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(SimpleEvent event) {
        if (event.getId() == 199371) {
            // Taken once, so a later start does not turn selection mode on again.
            EventBus.getDefault().removeStickyEvent(event);
            setSelectionMode(true);
        }
    }

    private void setSelectionMode(boolean on) {
        selectionMode = on;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (selectionMode) {
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DELETE) {
            EventBus.getDefault().post(new SimpleEvent(154567L));
            setSelectionMode(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back while selecting only ends the mode; the screen finishes on a back press outside it.
        if (selectionMode) {
            EventBus.getDefault().post(new SimpleEvent(1993L));
            setSelectionMode(false);
        } else {
            super.onBackPressed();
        }
    }
}
