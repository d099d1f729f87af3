/*
 * Robolectric tests of MainActivity's per-video actions: multi-selection, delete, hide, share and
 * the details sheet. Each test resets shared state, writes small MP4 files through App.video and
 * starts the app. It then drives the video list with long presses, toolbar buttons and the per-row
 * more-options sheet. The checks cover files on disk, media store rows, toasts, started intents
 * and the visible row texts. Rows are ordered newest first, and App.video makes each new file a
 * minute newer than the previous one.
 */
package com.talrera.freeplayer.videoplayer;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talrera.freeplayer.videoplayer.Activity.MainActivity;
import com.talrera.freeplayer.videoplayer.Utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 2000dp-tall screen lets the RecyclerView lay out every row. App.row needs this, because a
 * position with no bound view holder gives null.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ActionsTest {

    @Before
    public void setUp() {
        App.reset();
    }

    /**
     * Counts what the registered media store still lists, so a test can tell that delete and hide
     * removed the entry as well as the file.
     */
    static int mediaStoreRows(MainActivity activity) {
        Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    private int shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void selectionTogglesRowsSwapsTheToolbarAndEndsWithBack() throws Exception {
        App.video("m/a.mp4", 1_000);
        App.video("m/b.mp4", 1_000);
        App.video("m/c.mp4", 1_000);
        MainActivity activity = App.start();
        RecyclerView list = App.list(activity, R.id.videorecyclerView);
        // The long press starts selection mode with row 0 selected. After that a plain click
        // toggles a row, so clicking row 2 makes two.
        App.longPress(App.row(list, 0));
        App.row(list, 2).performClick();
        App.settle();
        assertEquals(2, MyApplication.selectedVideos.size());
        assertEquals(View.VISIBLE, App.row(list, 2).findViewById(R.id.selectLayout).getVisibility());
        // While selecting, the sort, search and more buttons are hidden and the delete, select-all
        // and hide buttons are shown.
        for (int id : new int[]{R.id.sortDialog, R.id.searchDialog, R.id.moreOption}) assertEquals(View.GONE, shown(activity, id));
        for (int id : new int[]{R.id.deleteSelectedVideo, R.id.selectall, R.id.hideSelectedVideo}) assertEquals(View.VISIBLE, shown(activity, id));

        // Clicking a selected row deselects it, so the count goes from 2 to 1.
        App.row(list, 2).performClick();
        App.settle();
        assertEquals(1, MyApplication.selectedVideos.size());
        // The first press of select all selects all three rows. The second press, with everything
        // selected, clears the selection and ends selection mode, so the sort button is back.
        activity.findViewById(R.id.selectall).performClick();
        App.settle();
        assertEquals(3, MyApplication.selectedVideos.size());
        activity.findViewById(R.id.selectall).performClick();
        App.settle();
        assertEquals(0, MyApplication.selectedVideos.size());
        assertEquals(View.VISIBLE, shown(activity, R.id.sortDialog));

        // performLongClick enters selection mode just as the touch-driven long press did above.
        App.row(list, 0).performLongClick();
        App.settle();
        App.back(activity);
        assertEquals(0, MyApplication.selectedVideos.size());
        assertEquals(View.GONE, App.row(list, 0).findViewById(R.id.selectLayout).getVisibility());
        // Back ended the selection instead of closing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deleteFromTheToolbarAndFromTheSheetRemovesFilesAndRows() throws Exception {
        File a = App.video("m/a.mp4", 1_000);
        File b = App.video("m/b.mp4", 1_000);
        File c = App.video("m/c.mp4", 1_000);
        MainActivity activity = App.start();
        RecyclerView list = App.list(activity, R.id.videorecyclerView);
        // Rows are newest first with an ad row at position 1. Positions 0 and 2 are therefore c
        // and b, which the assertions below confirm.
        App.row(list, 0).performLongClick();
        App.row(list, 2).performClick();
        activity.findViewById(R.id.deleteSelectedVideo).performClick();
        App.confirm();
        assertFalse(c.exists() || b.exists());
        assertEquals("Delete Successfully", ShadowToast.getTextOfLatestToast());
        // Each row reads as name, size and duration. 451.00 b is the size of an unpadded file from
        // App.writeMp4.
        assertEquals(Collections.singletonList("a.mp4 | 451.00 b | 00:00:01"), App.rows(list));

        // The single-row delete goes through the row's more-options sheet and the same OK dialog.
        App.sheet(App.row(list, 0), R.id.videolistmoreOption, R.id.videodeleteLayout);
        App.confirm();
        assertFalse(a.exists());
        assertEquals(0, mediaStoreRows(activity));
        // With the last video gone, the empty-list view appears.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.novideolayout).getVisibility());
    }

    @Test
    public void hideMovesTheFileIntoTheHiddenFolderAndKeepsItsFolder() throws Exception {
        File a = App.video("Movies/a.mp4", 1_000);
        App.video("Camera/b.mp4", 1_000);
        MainActivity activity = App.start();
        RecyclerView list = App.list(activity, R.id.videorecyclerView);
        // Row 2 is a, the older file, which sits behind b and the ad row.
        App.sheet(App.row(list, 2), R.id.videolistmoreOption, R.id.hideLayout);
        App.confirm();
        App.settle();
        assertFalse(a.exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".vidplayer/a.mp4").exists());
        assertEquals("Hide videos successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("b.mp4 | 451.00 b | 00:00:01"), App.rows(list));
        assertEquals(1, mediaStoreRows(activity));
        // The hidden-paths preference is a JSON object mapping each file name to the file's
        // original parent folder.
        Map<?, ?> folders = new Gson().fromJson(PreferenceHelper.loadHiddenPaths(activity), Map.class);
        assertEquals(a.getParent(), folders.get("a.mp4"));

        App.row(list, 0).performLongClick();
        activity.findViewById(R.id.hideSelectedVideo).performClick();
        App.confirm();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.novideolayout).getVisibility());
        // Both hidden files are in the map, so a second hide adds an entry rather than replacing
        // the stored JSON.
        assertEquals(2, new Gson().fromJson(PreferenceHelper.loadHiddenPaths(activity), Map.class).size());
    }

    @Test
    public void shareOpensAChooserWithTheFileProvidersUri() throws Exception {
        // The spaces in the folder and file names check that the content URI's path decodes back
        // to the real path.
        App.video("My Movies/a b.mp4", 1_000);
        MainActivity activity = App.start();
        App.sheet(App.row(App.list(activity, R.id.videorecyclerView), 0), R.id.videolistmoreOption, R.id.videolistshareLayout);
        // A chooser wraps the ACTION_SEND intent. Its stream extra is a FileProvider URI under the
        // app's provider authority.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.talrera.freeplayer.videoplayer.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/My Movies/a b.mp4"));

        // The same from the open folder on the Folder tab.
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        App.settle();
        RecyclerView folders = App.list(activity, R.id.folderrecyclerView);
        App.row(folders, 0).performClick();
        App.settle();
        App.sheet(App.row(folders, 0), R.id.videolistmoreOption, R.id.videolistshareLayout);
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith("/My Movies/a b.mp4"));
    }

    @Test
    public void detailsShowNamePathSizeDurationDateAndResolution() throws Exception {
        // 3,725,000 ms is 3,725 s, shown as 01:02:05. 1,536 bytes shows as 1.50 kb. Minute 60 sets
        // the modification time to 3,600,000 ms after the epoch, shown as Jan 01,1970. 640*360 is
        // the size App.video always writes.
        File a = App.video("Movies/a.mp4", 3_725_000, 1536, 60);
        MainActivity activity = App.start();
        // The folderrenameLayout action of this sheet opens the details dialog checked below.
        App.sheet(App.row(App.list(activity, R.id.videorecyclerView), 0), R.id.videolistmoreOption, R.id.folderrenameLayout);
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.nameDetail).getRootView();
        assertEquals("Name : a.mp4 | Path : " + a.getPath() + " | Duration : 01:02:05 | Size : 1.50 kb"
                + " | Resolution :640*360 | Date : Jan 01,1970", App.texts(sheet));
    }
}
