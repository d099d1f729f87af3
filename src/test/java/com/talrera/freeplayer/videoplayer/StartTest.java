/*
 * Checks the main screen right after start: with permissions granted, it checks the two tab titles
 * and the header; with them refused through App.start(false), it checks that the ViewPager gets no
 * adapter and that a Permission Denied text shows.
 */
package com.talrera.freeplayer.videoplayer;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.talrera.freeplayer.videoplayer.Activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        App.reset();
    }

    @Test
    public void startShowsTheTwoTabsAndTheAppName() {
        MainActivity activity = App.start();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Video", App.texts(tabs.getTabAt(0).getCustomView()));
        assertEquals("Folder", App.texts(tabs.getTabAt(1).getCustomView()));
        assertEquals("Video Player", ((TextView) activity.findViewById(R.id.headerTxt)).getText().toString());
    }

    @Test
    public void refusedPermissionsLeaveTheScreenWithoutListsAndSaySo() throws Exception {
        // A video exists, so an empty screen here can only come from the refused permissions, not
        // from having no videos.
        App.video("m/a.mp4", 1_000);
        MainActivity activity = App.start(false);
        assertEquals(null, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewPager)).getAdapter());
        assertTrue(App.texts(activity.getWindow().getDecorView()).contains("Permission Denied"));
    }
}
