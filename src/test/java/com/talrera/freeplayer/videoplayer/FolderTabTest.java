/*
 * Robolectric tests of MainActivity's Folder tab. They cover the folder list, opening a folder,
 * the two ways back to the folder list, a statuses folder listed from a file never inserted into
 * the media store, and selection inside an open folder. startOnFolderTab starts the app through
 * App.start and selects the second tab. The same RecyclerView shows folder names and, once a
 * folder is open, its video rows.
 */
package com.talrera.freeplayer.videoplayer;

import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talrera.freeplayer.videoplayer.Activity.MainActivity;
import com.talrera.freeplayer.videoplayer.Activity.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FolderTabTest {

    @Before
    public void setUp() {
        App.reset();
    }

    private MainActivity startOnFolderTab() {
        MainActivity activity = App.start();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        App.settle();
        return activity;
    }

    private String header(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.headerTxt)).getText().toString();
    }

    @Test
    public void folderTabOpensAFolderAndTheBackArrowReturnsToTheFolders() throws Exception {
        App.video("Movies/a.mp4", 1_000);
        // Minutes increase in call order, so c is the newest file, then b, then a.
        App.video("Camera/b.mp4", 2_000);
        App.video("Movies/c.mp4", 3_000);
        MainActivity activity = startOnFolderTab();
        RecyclerView list = App.list(activity, R.id.folderrecyclerView);
        // Newest first, each folder once where it is first seen.
        assertEquals(Arrays.asList("Movies", "Camera"), App.rows(list));

        App.row(list, 0).performClick();
        App.settle();
        assertEquals("Movies", header(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backArrow).getVisibility());
        // With two videos in the open folder, the ad row sits between them.
        assertEquals(Arrays.asList("c | 451.00 b | 00:00:03", "Ad", "a | 451.00 b | 00:00:01"), App.rows(list));

        activity.findViewById(R.id.backArrow).performClick();
        App.settle();
        assertEquals(Arrays.asList("Movies", "Camera"), App.rows(list));
        // The header shows the folder name while a folder is open, and "Video Player" again after
        // going back.
        assertEquals("Video Player", header(activity));
    }

    @Test
    public void backKeyReturnsFromAFolderToTheFolders() throws Exception {
        App.video("Movies/a.mp4", 1_000);
        MainActivity activity = startOnFolderTab();
        RecyclerView list = App.list(activity, R.id.folderrecyclerView);
        App.row(list, 0).performClick();
        App.settle();
        App.back(activity);
        // The back key returns to the folder list instead of leaving the activity.
        assertEquals(Arrays.asList("Movies"), App.rows(list));
    }

    @Test
    public void statusesComesFirstOnlyWhenItsFolderHasFiles() throws Exception {
        App.video("Movies/a.mp4", 1_000);
        // An empty statuses folder adds no row; it is listed only once it holds a file.
        File statuses = new File(Environment.getExternalStorageDirectory(), "Whatsapp/Media/.statuses");
        statuses.mkdirs();
        MainActivity activity = startOnFolderTab();
        assertEquals(Arrays.asList("Movies"), App.rows(App.list(activity, R.id.folderrecyclerView)));

        // This file is written to disk but never inserted into the media store. It still appears
        // after a fresh start, first in the folder list, and with 0 bytes of padding it shows
        // 451.00 b.
        App.writeMp4(new File(statuses, "s.mp4"), 2_000, 640, 360, 0);
        // A new activity is started so the listing is built again with the file present.
        activity = startOnFolderTab();
        RecyclerView list = App.list(activity, R.id.folderrecyclerView);
        assertEquals(Arrays.asList(".statuses", "Movies"), App.rows(list));
        App.row(list, 0).performClick();
        App.settle();
        assertEquals("s.mp4 | 451.00 b | 00:00:02", App.rows(list).get(0));
    }

    @Test
    public void backInAnOpenFolderEndsItsSelectionAndATapPlaysAgain() throws Exception {
        App.video("Movies/a.mp4", 1_000);
        App.video("Movies/b.mp4", 1_000);
        MainActivity activity = startOnFolderTab();
        RecyclerView list = App.list(activity, R.id.folderrecyclerView);
        App.row(list, 0).performClick();
        App.settle();
        // Round 0 leaves selection with the back key and round 1 with the back arrow. Both must
        // clear the selection and keep the folder open, so the next tap plays a video instead of
        // selecting it.
        for (int way = 0; way < 2; way++) {
            App.longPress(App.row(list, 0));
            assertEquals(View.VISIBLE, App.row(list, 0).findViewById(R.id.selectLayout).getVisibility());
            if (way == 0) App.back(activity);
            else activity.findViewById(R.id.backArrow).performClick();
            App.settle();
            assertEquals(0, MyApplication.selectedVideos.size());
            assertEquals(View.GONE, App.row(list, 0).findViewById(R.id.selectLayout).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.sortDialog).getVisibility());
            // Row 2 is a video row, since row 1 is the ad row, so the tap starts PlayerActivity.
            App.row(list, 2).performClick();
            assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
