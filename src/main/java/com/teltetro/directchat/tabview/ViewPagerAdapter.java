/*
 * Supplies the pages of a tabbed ViewPager. Position 0 builds a DirectChat fragment and position 1
 * a WhatsAppWebView, and titles come from a fixed two-entry array. The constructor's count decides
 * how many pages show, and only positions 0 and 1 have a fragment and a title.
 */
package com.teltetro.directchat.tabview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.teltetro.directchat.DirectChat;
import com.teltetro.directchat.WhatsAppWebView;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    int pageCount = 0;
    String[] titles = new String[]{"Direct Message", "Whats Web"};

    public ViewPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new DirectChat();
        }
        if (position == 1) {
            return new WhatsAppWebView();
        }
        return null;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
