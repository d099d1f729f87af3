package host;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrera.freeplayer.videoplayer.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the phone's part and no more, then lets the app run as it would there.
 * Run as {@code mvn -q test -Dtest=Launcher -Dvideos=<folder>}: copies the folder's videos (keeping
 * their sub-folders) into the emulated external storage, registers each with the media store
 * stand-in as the media scanner would, starts MainActivity from its launcher intent, answers the
 * storage permission request as a user tapping Allow, lets the lists load, prints the texts on
 * screen and saves a picture of it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws IOException {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        MediaMetadataFromFile.giveMediaPlayerDurations();
        String folder = System.getProperty("videos", "");
        int count = folder.isEmpty() ? 0 : copyVideos(new File(folder), Environment.getExternalStorageDirectory(), true);
        if (count == 0) {
            System.out.println("No videos found in the folder '" + folder + "' (give one with -Dvideos=<folder>).");
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(asked);
        int[] allowed = new int[asked.length];
        java.util.Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        // The result always comes back with request code 1 and every permission granted, whatever
        // code the activity asked with, while the platform returns the code that was given to
        // requestPermissions.
        activity.onRequestPermissionsResult(1, asked, allowed);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View screen = activity.getWindow().getDecorView();
        print(screen, "");
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
    }

    /**
     * Copies every video under source into target, keeping sub-folders, and registers each that is
     * not under a folder whose name starts with a dot, which the phone's media scanner skips.
     */
    private int copyVideos(File source, File target, boolean register) throws IOException {
        File[] files = source.listFiles();
        if (files == null) return 0;
        int count = 0;
        for (File file : files) {
            File copy = new File(target, file.getName());
            if (file.isDirectory()) {
                count += copyVideos(file, copy, register && !file.getName().startsWith("."));
            } else if (file.getName().toLowerCase().matches(".*\\.(mp4|m4v|3gp|mkv|webm|mov|avi)")) {
                copy.getParentFile().mkdirs();
                Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                count++;
                if (!register) continue;
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, copy.getPath());
                RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        return count;
    }

    /** Prints each visible text; a list's rows one to a line, their texts joined by " | ". */
    private void print(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println(indent + "- " + texts(list.getChildAt(i)));
            }
        } else if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (!text.isEmpty()) System.out.println(indent + text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /** The visible texts under a view, joined by " | ". */
    public static String texts(View view) {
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
}
