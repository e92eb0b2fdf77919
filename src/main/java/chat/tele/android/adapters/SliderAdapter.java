/*
 * Creates the two pages of a pager: position 0 is the channel list and every other position is the
 * discussion list, and each page has a matching string title.
 */
package chat.tele.android.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import chat.tele.android.R;
import chat.tele.android.fragments.ChannelFragment;
import chat.tele.android.fragments.ThemeFragment;

/**
 * The two pages of ChannelActivity: the channels, then the discussions.
 */
public class SliderAdapter extends FragmentPagerAdapter {

    private final Context context;

    public SliderAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives ThemeFragment; getCount keeps positions to 0 and 1.
        if (position == 0) {
            return new ChannelFragment();
        } else {
            return new ThemeFragment();
        }
    }

    @Override
    public int getCount() {
        // This count must stay in step with the position branches in getItem and getPageTitle.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The titles follow the same split as getItem, so page and title stay paired.
        if (position == 0) {
            return context.getString(R.string.channels);
        } else {
            return context.getString(R.string.discussions);
        }
    }
}
