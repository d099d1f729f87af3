package com.talrera.freeplayer.videoplayer;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrera.freeplayer.videoplayer.Activity.MainActivity;
import com.talrera.freeplayer.videoplayer.Utils.PrefKeys;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
        MyApplication.isAdFree = false;
        MyApplication.isDarkTheme = false;
        PrefKeys.hiddenFlag = false;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /** Writes an MP4 of the given length at a path under the external storage and registers it. */
    public static File video(String path, long durationMs) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        writeMp4(file, durationMs, 640, 360);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    public static MainActivity start(boolean allow) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int answer = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (allow) shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked, new int[]{answer, answer});
        settle();
        return activity;
    }

    public static MainActivity start() {
        return start(true);
    }

    /** Runs the main looper's tasks, layout passes included, until the lists have bound. */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The visible texts of each row of a list, joined by " | ". */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    static String texts(View view) {
        if (view instanceof TextView) return view.isShown() ? ((TextView) view).getText().toString() : "";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) texts.append(texts.length() > 0 ? " | " : "").append(text);
            }
        }
        return texts.toString();
    }

    /** A minimal MP4: a movie header with the duration and one video track with its size. */
    static void writeMp4(File file, long durationMs, int width, int height) throws IOException {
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
        }
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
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
        for (int value : values) out.writeInt(value);
        return bytes.toByteArray();
    }
}
