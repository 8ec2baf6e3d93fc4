/*
 * Serves the help pager its tutorial pages, one FragmentTuto per layout in PAGES; the pager asks
 * getCount for the total and getItem for each position.
 */
package com.ixteno.nemesis.ble_remote;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Gives the help screen one FragmentTuto for each tutorial page layout.
 */
public class FragmentAdapterAyuda extends FragmentPagerAdapter
{
    private static final int[] PAGES = {R.layout.tuto_conectar, R.layout.tuto_botones, R.layout.tuto_avisos};

    public FragmentAdapterAyuda(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
        // The position must lie in 0 to 2 or the array index throws; each page is built with the
        // flag false.
        return FragmentTuto.newInstance(PAGES[position], false);
    }

    @Override
    public int getCount()
    {
        return PAGES.length;
    }
}
