/*
 * Drives the hidden-videos screen under Robolectric. Each test puts videos in ordinary folders or
 * straight into the .vidplayer folder under external storage, opens HiddenVideoActivity through
 * openHiddenVideos, and acts on its rows, its selection bar and its bottom sheets. The checks then
 * look at the files on disk, at the media store row count and at the lists on MainActivity. The
 * h2000dp qualifier makes the screen 2000dp high, so long lists have room to lay out their rows.
 */
package com.talrera.freeplayer.videoplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talrera.freeplayer.videoplayer.Activity.HiddenVideoActivity;
import com.talrera.freeplayer.videoplayer.Activity.MainActivity;
import com.talrera.freeplayer.videoplayer.Activity.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HiddenVideosTest {

    @Before
    public void setUp() {
        // Runs before each test, because the counts below, such as three entries in
        // MyApplication.selectedVideos, assume nothing is carried over from an earlier test.
        App.reset();
    }

    /**
     * Gives a path inside the .vidplayer folder under external storage; hidden("") is the folder
     * itself, which tests create with mkdirs before writing files into it.
     */
    private File hidden(String name) {
        return new File(Environment.getExternalStorageDirectory(), ".vidplayer/" + name);
    }

    /**
     * setup() takes the activity through create, start and resume, and App.settle comes before the
     * list is read, as it does after every step below that changes what is shown.
     */
    private HiddenVideoActivity openHiddenVideos() {
        HiddenVideoActivity activity = Robolectric.buildActivity(HiddenVideoActivity.class).setup().get();
        App.settle();
        return activity;
    }

    @Test
    public void videoHiddenFromAnOpenFolderUnhidesToThatFolderAfterARestartAndIsListedOnce() throws Exception {
        File a = App.video("Movies/a.mp4", 1_000);
        App.video("Camera/b.mp4", 1_000);
        MainActivity main = App.start();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        App.settle();
        RecyclerView folders = App.list(main, R.id.folderrecyclerView);
        App.row(folders, App.rows(folders).indexOf("Movies")).performClick();
        App.settle();
        // Inside Movies, row 0 of the same RecyclerView is a.mp4; its more-options sheet's Hide
        // entry is chosen and the dialog is confirmed.
        App.sheet(App.row(folders, 0), R.id.videolistmoreOption, R.id.hideLayout);
        App.confirm();
        // Starting MainActivity again stands for a restart, so the unhide must find Movies from
        // what was saved rather than from what the earlier screen held.
        main = App.start();

        HiddenVideoActivity activity = openHiddenVideos();
        RecyclerView list = App.list(activity, R.id.privaterecyclerview);
        assertEquals(Collections.singletonList("a.mp4 | 451.00 b | 00:00:01"), App.rows(list));
        // A second long press keeps one selection, which one tap ends.
        App.longPress(App.row(list, 0));
        App.longPress(App.row(list, 0));
        App.row(list, 0).performClick();
        App.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.unhideSelectedVideo).getVisibility());
        App.longPress(App.row(list, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.unhideSelectedVideo).getVisibility());
        activity.findViewById(R.id.unhideSelectedVideo).performClick();
        App.confirm();
        // a is back at its own path, so the main list holds a, b and one Ad row after the first
        // video, hence three rows, and the media store counts two.
        assertTrue(a.exists());
        assertFalse(hidden("a.mp4").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.privatenovideolayout).getVisibility());
        assertEquals(2, ActionsTest.mediaStoreRows(main));
        assertEquals(3, App.rows(App.list(main, R.id.videorecyclerView)).size());
    }

    @Test
    public void videoWithNoRecordedFolderUnhidesToTheFallback() throws Exception {
        MainActivity main = App.start();
        // Registered with the media store, as a phone's scanner may do.
        App.video(".vidplayer/x.mp4", 2_000);
        // Unlike x, y is written straight to disk without going through App.video.
        App.writeMp4(hidden("y.mp4"), 2_000, 640, 360, 0);
        // A file whose duration can't be read is listed and unhidden too.
        try (FileOutputStream out = new FileOutputStream(hidden("z.mkv"))) {
            out.write(new byte[100]);
        }
        HiddenVideoActivity activity = openHiddenVideos();
        // The 100 zero bytes give a size of 100.00 b, and since no duration can be read the row
        // shows 00:00:00.
        assertTrue(App.rows(App.list(activity, R.id.privaterecyclerview)).contains("z.mkv | 100.00 b | 00:00:00"));
        // A long click starts selection, and select all then adds all three hidden files.
        App.row(App.list(activity, R.id.privaterecyclerview), 0).performLongClick();
        activity.findViewById(R.id.selectall).performClick();
        App.settle();
        assertEquals(3, MyApplication.selectedVideos.size());
        activity.findViewById(R.id.unhideSelectedVideo).performClick();
        App.confirm();
        // With no folder recorded, all three go to DCMI under external storage, and afterwards
        // each of them, y and z included, counts in the media store.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCMI/x.mp4").exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCMI/y.mp4").exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCMI/z.mkv").exists());
        assertEquals(3, ActionsTest.mediaStoreRows(main));
    }

    @Test
    public void deleteFromTheHiddenVideosSheetReloadsTheList() throws Exception {
        App.start();
        hidden("").mkdirs();
        App.writeMp4(hidden("x.mp4"), 2_000, 640, 360, 0);
        HiddenVideoActivity activity = openHiddenVideos();
        // Delete sits in the same sheet as share and rename; once it is confirmed, the file is
        // gone and the reloaded empty list shows the no-video layout.
        App.sheet(App.row(App.list(activity, R.id.privaterecyclerview), 0), R.id.privatevideolistmoreOption, R.id.privatedeleteLayout);
        App.confirm();
        assertFalse(hidden("x.mp4").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.privatenovideolayout).getVisibility());
    }

    @Test
    public void hiddenVideoPlaysSharesAndShowsItsDetails() throws Exception {
        App.start();
        hidden("").mkdirs();
        // 61_000 ms and 2048 bytes are what the details line below shows as 00:01:01 and 2.00 kb,
        // so kb means 1024 bytes here; the space in the name tests the share URI path.
        App.writeMp4(hidden("x y.mp4"), 61_000, 320, 240, 2048);
        HiddenVideoActivity activity = openHiddenVideos();
        View row = App.row(App.list(activity, R.id.privaterecyclerview), 0);
        row.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The position extra indexes MyApplication.videoList, which must now hold the hidden
        // file's path.
        assertEquals(hidden("x y.mp4").getAbsolutePath(), MyApplication.videoList.get(play.getIntExtra("position", -1)).getPath());

        App.sheet(row, R.id.privatevideolistmoreOption, R.id.privateshareLayout);
        // A hidden video is not offered Hide again, which would copy the file onto itself.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.privatehideLayout).getVisibility());
        // The share intent travels inside the started intent's EXTRA_INTENT, as with a chooser;
        // Uri.getPath decodes the path, so the space comes back as typed.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith("/.vidplayer/x y.mp4"));

        App.sheet(row, R.id.privatevideolistmoreOption, R.id.privaterenameLayout);
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.privatenameDetail).getRootView();
        assertTrue(App.texts(sheet).contains("Duration : 00:01:01 | Size : 2.00 kb | Resolution :320*240"));
    }
}
