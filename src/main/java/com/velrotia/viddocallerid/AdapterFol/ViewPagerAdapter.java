/*
 * Holds the pages and titles a ViewPager shows, kept in two parallel lists. addFragment appends
 * one page and its title, and the pager then reads both lists back by position.
 */
package com.velrotia.viddocallerid.AdapterFol;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager pages and their titles, in the order they are added.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Pages and titles are paired by index, and addFragment appends to both together so the two
     * lists stay the same length.
     */
    ArrayList<Fragment> alfragment = new ArrayList<>();
    ArrayList<String> altitle = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    public void addFragment(Fragment fragment, String title) {
        alfragment.add(fragment);
        altitle.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        // The position must be below getCount(); the pager asks only for positions in that range.
        return alfragment.get(position);
    }

    @Override
    public int getCount() {
        return alfragment.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Reads the title stored at the same index as the page that getItem returns.
        return altitle.get(position);
    }
}
