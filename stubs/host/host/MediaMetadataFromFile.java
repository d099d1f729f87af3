package host;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.drew.imaging.mp4.Mp4MetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.mp4.Mp4Directory;
import com.drew.metadata.mp4.media.Mp4VideoDirectory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Stand-in for the phone's media framework behind MediaMetadataRetriever, the host's part and not
 * the app's: a Robolectric shadow (named in robolectric.properties) that reads the duration, width
 * and height of the MP4 file given by setDataSource(String) or setDataSource(Context, Uri) with a
 * file Uri, through metadata-extractor. Like the platform, it answers null where the file has no
 * such value or cannot be read. {@link #giveMediaPlayerDurations()} does the same for MediaPlayer.
 */
@Implements(MediaMetadataRetriever.class)
public class MediaMetadataFromFile extends ShadowMediaMetadataRetriever {
    private String path;

    /**
     * Makes Robolectric's MediaPlayer take each file's duration from the file, read as above; a
     * file without one can't be prepared. Robolectric resets this for each test, so it is set
     * where the media store stand-in is registered.
     */
    public static void giveMediaPlayerDurations() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(Uri.parse(ReflectionHelpers.getField(source, "dataSource")).getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? null : new ShadowMediaPlayer.MediaInfo(Integer.parseInt(duration), 0);
        });
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        // A bad path is kept without the platform's IllegalArgumentException, and every key then
        // gives null.
        this.path = path;
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        // A non-file Uri leaves no path, so all keys give null, while the platform opens such a
        // Uri through the content resolver.
        path = "file".equals(uri.getScheme()) ? uri.getPath() : null;
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        try {
            // Only MP4 is read here, so other containers that the platform handles give null.
            Metadata metadata = Mp4MetadataReader.readMetadata(new File(path));
            Mp4Directory movie = metadata.getFirstDirectoryOfType(Mp4Directory.class);
            Mp4VideoDirectory video = metadata.getFirstDirectoryOfType(Mp4VideoDirectory.class);
            switch (keyCode) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    return String.valueOf(movie.getLong(Mp4Directory.TAG_DURATION) * 1000
                            / movie.getLong(Mp4Directory.TAG_TIME_SCALE));
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                    return String.valueOf(video.getInt(Mp4VideoDirectory.TAG_WIDTH));
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                    return String.valueOf(video.getInt(Mp4VideoDirectory.TAG_HEIGHT));
                default:
                    // Other keys always give null, unlike the platform.
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
