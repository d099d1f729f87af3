/*
 * Supplies a two-page pager. getItem builds a new fragment on each call: index 1 gets a
 * FolderFragment, and every other index gets a VideoFragment. Both are given the activity passed
 * to the constructor.
 */
package com.talrera.freeplayer.videoplayer.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talrera.freeplayer.videoplayer.Activity.MainActivity;
import com.talrera.freeplayer.videoplayer.fragment.FolderFragment;
import com.talrera.freeplayer.videoplayer.fragment.VideoFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    private Activity activity;

    public TabsPagerAdapter(FragmentManager fm, MainActivity activity) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 1) {
            return new FolderFragment(activity);
        } else{
            return new VideoFragment(activity);

        }
    }

    @Override
    public int getCount() {
        // Only indexes 0 and 1 are requested, so page 0 is always the video list.
        return 2;
    }


}
