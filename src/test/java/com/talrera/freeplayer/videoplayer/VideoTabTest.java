/*
 * Tests the Video tab of MainActivity and the Folder tab beside it, reading each list as row
 * strings from App.rows, where "Ad" marks an ad row. It covers how rows format size and duration,
 * where ad rows fall, the saved sort order, search, and tapping a row. A tap starts PlayerActivity
 * with a position into MyApplication.videoList and saves the last played path. The h2000dp
 * qualifier gives a 2000dp-high screen, so lists have room for their rows.
 */
package com.talrera.freeplayer.videoplayer;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.talrera.freeplayer.videoplayer.Activity.MainActivity;
import com.talrera.freeplayer.videoplayer.Activity.PlayerActivity;
import com.talrera.freeplayer.videoplayer.Utils.PrefKeys;
import com.talrera.freeplayer.videoplayer.Utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class VideoTabTest {

    @Before
    public void setUp() {
        App.reset();
    }

    @Test
    public void videoTabListsExistingVideosWithSizeDurationAndAdRows() throws Exception {
        // gone.mp4 is registered and then deleted, so a missing file must not be listed; 3_725_000
        // ms is 1 h 2 min 5 s, which shows as 01:02:05.
        App.video("Movies/a.mp4", 61_000);
        App.video("Movies/gone.mp4", 1_000).delete();
        App.video("Camera/b.mp4", 3_725_000);
        MainActivity activity = App.start();
        assertEquals(Arrays.asList("b.mp4 | 451.00 b | 01:02:05", "Ad", "a.mp4 | 451.00 b | 00:01:01"),
                App.rows(App.list(activity, R.id.videorecyclerView)));
    }

    @Test
    public void sizeAndDurationUnitsStepAtTheirBoundaries() throws Exception {
        // The last argument puts the rows in the order a to d under the default sort. 1024 bytes
        // stays 1024.00 b while 1025 steps up to 1.00 kb, and 59_999 ms is cut down to 00:00:59.
        // 90_000_000 ms is 25 hours, since hours do not wrap at 24, and 1.5 MiB shows as 1.50 mb.
        App.video("m/a.mp4", 59_999, 1024, 6);
        App.video("m/b.mp4", 3_600_000, 1025, 5);
        App.video("m/c.mp4", 90_000_000, 1024 * 1024, 4);
        App.video("m/d.mp4", 1_000, 1024 * 1024 * 3 / 2, 3);
        MainActivity activity = App.start();
        assertEquals(Arrays.asList("a.mp4 | 1024.00 b | 00:00:59", "Ad", "b.mp4 | 1.00 kb | 01:00:00",
                "c.mp4 | 1024.00 kb | 25:00:00", "d.mp4 | 1.50 mb | 00:00:01"), App.rows(App.list(activity, R.id.videorecyclerView)));
        // The Folder tab's rows format them their own way, to the same result.
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        App.settle();
        // Row 0 is the only folder, m, and its video rows drop the extension.
        RecyclerView folder = App.list(activity, R.id.folderrecyclerView);
        App.row(folder, 0).performClick();
        App.settle();
        assertEquals(Arrays.asList("a | 1024.00 b | 00:00:59", "Ad", "b | 1.00 kb | 01:00:00",
                "c | 1024.00 kb | 25:00:00", "d | 1.50 mb | 00:00:01"), App.rows(folder));
    }

    @Test
    public void adRowsComeAfterTheFirstVideoThenAfterEveryFive() throws Exception {
        for (int i = 0; i < 12; i++) App.video("m/v" + i + ".mp4", 1_000);
        // View type 2 marks an ad row. With 12 videos the list runs video, Ad, five videos, Ad,
        // five videos, Ad, last video, which puts ads at 1, 7 and 13 and makes 15 rows in all.
        RecyclerView.Adapter adapter = App.list(App.start(), R.id.videorecyclerView).getAdapter();
        List<Integer> adRows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == 2) adRows.add(i);
        }
        assertEquals(Arrays.asList(1, 7, 13), adRows);
        assertEquals(15, adapter.getItemCount());
    }

    @Test
    public void sortChoiceIsSavedAndOrdersBothTabs() throws Exception {
        // The third argument is the size, so c is smallest, then a, then b; the fourth puts the
        // videos in the order a, c, b under the default last-modified-first order.
        App.video("B/b.mp4", 1_000, 3000, 1);
        App.video("C/c.mp4", 1_000, 1000, 2);
        App.video("A/a.mp4", 1_000, 2000, 3);
        MainActivity activity = App.start();
        // Nothing saved: last modified first.
        assertEquals("a c b", order(activity, R.id.videorecyclerView));
        // Each pair holds the value saved under PrefKeys.sortOrder and the names in the order that
        // value gives: size puts the smallest first, date gives b c a and lastDate gives a c b.
        String[][] choices = {{"asc", "a b c"}, {"desc", "c b a"}, {"size", "c a b"}, {"date", "b c a"}, {"lastDate", "a c b"}};
        // These sort rows line up by index with choices.
        int[] layouts = {R.id.atozSortLayout, R.id.ztoaSortLayout, R.id.sizeSortLayout, R.id.dateSortLayout, R.id.dateModifyLayout};
        for (int i = 0; i < choices.length; i++) {
            activity.findViewById(R.id.sortDialog).performClick();
            ShadowDialog.getLatestDialog().findViewById(layouts[i]).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
            App.settle();
            assertEquals(choices[i][0], PreferenceHelper.loadSortOrder(activity, PrefKeys.sortOrder));
            assertEquals(choices[i][1], order(activity, R.id.videorecyclerView));
            // Each folder is named after its video in upper case and holds only that video, so the
            // folder list must follow the same order.
            assertEquals(choices[i][1].toUpperCase(), order(activity, R.id.folderrecyclerView));
        }
        // After a restart, OK with no pick keeps the saved choice.
        activity.findViewById(R.id.sortDialog).performClick();
        // The loop ended on lastDate, so a size order after the restart can only come from this
        // pick being saved.
        ShadowDialog.getLatestDialog().findViewById(R.id.sizeSortLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        activity = App.start();
        activity.findViewById(R.id.sortDialog).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        App.settle();
        assertEquals("c a b", order(activity, R.id.videorecyclerView));
    }

    /**
     * Joins the row names, skipping Ad rows, by cutting each row at its first dot or bar; for
     * example, "a.mp4 | 451.00 b | 00:00:01" gives "a".
     */
    private String order(MainActivity activity, int listId) {
        StringBuilder order = new StringBuilder();
        for (String row : App.rows(App.list(activity, listId))) {
            if (!row.equals("Ad")) order.append(order.length() > 0 ? " " : "").append(row.split("[.|]")[0].trim());
        }
        return order.toString();
    }

    @Test
    public void searchFiltersByNameAndItsBackArrowRestoresTheRowsWithAds() throws Exception {
        App.video("m/Holiday.mp4", 1_000);
        App.video("m/party.mp4", 1_000);
        App.video("m/beach holiday.mp4", 1_000);
        MainActivity activity = App.start();
        activity.findViewById(R.id.searchDialog).performClick();
        ((EditText) activity.findViewById(R.id.searchTxt)).setText("HOLI");
        App.settle();
        RecyclerView list = App.list(activity, R.id.videorecyclerView);
        assertEquals(Arrays.asList("beach holiday.mp4 | 451.00 b | 00:00:01", "Holiday.mp4 | 451.00 b | 00:00:01"), App.rows(list));
        activity.findViewById(R.id.mainback).performClick();
        App.settle();
        // Going back restores all three videos with their Ad row at index 1, four rows in all.
        assertEquals(4, App.rows(list).size());
        assertEquals("Ad", App.rows(list).get(1));
    }

    @Test
    public void tapPlaysTheRowsVideoAndSavesItAsLastPlayed() throws Exception {
        for (int i = 7; i >= 0; i--) App.video("m/v" + i + ".mp4", 1_000);
        MainActivity activity = App.start();
        RecyclerView list = App.list(activity, R.id.videorecyclerView);
        // Rows: v0, Ad, v1 to v5, Ad, v6, v7.
        App.row(list, 8).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("video_list", play.getAction());
        // Row 8, less the two Ad rows above it, gives position 6, the video's index among the
        // videos alone.
        assertEquals(6, play.getIntExtra("position", -1));

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        VideoView videoView = player.findViewById(R.id.videoView);
        assertTrue(shadowOf(videoView).getVideoPath().endsWith("m/v6.mp4"));
        // Building the player is enough to save this path as last played.
        assertTrue(PreferenceHelper.loadString(player, PrefKeys.lastPlayVideo).endsWith("m/v6.mp4"));
        // At the end the next video plays, and after the last the player closes.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(shadowOf(videoView).getVideoPath().endsWith("m/v7.mp4"));
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void duringASearchATapPlaysTheRowsOwnIndex() throws Exception {
        for (int i = 7; i >= 0; i--) App.video("m/v" + i + ".mp4", 1_000);
        MainActivity activity = App.start();
        activity.findViewById(R.id.searchDialog).performClick();
        ((EditText) activity.findViewById(R.id.searchTxt)).setText("v");
        App.settle();
        // The search for v matches all eight videos and the filtered list has no Ad rows, so row 6
        // is v6 and the position sent is 6.
        App.row(App.list(activity, R.id.videorecyclerView), 6).performClick();
        assertEquals(6, shadowOf(activity).getNextStartedActivity().getIntExtra("position", -1));
        assertTrue(MyApplication.videoList.get(6).getPath().endsWith("m/v6.mp4"));
    }

    @Test
    public void lastPlayIconShowsOnTheNextStartAndReplays() throws Exception {
        App.video("m/a.mp4", 1_000);
        MainActivity first = App.start();
        // Nothing has been played yet, so the last-play icon is hidden.
        assertEquals(android.view.View.GONE, first.findViewById(R.id.lastPlay).getVisibility());
        App.row(App.list(first, R.id.videorecyclerView), 0).performClick();
        // Building the player saves a.mp4 as last played, which the next start reads.
        Robolectric.buildActivity(PlayerActivity.class, shadowOf(first).getNextStartedActivity()).setup();

        MainActivity next = App.start();
        assertEquals(android.view.View.VISIBLE, next.findViewById(R.id.lastPlay).getVisibility());
        next.findViewById(R.id.lastPlay).performClick();
        Intent replay = shadowOf(next).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), replay.getComponent().getClassName());
        // The replay starts at position 0, which MyApplication.videoList maps back to a.mp4.
        assertEquals(0, replay.getIntExtra("position", -1));
        assertTrue(MyApplication.videoList.get(0).getPath().endsWith("m/a.mp4"));
    }
}
