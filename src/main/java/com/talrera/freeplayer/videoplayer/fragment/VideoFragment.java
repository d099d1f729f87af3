/*
 * Shows every video in the media store as one flat list, without folders. loadVideos queries the
 * external video table in the saved sort order, skips rows whose file is gone, fills in missing
 * durations, and publishes the result to MyApplication.videoList before it binds
 * VideoListAdapter2. The static refreshHandler and deleteHandler are rebuilt in each onCreateView,
 * so other components can filter, reload or finish a delete on the newest view. While videos are
 * selected, key events go to the adapter's selection handler.
 */
package com.talrera.freeplayer.videoplayer.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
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
import com.talrera.freeplayer.videoplayer.adapter.VideoListAdapter2;
import com.talrera.freeplayer.videoplayer.models.VideoItem;

import java.io.File;
import java.util.ArrayList;

/**
 * ValidFragment is suppressed because of the constructor that takes an Activity.
 */
@SuppressLint("ValidFragment")
public class VideoFragment extends Fragment {
    /**
     * Both are null until the first onCreateView, and each view creation replaces them.
     */
    public static Handler refreshHandler;
    public static Handler deleteHandler;
    /**
     * Set only when a load finds at least one video.
     */
    VideoListAdapter2 videoAdapter;
    Activity activity;
    View rootView;
    RecyclerView recyclerView;
    private LinearLayout emptyLayout;

    /**
     * The framework uses this constructor when it recreates the fragment.
     */
    public VideoFragment() {

    }

    /**
     * Without this constructor, activity stays null until the onAttach(Context) override sets it.
     */
    public VideoFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recycler, container, false);

        initAds(rootView);
        recyclerView = rootView.findViewById(R.id.videorecyclerView);
        emptyLayout = rootView.findViewById(R.id.novideolayout);
        // activity must already be set, either by the constructor or by onAttach.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Handed to VideoListAdapter2. After a delete it clears the selection, updates
        // MainActivity's selection state and rescans the whole list.
        deleteHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                MyApplication.selectedVideos.clear();
                MainActivity.selectionHandler.sendMessage(new Message());
                Toast.makeText(activity, "Delete Successfully", Toast.LENGTH_SHORT).show();
                loadVideos();
                return false;
            }
        });
        refreshHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // what 1000 carries a search query; anything else reloads the list
                if (msg.what == 1000) {
                    if (videoAdapter != null) {
                        // For what 1000, msg.obj must be non-null; while no list has been bound,
                        // the search is skipped.
                        videoAdapter.filter(msg.obj.toString());
                    }
                } else {
                    loadVideos();

                }
                return false;
            }
        });
        // The listener needs rootView, so it is attached after inflation and before the first
        // load.
        setupKeyListener();
        loadVideos();
        return rootView;
    }

    /**
     * An exception from the banner is printed, and view creation goes on.
     */
    private void initAds(View rootView) {
        RelativeLayout relativeLayout = rootView.findViewById(R.id.videoadsLayout1);


        try {
            NativeAds.loadNativeBanner(activity, relativeLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupKeyListener() {
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // This ignores key code and action: with a selection active, every key event, down
                // or up, is consumed and posts to the adapter's selection handler.
                if (MyApplication.selectedVideos.size() != 0) {
                    VideoListAdapter2.selectionHandler.sendMessage(new Message());
                    return true;
                }
                // With nothing selected, the event passes on so the activity handles back.
                return false;
            }
        });
    }

    /**
     * Builds the list from DISPLAY_NAME rather than TITLE, and leaves folder, date and resolution
     * unset. The whole list is rebuilt on each call.
     */
    public void loadVideos() {
        ArrayList<VideoItem> videos = new ArrayList<>();
        String[] proj = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DATE_TAKEN
        };
        // Same mapping as in scanVideos; a missing or unrecognised choice leaves the order empty,
        // and the provider picks it.
        String orderBy = "";
        String choiceType = PreferenceHelper.loadSortOrder(activity, PrefKeys.sortOrder);
        if (choiceType != null) {
            if (choiceType.equals("asc")) {
                orderBy = MediaStore.Video.Media.DISPLAY_NAME + " ASC";
            } else if (choiceType.equals("desc")) {
                orderBy = MediaStore.Video.Media.DISPLAY_NAME + " DESC";
            } else if (choiceType.equals("size")) {
                orderBy = MediaStore.Video.Media.SIZE + " ASC";
            } else if (choiceType.equals("date")) {
                orderBy = MediaStore.Video.Media.DATE_TAKEN + " ASC";
            } else if (choiceType.equals("lastDate")) {
                orderBy = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
            }
        }
        Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // With no selection, every row of the external video table is returned.
        Cursor cursor = activity.getContentResolver().query(queryUri, proj, null, null, orderBy);
        // An empty cursor skips the loop, which leaves the list empty and shows the empty layout.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // The item is filled before the file check and is dropped if the file is missing.
                VideoItem videoItem = new VideoItem();
                videoItem.setType(1);
                videoItem.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
                videoItem.setName(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
                videoItem.setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                videoItem.setSize(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
                String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                // Rows whose DATA file no longer exists are skipped.
                File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                if (file.exists()) {
                    // read the duration from the file when the media store has none
                    if (duration == null) {
                        try {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                // If the FileProvider cannot map the file, or the value is not
                                // numeric, the duration becomes "000".
                                Uri uri = FileProvider.getUriForFile(activity, "com.talrera.freeplayer.videoplayer.provider", file);
                                retriever.setDataSource(activity, uri);
                                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                long timeInMillisec = Long.parseLong(duration);
                                duration = String.valueOf(timeInMillisec);
                            } finally {
                                retriever.release();
                            }
                        } catch (Exception e) {
                            duration = "000";
                        }
                    }
                    videoItem.setType(1);
                    videoItem.setDuration(duration);
                    videos.add(videoItem);
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        // The shared list object is emptied and refilled rather than replaced, so anything holding
        // a reference to it sees the new contents.
        MyApplication.videoList.clear();
        MyApplication.videoList.addAll(videos);
        if (videos.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // deleteHandler is passed, so a delete from this list reloads it.
            videoAdapter = new VideoListAdapter2(activity, videos, VideoFragment.deleteHandler);
            recyclerView.setAdapter(videoAdapter);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add items to the options menu.
        setHasOptionsMenu(true);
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
