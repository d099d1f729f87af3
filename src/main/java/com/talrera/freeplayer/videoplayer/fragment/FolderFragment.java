/*
 * Builds a two-level video browser in one RecyclerView: a list of media-store bucket names, and
 * the videos of the chosen bucket. Both levels call scanVideos, which queries the external video
 * table in the saved sort order and skips rows whose file no longer exists. folderHandler is
 * handed to FolderAdapter, and a message with what 100 opens the folder named in its obj. The
 * static refresh, back and delete Handlers let other components search, navigate or reload. They
 * are rebuilt on every onCreateView, so they always reach the newest view. Each load reports the
 * level it shows to MainActivity.headerHandler and writes MyApplication.isFolderOpen, and opening
 * a folder also rewrites MyApplication.videoList.
 */
package com.talrera.freeplayer.videoplayer.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talrera.freeplayer.videoplayer.Activity.MainActivity;
import com.talrera.freeplayer.videoplayer.MyApplication;
import com.talrera.freeplayer.videoplayer.NativeAds;
import com.talrera.freeplayer.videoplayer.R;
import com.talrera.freeplayer.videoplayer.Utils.PreferenceHelper;
import com.talrera.freeplayer.videoplayer.Utils.PrefKeys;
import com.talrera.freeplayer.videoplayer.adapter.FolderAdapter;
import com.talrera.freeplayer.videoplayer.adapter.VideoListAdapter;
import com.talrera.freeplayer.videoplayer.adapter.VideoListAdapter2;
import com.talrera.freeplayer.videoplayer.models.VideoItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists video folders found in the media store, plus a .statuses entry when that directory has
 * files, and opens one folder's videos in the same list. MyApplication.isFolderOpen is true while
 * a folder is open and false on the folder list, and back and refresh branch on it.
 */
@SuppressLint("ValidFragment")
public class FolderFragment extends Fragment {

    /**
     * These three static Handlers stay null until the first onCreateView, and each later view
     * creation replaces them.
     */
    public static Handler refreshHandler;
    public static Handler backHandler;
    public static Handler deleteHandler;
    View rootView;
    RecyclerView recyclerView;
    Activity activity;
    /**
     * Given to FolderAdapter; only a message with what 100 acts, and its obj must name a folder.
     */
    Handler folderHandler;
    /**
     * Null while the folder list is shown; otherwise it holds the open bucket name or ".statuses",
     * so that delete and refresh can rescan the same folder.
     */
    String selectedFolder;
    /**
     * Only loadFolderVideos sets this; while it is null, the search branch of refreshHandler does
     * nothing.
     */
    VideoListAdapter videoAdapter;
    /**
     * Holds the open folder's items and is replaced on each loadFolderVideos; loadFolders uses a
     * local list and leaves this field alone.
     */
    ArrayList<VideoItem> videos;
    private LinearLayout emptyLayout;

    /**
     * The framework uses this constructor when it recreates the fragment.
     */
    public FolderFragment() {

    }

    /**
     * The no-arg constructor leaves activity null, and the onAttach(Context) override then takes it from
     * the context.
     */
    public FolderFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_folderrecycler, container, false);
        recyclerView = rootView.findViewById(R.id.folderrecyclerView);
        initAds(rootView);
        emptyLayout = rootView.findViewById(R.id.folderrnovideolayout);
        // activity must be set by now, either by the constructor or by onAttach, which runs before
        // onCreateView.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Both flags are reset on every view creation; loadFolders or loadFolderVideos below sets
        // isFolderOpen again before the view is returned.
        MyApplication.isSearching = false;
        MyApplication.isFolderOpen = false;
        // The folder name is saved before loading, so later delete and refresh messages reload the
        // same folder.
        folderHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 100) {
                    selectedFolder = msg.obj.toString();
                    loadFolderVideos(selectedFolder);
                }
                return false;
            }
        });
        // Sent by other components; unlike the key listener, it reloads the folder list even when
        // no folder is open.
        backHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // With a selection active, back ends it in the open folder's VideoListAdapter
                // instead of leaving the folder.
                if (MyApplication.selectedVideos.size() != 0) {
                    VideoListAdapter.selectionHandler.sendMessage(new Message());
                } else {
                    loadFolders();
                }
                return false;
            }
        });
        // Handed to VideoListAdapter. After a delete it clears the selection, tells MainActivity
        // to update its selection state, and rescans selectedFolder, which loadFolderVideos needs
        // to be non-null.
        deleteHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                MyApplication.selectedVideos.clear();
                MainActivity.selectionHandler.sendMessage(new Message());
                Toast.makeText(activity, "Delete successfully", Toast.LENGTH_SHORT).show();
                loadFolderVideos(selectedFolder);
                return false;
            }
        });
        // For what 1000, msg.obj must be non-null, because toString is called on it.
        refreshHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // what 1000 carries a search query; anything else reloads the current view
                if (msg.what == 1000) {
                    if (videoAdapter != null) {
                        videoAdapter.filterVideos(msg.obj.toString());
                    }
                } else {
                    // With a folder open, that folder is rescanned instead of returning to the
                    // list.
                    if (MyApplication.isFolderOpen) {
                        loadFolderVideos(selectedFolder);
                    } else {
                        loadFolders();
                    }
                }
                return false;
            }
        });


        // Must run after rootView is inflated, because it sets focus and a listener on that view.
        setupKeyListener();
        // If the view is recreated on the same fragment instance, the fields from the last open
        // folder still hold, so a folder with at least one video is reopened. For example,
        // "Camera" with 3 videos reopens; an empty folder falls back to the list.
        if (selectedFolder != null && videos != null && videos.size() > 0) {
            loadFolderVideos(selectedFolder);
        } else {
            loadFolders();
        }
        return rootView;
    }


    /**
     * Any exception from loading the banner is swallowed, so view creation goes on without the ad.
     */
    private void initAds(View rootView) {
        try {
            RelativeLayout adsRelativeLayout = rootView.findViewById(R.id.folderadsLayout1);
            NativeAds.loadNativeBanner(activity, adsRelativeLayout);
        } catch (Exception e) {

        }
    }


    /**
     * An OnKeyListener only receives keys while its view has focus, so the root view is made
     * focusable and asks for focus first.
     */
    private void setupKeyListener() {
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // back leaves selection mode first, then the opened folder
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (MyApplication.selectedVideos.size() != 0) {
                        VideoListAdapter.selectionHandler.sendMessage(new Message());
                        return true;
                    } else if (MyApplication.isFolderOpen) {
                        loadFolders();
                        return true;
                    }

                }
                // ACTION_DOWN events, other keys, and back on the folder list with nothing
                // selected are not consumed, so the activity handles them.
                return false;
            }
        });
    }

    /**
     * Scans all videos and keeps each bucket name once, in the order it first appears, which
     * follows the scan's sort order. It can prepend ".statuses" and then binds a FolderAdapter, or
     * shows the empty layout when there are no folders.
     */
    private void loadFolders() {
        // Clearing selectedFolder and isFolderOpen marks the folder list as shown. The header message
        // carries no obj, unlike the one from loadFolderVideos, which carries the folder name.
        selectedFolder = null;
        MyApplication.isFolderOpen = false;
        MainActivity.headerHandler.sendMessage(new Message());
        // This local list shadows the field, so the last opened folder's list survives a return to
        // the folder list.
        ArrayList<VideoItem> videos;
        ArrayList<String> videoDirs = new ArrayList<>();
        videos = new ArrayList<>();
        scanVideos(activity, videos);
        // collect each folder name once
        for (int i = 0; i < videos.size(); i++) {
            // j reaches videoDirs.size() only when no stored name matched. For example, buckets
            // Camera, Movies, Camera give [Camera, Movies].
            int j = 0;
            for (j = 0; j < videoDirs.size(); j++) {
                if (videoDirs.get(j).equals(videos.get(i).getFolder())) {
                    break;
                }
            }
            if (j == videoDirs.size()) {
                videoDirs.add(videos.get(i).getFolder());
            }

        }
        // The folder is listed when the directory holds any entry at all, not only .mp4 files, so
        // opening it can still show the empty layout.
        String statusFileLocation = Environment.getExternalStorageDirectory() + "/Whatsapp/Media/.statuses/";

        if (new File(statusFileLocation).exists()) {
            File[] statusFiles = new File(statusFileLocation).listFiles();
            if (statusFiles != null && statusFiles.length > 0) {
                // Index 0 puts this entry at the top, ahead of the media-store buckets.
                videoDirs.add(0, ".statuses");
            }
        }
        // FolderAdapter receives the names as an array, together with folderHandler for taps.
        String[] dirs = new String[videoDirs.size()];
        videoDirs.toArray(dirs);
        if (videoDirs.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            FolderAdapter folderAdapter = new FolderAdapter(activity, dirs, folderHandler);
            recyclerView.setAdapter(folderAdapter);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

    }


    /**
     * Marks a folder as open and sends its name to the header, then rebuilds this.videos. The
     * ".statuses" entry is built by listing the directory, and any other name by filtering the
     * media-store scan on bucket name.
     */
    private void loadFolderVideos(String dir) {
        MyApplication.isFolderOpen = true;
        Message msg = new Message();
        msg.obj = dir;
        MainActivity.headerHandler.sendMessage(msg);
        this.videos = new ArrayList<>();
        ArrayList<VideoItem> videos = new ArrayList<>();
        scanVideos(activity, videos);
        // ".statuses" is not a media-store bucket, so its videos come straight from the file
        // system.
        if (dir.equals(".statuses")) {
            try {
                String statusFilePath = Environment.getExternalStorageDirectory() + "/Whatsapp/Media/.statuses/";
                File[] files = new File(statusFilePath).listFiles();
                // If listFiles returns null, reading length throws, the outer catch takes it, and
                // the folder shows as empty.
                if (files.length > 0) {
                    for (File file : files) {
                        // The name only has to contain ".mp4" somewhere, not end with it.
                        if (file.exists() && file.toString().contains(".mp4")) {
                            int duration;
                            try {
                                // MediaPlayer.create returns null when the file cannot be opened;
                                // the following call then throws, and the duration falls back to
                                // 0.
                                MediaPlayer mediaPlayer = MediaPlayer.create(activity, Uri.fromFile(file));
                                duration = mediaPlayer.getDuration();
                                mediaPlayer.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                                duration = 0;
                            }
                            VideoItem videoItem = new VideoItem();
                            videoItem.setName(file.getName());
                            videoItem.setPath(file.getAbsolutePath());
                            // Size is the byte count as text, for example "1048576" for a 1 MiB
                            // file; duration is in milliseconds.
                            videoItem.setSize(String.valueOf(file.length()));
                            videoItem.setDuration(String.valueOf(duration));
                            videoItem.setType(1);
                            this.videos.add(videoItem);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Each scanned item whose bucket name equals dir is copied into a new type-1 item.
            // Folder, date taken and resolution are not copied.
            for (int i = 0; i < videos.size(); i++) {
                if (dir != null) {
                    if (dir.equals(videos.get(i).getFolder())) {
                        VideoItem videoItem = new VideoItem();
                        videoItem.setType(1);
                        videoItem.setId(videos.get(i).getId());
                        videoItem.setName(videos.get(i).getName());
                        videoItem.setPath(videos.get(i).getPath());
                        videoItem.setDuration(videos.get(i).getDuration());
                        videoItem.setSize(videos.get(i).getSize());
                        this.videos.add(videoItem);
                    }
                }
            }
        }
        // A new list object replaces the shared list, and it holds a copy of this folder's items.
        MyApplication.videoList = new ArrayList<>();
        MyApplication.videoList.addAll(this.videos);
        if (this.videos.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // The adapter gets deleteHandler, so a delete from this list rescans the same folder.
            videoAdapter = new VideoListAdapter(activity, this.videos, deleteHandler);
            recyclerView.setAdapter(videoAdapter);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * Fills videoList with one VideoItem per row of the external video table whose DATA file still
     * exists. Durations the store lacks are read from the file itself.
     */
    public void scanVideos(Context context, ArrayList<VideoItem> videoList) {
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media.SIZE
        };
        // An empty order is used when no preference is saved or the value is not recognised, and
        // then the provider picks the order.
        String sortOrder = "";
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String choiceType = PreferenceHelper.loadSortOrder(activity, PrefKeys.sortOrder);
        if (choiceType != null) {
            // For example, the choice "size" gives SIZE + " ASC", smallest first, and "lastDate"
            // gives newest modified first.
            if (choiceType.equals("asc")) {
                sortOrder = MediaStore.Video.Media.DISPLAY_NAME + " ASC";
            } else if (choiceType.equals("desc")) {
                sortOrder = MediaStore.Video.Media.DISPLAY_NAME + " DESC";
            } else if (choiceType.equals("size")) {
                sortOrder = MediaStore.Video.Media.SIZE + " ASC";
            } else if (choiceType.equals("date")) {
                sortOrder = MediaStore.Video.Media.DATE_TAKEN + " ASC";
            } else if (choiceType.equals("lastDate")) {
                sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
            }
        }
        // With no selection, every row of the external video table is returned.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, sortOrder);
        // moveToFirst is false on an empty cursor, so the do/while never runs on zero rows.
        if (cursor != null && cursor.moveToFirst()) {
            // Column indexes are looked up once, before the loop, and reused for every row.
            int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int titleColumn = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
            int dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            int folderColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            int datetakenColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
            int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
            int resolutionColumn = cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
            int sizeColumn = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);

            do {
                // Every column is read as text, numeric ones included; for example, duration comes
                // back as "12345" in milliseconds.
                String id = cursor.getString(idColumn);
                String name = cursor.getString(titleColumn);
                String path = cursor.getString(dataColumn);
                String folder = cursor.getString(folderColumn);
                String datetaken = cursor.getString(datetakenColumn);
                String duration = cursor.getString(durationColumn);
                String resolution = cursor.getString(resolutionColumn);
                String size = cursor.getString(sizeColumn);
                // Rows whose file has been removed from disk are left out of the result.
                File file = new File(path);
                if (file.exists()) {
                    // read the duration from the file when the media store has none
                    if (duration == null) {
                        try {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                // The authority must match a FileProvider declared for the app.
                                // getUriForFile throws for a file outside its configured paths,
                                // and the catch then gives "000".
                                Uri uriPath = FileProvider.getUriForFile(context, "com.talrera.freeplayer.videoplayer.provider", file);
                                retriever.setDataSource(context, uriPath);
                                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                                // Parsing checks that the value is numeric. A null or non-numeric
                                // value throws, and the catch turns it into "000".
                                long timeInMillisec = Long.parseLong(duration);
                                duration = String.valueOf(timeInMillisec);
                            } finally {
                                // The retriever is released even when extraction or parsing
                                // throws.
                                retriever.release();
                            }
                        } catch (Exception e) {
                            duration = "000";
                        }

                    }
                    videoList.add(new VideoItem(id, name, path, folder, datetaken, duration, resolution, size));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add items to the options menu.
        setHasOptionsMenu(true);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A constructor-supplied activity is kept. Otherwise the context is cast, so it must be an
        // Activity.
        if (activity == null)
            activity = (Activity) context;
    }
}
