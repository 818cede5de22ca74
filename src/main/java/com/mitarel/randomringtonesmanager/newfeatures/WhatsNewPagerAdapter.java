/*
 * Creates a new WhatsNewFragment for each pager position.
 */
package com.mitarel.randomringtonesmanager.newfeatures;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class WhatsNewPagerAdapter extends FragmentPagerAdapter {
    public WhatsNewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return WhatsNewFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // Must match the fragment's cases 0 to 5. The activity treats index 5, count minus one, as
        // the last page.
        return 6;
    }
}
