/*
 * Test helpers shared by the Robolectric tests. reset must run before each test: it replaces
 * MyApplication's shared lists and flags, registers the media store provider and makes background
 * tasks run inline. video writes an MP4 under external storage and inserts it into the media
 * store. start launches MainActivity and answers its permission request. The remaining helpers
 * simulate touches, key presses and dialog taps, each ending in settle so the main looper has run
 * what they posted.
 */
package com.talrera.freeplayer.videoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.talrera.freeplayer.videoplayer.Activity.MainActivity;
import com.talrera.freeplayer.videoplayer.Utils.MaterialLockView;
import com.talrera.freeplayer.videoplayer.Utils.PrefKeys;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import host.Launcher;
import host.MediaMetadataFromFile;
import host.MediaStoreStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: the media store stand-in, small MP4 files on the emulated storage, and the app
 * started from its launcher intent with the storage permissions answered.
 */
public class App {

    /** Resets the statics that outlive one test in Robolectric's sandbox, and registers the media store. */
    public static void reset() {
        MyApplication.selectedVideos = new ArrayList<>();
        MyApplication.videoList = new ArrayList<>();
        MyApplication.isFolderOpen = false;
        MyApplication.isSearching = false;
        // This flag is static too, so it is cleared along with MyApplication's fields.
        PrefKeys.isUnlocked = false;
        // Registers the provider under the "media" authority that MediaStore URIs use, so the
        // app's queries and the inserts in video reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        MediaMetadataFromFile.giveMediaPlayerDurations();
        // FileProvider keeps the roots of the first test's storage; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Background work runs at once, so that a test sees its result after settle().
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable runnable) {
                runnable.run();
            }
        });
    }

    /**
     * Incremented on every two-argument video call and never touched by reset, so each new file is
     * strictly newer than the previous one.
     */
    private static int minute;

    /** A video registered after another is a minute newer (taken and modified). */
    public static File video(String path, long durationMs) throws IOException {
        // Passing 0 bytes means the file gets no padding.
        return video(path, durationMs, 0, ++minute);
    }

    /**
     * Writes an MP4 of the given length (padded to the given bytes) under the external storage,
     * last modified (and so taken) at the given minute, and registers it with the media store.
     */
    public static File video(String path, long durationMs, int bytes, int minute) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Creates missing folders such as "My Movies". The result is ignored because the folder
        // may already exist.
        file.getParentFile().mkdirs();
        writeMp4(file, durationMs, 640, 360, bytes);
        // The modification time is minute × 60,000 ms after the epoch; for example, minute 3 gives
        // 180,000 ms.
        file.setLastModified(minute * 60_000L);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    public static MainActivity start(boolean allow) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() takes the activity through create, start, resume and visible, so any permission
        // request made on the way is already recorded.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Asked only until granted, as on the phone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int answer = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // The results array holds two entries, one for each of the two permissions this
            // expects the request to name. It is delivered directly, as the platform would after
            // its dialog.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer, answer});
            // Pops whatever the grant or denial started, so a test's own getNextStartedActivity
            // call sees only intents from its own actions.
            shadowOf(activity).getNextStartedActivity();
        }
        settle();
        return activity;
    }

    public static MainActivity start() {
        return start(true);
    }

    /** Runs the main looper's tasks, layout passes included, until the lists have bound. */
    public static void settle() {
        // Five rounds of 50 ms, 250 ms of looper time in all. Repeating lets work posted by
        // earlier tasks, such as a layout pass after an adapter change, run as well.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static View row(RecyclerView list, int position) {
        // Throws NullPointerException when the position has no bound view holder, for example a
        // row that was never laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a row's more-options sheet and taps one of its actions. */
    public static void sheet(View row, int moreId, int actionId) {
        row.findViewById(moreId).performClick();
        settle();
        // The sheet is taken as the latest dialog, so it must be the last one shown.
        ShadowDialog.getLatestDialog().findViewById(actionId).performClick();
        settle();
    }

    /** Taps OK on the confirmation dialog that is showing. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Draws a pattern through the given cells (1 to 9, row by row) with one finger. */
    public static void draw(MaterialLockView view, int... cells) {
        for (int i = 0; i < cells.length; i++) {
            // The column is (cell-1)%3 and the row is (cell-1)/3, each moved to the middle of its
            // third. Example: cell 6 gives x = 2.5 × width / 3 and y = 1.5 × height / 3.
            float x = ((cells[i] - 1) % 3 + 0.5f) * view.getWidth() / 3;
            float y = ((cells[i] - 1) / 3 + 0.5f) * view.getHeight() / 3;
            // The first cell gets a touch down and the rest get moves, and the finger lifts at the
            // last cell. The view must already be laid out, since a zero size puts every point at
            // 0,0.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
            if (i == cells.length - 1) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        }
        settle();
    }

    /** Holds a finger on the view until its long press fires, and lifts it then. */
    public static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idling to one millisecond before the long-press timeout leaves the press pending.
        // runOneTask then runs the next scheduled task and moves the clock to it, so the long
        // press fires before ACTION_UP is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() - 1));
        shadowOf(Looper.getMainLooper()).runOneTask();
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    /** Presses and releases the back key on the activity's window. */
    public static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** The visible texts of each row of a list, joined by " | ". */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only attached children count, in child order; positions that were never laid out are
        // missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    static String texts(View view) {
        return Launcher.texts(view);
    }

    /** A minimal MP4: a movie header with the duration and one video track with its size. */
    static void writeMp4(File file, long durationMs, int width, int height, int bytes) throws IOException {
        // Durations beyond Integer.MAX_VALUE milliseconds overflow in this cast.
        int duration = (int) durationMs;
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, duration, 0x10000, 0x01000000, 0, 0), matrix, new byte[24], ints(2));
        byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0, duration, 0, 0, 0, 0), matrix, ints(width << 16, height << 16));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, 1000, duration, 0));
        byte[] hdlr = box("hdlr", ints(0, 0), "vide".getBytes(), new byte[13]);
        byte[] avc1 = box("avc1", new byte[6], new byte[]{0, 1}, new byte[16],
                new byte[]{(byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height},
                ints(0x480000, 0x480000, 0), new byte[]{0, 1}, new byte[32], new byte[]{0, 0x18, -1, -1});
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), avc1));
        byte[] trak = box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", box("vmhd", ints(1, 0, 0)), stbl)));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(box("ftyp", "isom".getBytes(), ints(0x200), "isommp41".getBytes()));
            out.write(box("moov", mvhd, trak));
            // Padding is added only while the file is shorter than bytes. The free box's 8-byte
            // header is subtracted so the file ends at exactly that size, for example 1,536 bytes
            // in the details test. FileOutputStream writes straight to the file, so file.length()
            // already counts what was written.
            if (bytes > file.length()) out.write(box("free", new byte[(int) (bytes - file.length() - 8)]));
        }
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each box is a 4-byte big-endian size that includes the 8 header bytes, then the type
        // written one byte per character, then the parts in order. A box with no parts is 8 bytes.
        int size = 8;
        for (byte[] part : parts) size += part.length;
        out.writeInt(size);
        out.writeBytes(type);
        for (byte[] part : parts) out.write(part);
        return bytes.toByteArray();
    }

    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // DataOutputStream writes each int as four big-endian bytes, so ints(2) is 0,0,0,2.
        for (int value : values) out.writeInt(value);
        return bytes.toByteArray();
    }
}
