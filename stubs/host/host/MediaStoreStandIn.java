package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stand-in for the phone's media store (authority "media"), the host's part and not the app's.
 * Robolectric's own fake refuses an insert that sets _data and a delete by selection, and names
 * each folder after the first path segment; this one behaves as the media store of the Android
 * versions the app was written for. Register it with
 * {@code Robolectric.setupContentProvider(MediaStoreStandIn.class, "media")}.
 * <p>
 * One SQLite table of videos. Insert takes _data and fills the display name, title, folder name,
 * size and modification date from the file, the date taken (in milliseconds) from the modification
 * date when it is not given, and duration and resolution from the media metadata
 * (see MediaMetadataFromFile) when they are not given. Query and delete pass the caller's
 * projection, selection, arguments and sort order through.
 */
public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, title TEXT, bucket_display_name TEXT, _size INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, duration INTEGER, resolution TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored here, as in delete and update, so every call works on the one video
        // table, while the platform routes each call by its uri.
        return database.query("video", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String path = values.getAsString(MediaStore.Video.Media.DATA);
        if (path != null) {
            File file = new File(path);
            String name = file.getName();
            row.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            row.put(MediaStore.Video.Media.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            row.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
            row.put(MediaStore.Video.Media.SIZE, file.length());
            row.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
            if (!row.containsKey(MediaStore.Video.Media.DATE_TAKEN)) {
                row.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            if (!row.containsKey(MediaStore.Video.Media.DURATION)) {
                row.put(MediaStore.Video.Media.DURATION, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            }
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (!row.containsKey(MediaStore.Video.Media.RESOLUTION) && width != null && height != null) {
                row.put(MediaStore.Video.Media.RESOLUTION, width + "x" + height);
            }
        }
        // No change is signalled to content observers after insert, delete or update, unlike the
        // platform's media store.
        return ContentUris.withAppendedId(uri, database.insert("video", null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete("video", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update("video", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // This is always null here, while the platform's media store answers a MIME type for its
        // uris.
        return null;
    }
}
