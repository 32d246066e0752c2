/*
 * Supplies three tabs in order: map, log and settings. Positions index both getItem and
 * TAB_TITLES, so the two must stay in step.
 */
package cz.calsatix.mbwblueqiconnector.ui;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cz.calsatix.mbwblueqiconnector.R;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.tab_map, R.string.tab_log, R.string.tab_settings};
    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        switch (position) {
            case 0:
                return MapFragment.newInstance();
            case 1:
                return LogFragment.newInstance();
            case 2:
                return SettingsFragment.newInstance();
        }
        // Positions outside 0 to 2 return null, and getCount keeps the pager from requesting them.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        // Show 3 total pages.
        return TAB_TITLES.length;
    }
}
