/*
 * MainActivity is the home screen: a two-page pager for a video list and a folder view, shown only
 * after an optional pattern lock and both storage permissions pass. It works with the fragments,
 * adapters and other activities through static Handlers and shared MyApplication fields
 * (selectedVideos, isSearching, isFolderOpen, selectionCleared). This class sets up headerHandler
 * and selectionHandler and sends messages to the fragments' refresh, back and delete handlers.
 * Hiding and unhiding run as AsyncTasks that copy each file, delete the source and rewrite its
 * MediaStore row, then refresh the lists and reset the selection toolbar. The static hiddenPaths
 * map, saved as JSON through PreferenceHelper, records where each hidden video came from so unhide
 * can move it back.
 */
package com.talrera.freeplayer.videoplayer.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrera.freeplayer.videoplayer.InterstitialAds;
import com.talrera.freeplayer.videoplayer.MyApplication;
import com.talrera.freeplayer.videoplayer.R;
import com.talrera.freeplayer.videoplayer.Utils.CustomViewPager;
import com.talrera.freeplayer.videoplayer.Utils.DeleteVideosTask;
import com.talrera.freeplayer.videoplayer.Utils.PrefKeys;
import com.talrera.freeplayer.videoplayer.Utils.PreferenceHelper;
import com.talrera.freeplayer.videoplayer.adapter.TabsPagerAdapter;
import com.talrera.freeplayer.videoplayer.adapter.VideoListAdapter;
import com.talrera.freeplayer.videoplayer.adapter.VideoListAdapter2;
import com.talrera.freeplayer.videoplayer.fragment.FolderFragment;
import com.talrera.freeplayer.videoplayer.fragment.VideoFragment;
import com.talrera.freeplayer.videoplayer.models.VideoItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {

    /**
     * Assigned only inside initViews, so it stays null until the storage permissions are held.
     * Senders set obj to the open folder's title when MyApplication.isFolderOpen is true;
     * otherwise the header goes back to the app name.
     */
    public static Handler headerHandler;
    /**
     * Static so that adapters, fragments and the two tasks below can ask this activity to redraw
     * its toolbar after MyApplication.selectedVideos changes. The handler reads only the list's
     * size and the current page, never the message contents.
     */
    public static Handler selectionHandler;
    /**
     * Static because the search watcher, the selection handler and the select-all button route
     * their messages by viewPager.getCurrentItem(): 0 is the video page and 1 is the folder page.
     */
    public static CustomViewPager viewPager;

    RelativeLayout rootView;
    TabLayout tabLayout;
    RelativeLayout searchToolbar;

    ImageView searchBackView;
    TextView headerText;
    ImageView lastPlayView;
    ImageView sortView;
    ImageView moreOptionView;
    ImageView searchView;
    ImageView backArrowView;
    ImageView hideView;
    ImageView unhideView;
    ImageView deleteView;
    ImageView selectAllView;

    EditText searchInput;

    /**
     * Index of the tab last reported as selected. onTabUnselected reads it before onTabSelected
     * overwrites it, so during a switch it still names the tab being left.
     */
    int currentTab = 0;

    /**
     * Parallel to tabTitles: entry i is the icon for tab position i.
     */
    int[] tabIconResIds = {
            R.drawable.ic_video,
            R.drawable.ic_folder
    };

    String[] tabTitles = {"Video", "Folder"};
    /**
     * The pending choice inside the sort dialog, one of "asc", "desc", "size", "date" or
     * "lastDate", or null when nothing was ever saved. It is written to preferences only when OK
     * is pressed.
     */
    String sortOrder;
    /**
     * Last folder title received by headerHandler, shown again when the user returns to the folder
     * tab while a folder is still open.
     */
    String headerTitle;

    /**
     * The order matters: onRequestPermissionsResult reads grantResults[0] as the read permission
     * and grantResults[1] as the write permission.
     */
    String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the screen lock on, the pattern comes first; PatternLoakActivity comes back here.
        if (PreferenceHelper.loadBoolean(this, PrefKeys.setScreenLock) && !PrefKeys.isUnlocked
                && PreferenceHelper.loadString(this, PrefKeys.patternPassword) != null) {
            startActivity(new Intent(this, PatternLoakActivity.class).putExtra("Activity", "Main"));
            // The locked path finishes this instance and returns before setContentView, so
            // rootView and every view field stay unset for it.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // rootView is needed before the permission check because the Snackbars in
        // onRequestPermissionsResult anchor on it.
        rootView = findViewById(R.id.rootView);

        // initViews runs here only when both permissions are already held. Otherwise it waits for
        // a granting answer in onRequestPermissionsResult, and until then the static handlers and
        // viewPager are not set up.
        if (!hasStoragePermissions()) {
            requestStoragePermissions();
        } else {
            initViews();
        }
    }

    /**
     * Finds the views, loads the hidden-folder map, builds the tabbed pager and installs every
     * listener and both static handlers. It must run once per activity before any fragment or
     * adapter sends to headerHandler or selectionHandler.
     */
    @SuppressLint("RestrictedApi")
    private void initViews() {

        String hiddenPathsJson = PreferenceHelper.loadHiddenPaths(this);
        // Gson returns null for a null JSON string, so when nothing was saved this replaces the
        // static map with null. The tasks below check for that: HideVideosTask creates a new map
        // and UnhideVideosTask falls back to /DCMI.
        hiddenPaths = gson.fromJson(hiddenPathsJson, mapType);

        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        headerText = findViewById(R.id.headerTxt);
        sortView = findViewById(R.id.sortDialog);
        searchView = findViewById(R.id.searchDialog);
        moreOptionView = findViewById(R.id.moreOption);
        backArrowView = findViewById(R.id.backArrow);
        hideView = findViewById(R.id.hideSelectedVideo);
        unhideView = findViewById(R.id.unhideSelectedVideo);
        deleteView = findViewById(R.id.deleteSelectedVideo);
        selectAllView = findViewById(R.id.selectall);
        searchToolbar = findViewById(R.id.searchToolbar);
        searchInput = findViewById(R.id.searchTxt);
        searchBackView = findViewById(R.id.mainback);

        lastPlayView = findViewById(R.id.lastPlay);
        // The last-play button starts hidden and is shown only when a stored path exists and is
        // not the empty string.
        lastPlayView.setVisibility(View.GONE);

        if (PreferenceHelper.loadString(MainActivity.this, PrefKeys.lastPlayVideo) != null) {

            if (!PreferenceHelper.loadString(MainActivity.this, PrefKeys.lastPlayVideo).equals("")) {
                lastPlayView.setVisibility(View.VISIBLE);
            }
        }

        lastPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Builds a one-item playlist holding only the stored path. It replaces the
                // contents of the shared MyApplication.videoList and opens PlayerActivity at
                // position 0 with the "video_list" action.
                ArrayList<VideoItem> videos = new ArrayList<>();
                VideoItem videoItem = new VideoItem();
                videoItem.setPath(PreferenceHelper.loadString(MainActivity.this, PrefKeys.lastPlayVideo));
                videos.add(videoItem);

                MyApplication.videoList.clear();
                MyApplication.videoList.addAll(videos);


                Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
                intent.setAction("video_list");
                intent.putExtra("position", 0);
                startActivity(intent);

            }
        });

        searchBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // setText(null) fires onTextChanged with an empty string, so the current page
                // receives an empty query before isSearching is switched off and the search bar is
                // hidden.
                searchInput.setText(null);
                MyApplication.isSearching = false;
                searchToolbar.setVisibility(View.GONE);
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke is sent as what 1000 with the query text in obj, to the refresh
                // handler of whichever page is showing. The catch absorbs failures such as a
                // fragment handler that has not been created yet.
                try {
                    Message msg = new Message();
                    msg.what = 1000;
                    msg.obj = s.toString();
                    if (viewPager.getCurrentItem() == 0) {
                        VideoFragment.refreshHandler.sendMessage(msg);
                    } else if (viewPager.getCurrentItem() == 1) {
                        FolderFragment.refreshHandler.sendMessage(msg);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // When a folder is open, the title comes from msg.obj. If obj is null, toString throws,
        // the catch keeps the previous headerTitle and the back arrow is still shown. Returning
        // false lets no other callback take the message.
        headerHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                if (MyApplication.isFolderOpen) {
                    try {
                        headerTitle = msg.obj.toString();
                    } catch (Exception e) {
                    }
                    backArrowView.setVisibility(View.VISIBLE);
                    headerText.setText(headerTitle);
                } else {
                    backArrowView.setVisibility(View.GONE);
                    headerText.setText(getResources().getString(R.string.app_name));
                }

                return false;
            }
        });

        viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager(), MainActivity.this));
        // With only two pages, a limit of 2 keeps both fragments created, so the sort dialog's OK
        // can send to both refresh handlers.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);

        // For every index below tabLayout.getTabCount(), tabTitles and tabIconResIds must both have an
        // entry, or this loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {

            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(MainActivity.this)
                    .inflate(R.layout.item_tablayout, null);

            TextView txtTabTitle = linearLayout.findViewById(R.id.tabTxt);
            ImageView imageView = linearLayout.findViewById(R.id.tabIcon);

            txtTabTitle.setText(tabTitles[i]);
            imageView.setImageDrawable(getResources().getDrawable(tabIconResIds[i]));

            // Tab 0 is tinted as selected from the start because the pager opens on page 0.
            if (i == 0) {
                txtTabTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
                imageView.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else {
                txtTabTitle.setTextColor(getResources().getColor(R.color.colorGray));
                imageView.setColorFilter(getResources().getColor(R.color.colorGray));
            }

            tabLayout.getTabAt(i).setCustomView(linearLayout);
        }

        // Any page change closes search and drops the current selection. selectionCleared is
        // raised and selectionHandler is told, so the toolbar returns to normal before the sort
        // and search icons are set for the new page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {

                searchInput.setText("");
                MyApplication.isSearching = false;
                searchToolbar.setVisibility(View.GONE);

                if (MyApplication.selectedVideos.size() != 0) {
                    MyApplication.selectedVideos.clear();
                    MyApplication.selectionCleared = true;
                    selectionHandler.sendMessage(new Message());
                }

                // On page 2 the sort icon is hidden, and on page 1 (the folder page) the search
                // icon is hidden.
                if (i == 2) {
                    sortView.setVisibility(View.GONE);
                } else {
                    sortView.setVisibility(View.VISIBLE);
                }

                if (i == 1) {
                    searchView.setVisibility(View.GONE);
                } else {
                    searchView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Tints the newly selected tab and fixes the header. On tab 0 the header always shows
            // the app name. On tab 1 it shows the remembered folder title only when a folder is
            // open, and otherwise is left as it was.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                try {
                    currentTab = tabLayout.getSelectedTabPosition();

                    try {
                        View view = tabLayout.getTabAt(currentTab).getCustomView();
                        TextView title = view.findViewById(R.id.tabTxt);
                        ImageView icon = view.findViewById(R.id.tabIcon);

                        title.setTextColor(getResources().getColor(R.color.colorPrimary));
                        icon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (currentTab == 0 || currentTab == 2) {
                        backArrowView.setVisibility(View.GONE);
                        headerText.setText(getResources().getString(R.string.app_name));
                    } else {
                        if (MyApplication.isFolderOpen) {
                            backArrowView.setVisibility(View.VISIBLE);
                            headerText.setText(headerTitle);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                try {
                    View view = tabLayout.getTabAt(currentTab).getCustomView();
                    TextView title = view.findViewById(R.id.tabTxt);
                    ImageView icon = view.findViewById(R.id.tabIcon);

                    title.setTextColor(getResources().getColor(R.color.colorGray));
                    icon.setColorFilter(getResources().getColor(R.color.colorGray));
                } catch (Exception e) {
                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The back arrow only relays an empty message to FolderFragment.backHandler; closing the
        // folder and updating isFolderOpen are left to the fragment.
        backArrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FolderFragment.backHandler.sendMessage(new Message());
            }
        });

        // Switches the toolbar between two modes. With a non-empty selection, sort, more and
        // search hide, and delete, select-all and either unhide (page 2) or hide (other pages)
        // appear. With an empty selection the normal icons return and the select-all toggle is
        // reset to off.
        selectionHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                if (MyApplication.selectedVideos.size() != 0) {
                    sortView.setVisibility(View.GONE);
                    moreOptionView.setVisibility(View.GONE);
                    searchView.setVisibility(View.GONE);
                    deleteView.setVisibility(View.VISIBLE);
                    selectAllView.setVisibility(View.VISIBLE);

                    if (viewPager.getCurrentItem() == 2) {
                        unhideView.setVisibility(View.VISIBLE);
                    } else {
                        hideView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewPager.getCurrentItem() == 2) {
                        sortView.setVisibility(View.GONE);
                    } else {
                        sortView.setVisibility(View.VISIBLE);
                    }
                    hideView.setVisibility(View.GONE);
                    deleteView.setVisibility(View.GONE);
                    selectAllView.setVisibility(View.GONE);
                    unhideView.setVisibility(View.GONE);
                    moreOptionView.setVisibility(View.VISIBLE);
                    searchView.setVisibility(View.VISIBLE);

                    allSelected = false;
                    selectAllView.setImageResource(R.drawable.ic_unselectall);
                }

                return false;
            }
        });

        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog();
            }
        });

        moreOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchToolbar.setVisibility(View.VISIBLE);
                searchInput.setFocusable(true);
            }
        });

        hideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK starts HideVideosTask on the MyApplication.selectedVideos list object itself,
                // and the task clears that same list when it finishes.
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Confirmation")
                        .setMessage("Do you want to Hide the video?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new HideVideosTask(MyApplication.selectedVideos, MainActivity.this).execute();
                            }
                        }).setNegativeButton("Cancel", null)
                        .create();
                alertDialog.show();
            }
        });

        unhideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same confirm flow as hiding, but starts UnhideVideosTask, which moves the
                // selected files back to their recorded folders.
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Confirmation")
                        .setMessage("Do you want to Unhide the video?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new UnhideVideosTask(MyApplication.selectedVideos, MainActivity.this).execute();
                            }
                        }).setNegativeButton("Cancel", null)
                        .create();
                alertDialog.show();
            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap with nothing selected shows no dialog. On OK, each selected path becomes a
                // File and DeleteVideosTask receives the list with the handler that should hear
                // the result.
                if (MyApplication.selectedVideos.size() != 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Confirmation")
                            .setMessage("Do you want to Delete the video?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ArrayList<File> videosToDelete = new ArrayList<>();
                                    for (int i = 0; i < MyApplication.selectedVideos.size(); i++) {
                                        videosToDelete.add(new File(MyApplication.selectedVideos.get(i).getPath()));
                                    }

                                    // MyApplication.isFolderOpen decides which fragment's
                                    // deleteHandler receives the result, not the current page.
                                    if (MyApplication.isFolderOpen) {
                                        new DeleteVideosTask(MainActivity.this, videosToDelete,
                                                FolderFragment.deleteHandler).execute();
                                    } else {
                                        new DeleteVideosTask(MainActivity.this, videosToDelete,
                                                VideoFragment.deleteHandler).execute();
                                    }
                                }
                            }).setNegativeButton("Cancel", null)
                            .create();
                    alertDialog.show();
                }
            }
        });

        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A toggle driven by allSelected. Turning it on sends what 100 to the current
                // page's adapter, VideoListAdapter2 on page 0 or VideoListAdapter on page 1.
                // Turning it off sends an empty message, whose what is 0.
                if (!allSelected) {

                    selectAllView.setImageResource(R.drawable.ic_selectall);
                    allSelected = true;
                    Message message = new Message();
                    message.what = 100;
                    if (viewPager.getCurrentItem() == 0) {
                        VideoListAdapter2.selectionHandler.sendMessage(message);
                    } else if (viewPager.getCurrentItem() == 1) {
                        VideoListAdapter.selectionHandler.sendMessage(message);
                    }
                } else {

                    selectAllView.setImageResource(R.drawable.ic_unselectall);
                    allSelected = false;

                    if (viewPager.getCurrentItem() == 0) {
                        VideoListAdapter2.selectionHandler.sendMessage(new Message());
                    } else if (viewPager.getCurrentItem() == 1) {
                        VideoListAdapter.selectionHandler.sendMessage(new Message());
                    }
                }
            }
        });
    }

    /**
     * Shows the sort choices as a bottom sheet. Each of the five rows marks only its own icon as
     * selected, so it acts like a radio group, and records its key in sortOrder. OK saves the key
     * synchronously before both fragments get an empty refresh message, so they read the new
     * order. Cancel discards the pick.
     */
    private void showSortDialog() {

        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sortlist);

        TextView ok = dialog.findViewById(R.id.ok);
        TextView cancel = dialog.findViewById(R.id.cancel);
        LinearLayout atozSortLayout = dialog.findViewById(R.id.atozSortLayout);
        LinearLayout ztoaSortLayout = dialog.findViewById(R.id.ztoaSortLayout);
        LinearLayout sizeSortLayout = dialog.findViewById(R.id.sizeSortLayout);
        LinearLayout dateSortLayout = dialog.findViewById(R.id.dateSortLayout);
        LinearLayout dateModifyLayout = dialog.findViewById(R.id.dateModifyLayout);

        final ImageView atozSort = dialog.findViewById(R.id.atozSort);
        final ImageView ztoaSort = dialog.findViewById(R.id.ztoaSort);
        final ImageView sizeSort = dialog.findViewById(R.id.sizeSort);
        final ImageView dateSort = dialog.findViewById(R.id.dateSort);
        final ImageView dateModify = dialog.findViewById(R.id.dateModify);

        String savedSortOrder = PreferenceHelper.loadSortOrder(MainActivity.this, PrefKeys.sortOrder);
        // OK without a pick keeps the stored choice that the dialog shows.
        sortOrder = savedSortOrder;

        // Only the stored key's icon is marked. With a null or unknown key, every row keeps the
        // icon from its layout.
        if (savedSortOrder != null) {
            if (savedSortOrder.equals("asc")) {
                atozSort.setImageResource(R.drawable.ic_select_sort);
            } else if (savedSortOrder.equals("desc")) {
                ztoaSort.setImageResource(R.drawable.ic_select_sort);
            } else if (savedSortOrder.equals("size")) {
                sizeSort.setImageResource(R.drawable.ic_select_sort);
            } else if (savedSortOrder.equals("date")) {
                dateSort.setImageResource(R.drawable.ic_select_sort);
            } else if (savedSortOrder.equals("lastDate")) {
                dateModify.setImageResource(R.drawable.ic_select_sort);
            }
        }

        atozSortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                atozSort.setImageResource(R.drawable.ic_select_sort);
                ztoaSort.setImageResource(R.drawable.ic_unselect_sort);
                sizeSort.setImageResource(R.drawable.ic_unselect_sort);
                dateSort.setImageResource(R.drawable.ic_unselect_sort);
                dateModify.setImageResource(R.drawable.ic_unselect_sort);
                // The choice takes effect only when OK is pressed.
                sortOrder = "asc";
            }
        });

        ztoaSortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                atozSort.setImageResource(R.drawable.ic_unselect_sort);
                ztoaSort.setImageResource(R.drawable.ic_select_sort);
                sizeSort.setImageResource(R.drawable.ic_unselect_sort);
                dateSort.setImageResource(R.drawable.ic_unselect_sort);
                dateModify.setImageResource(R.drawable.ic_unselect_sort);
                sortOrder = "desc";
            }
        });

        sizeSortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                atozSort.setImageResource(R.drawable.ic_unselect_sort);
                ztoaSort.setImageResource(R.drawable.ic_unselect_sort);
                sizeSort.setImageResource(R.drawable.ic_select_sort);
                dateSort.setImageResource(R.drawable.ic_unselect_sort);
                dateModify.setImageResource(R.drawable.ic_unselect_sort);
                sortOrder = "size";
            }
        });

        dateSortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                atozSort.setImageResource(R.drawable.ic_unselect_sort);
                ztoaSort.setImageResource(R.drawable.ic_unselect_sort);
                sizeSort.setImageResource(R.drawable.ic_unselect_sort);
                dateSort.setImageResource(R.drawable.ic_select_sort);
                dateModify.setImageResource(R.drawable.ic_unselect_sort);
                sortOrder = "date";
            }
        });

        dateModifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                atozSort.setImageResource(R.drawable.ic_unselect_sort);
                ztoaSort.setImageResource(R.drawable.ic_unselect_sort);
                sizeSort.setImageResource(R.drawable.ic_unselect_sort);
                dateSort.setImageResource(R.drawable.ic_unselect_sort);
                dateModify.setImageResource(R.drawable.ic_select_sort);
                sortOrder = "lastDate";
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // If no sort order was ever saved and none is picked, sortOrder is null and null
                // is what gets saved.
                PreferenceHelper.saveStringSync(MainActivity.this, PrefKeys.sortOrder, sortOrder);
                VideoFragment.refreshHandler.sendMessage(new Message());
                FolderFragment.refreshHandler.sendMessage(new Message());
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Both permissions must be granted: holding read without write still counts as missing and
     * triggers a request.
     */
    private boolean hasStoragePermissions() {

        int permissionRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return permissionRead == PackageManager.PERMISSION_GRANTED && permissionWrite == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermissions() {
        // Request code 1 is the only code onRequestPermissionsResult acts on.
        ActivityCompat.requestPermissions(this, storagePermissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 1) {
            // An empty result array, which happens when the request is interrupted, does nothing:
            // no Snackbar, no retry, and initViews is not run.
            if (grantResults != null && grantResults.length > 0) {
                boolean readPermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                boolean writePermission = (grantResults[1] == PackageManager.PERMISSION_GRANTED);

                if (readPermission && writePermission) {
                    Snackbar.make(rootView, "Permission Granted, Now you can access data and camera.", Snackbar.LENGTH_SHORT).show();

                    initViews();
                } else {
                    Snackbar.make(rootView, "Permission Denied, You cannot access data and camera.", Snackbar.LENGTH_SHORT).show();
                    // The explaining dialog appears only on Android M and later, and only when the
                    // system would show a rationale for both permissions. After "don't ask again"
                    // that check is false, so the screen stays without views until the activity is
                    // started again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showConfirmDialog("You need to allow access to all the permissions", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(storagePermissions, 1);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * A plain OK/Cancel dialog: the given listener runs on OK, and Cancel only closes it.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener) {

        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .setNegativeButton("Cancel", null)
                .create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back always closes the activity, even while a folder is open in the folder page; closing
        // that folder goes through the header's back arrow instead.
        finish();
    }

    // Moves the given hidden videos back to their original folder (or /DCMI/) and re-registers them.
    public static class UnhideVideosTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Receives the loop index published after each successful move, so three videos report 0,
         * 1 and 2. A failed video publishes nothing.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (progressDialog != null) {
                progressDialog.setProgress(values[0]);
                progressDialog.setMessage("Unhiding Videos " + values[0]);
            }
        }

        ProgressDialog progressDialog;
        Activity context;
        /**
         * The constructor replaces this list with the caller's list object. From the toolbar that
         * is MyApplication.selectedVideos, which onPostExecute clears after the loop.
         */
        ArrayList<VideoItem> videos = new ArrayList<>();

        public UnhideVideosTask(ArrayList<VideoItem> videos, Activity activity) {
            this.videos = videos;
            this.context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Unhidding...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            FileChannel src = null;
            FileChannel dst = null;

            for (int i = 0; i < videos.size(); i++) {

                File output;

                // The lookup uses the item's name as the key. Videos with no recorded folder, or
                // all videos when the map is null, go to /DCMI under the external storage root.
                if (hiddenPaths != null && hiddenPaths.containsKey(videos.get(i).getName())) {
                    output = new File(hiddenPaths.get(videos.get(i).getName()));
                } else {
                    File sd = Environment.getExternalStorageDirectory();
                    output = new File(sd + "/DCMI" + "/");
                }

                // mkdirs recreates a recorded folder that has been removed since the video was
                // hidden.
                if (!output.exists()) output.mkdirs();

                // outputFile is the static field shared with HideVideosTask, overwritten for each
                // video. The restored copy keeps the item's name.
                outputFile = new File(output, videos.get(i).getName());
                Log.e("", "doInBackground: " + videos.get(i).getName());

                try {
                    src = new FileInputStream(videos.get(i).getPath()).getChannel();
                    dst = new FileOutputStream(outputFile).getChannel();

                    // A single transferFrom call copies src.size() bytes starting at destination
                    // position 0. The source is deleted afterwards no matter how many bytes the
                    // call reports.
                    dst.transferFrom(src, 0, src.size());

                    File file = new File(videos.get(i).getPath());
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    // The duration is read from the hidden copy before that copy is deleted,
                    // because the new MediaStore row needs it; one that can't be read stays null.
                    Long duration = null;
                    try {
                        retriever.setDataSource(context, Uri.fromFile(file));
                        // The retriever returns the duration as a millisecond string. A null or
                        // malformed value makes parseLong throw NumberFormatException, a
                        // RuntimeException, so it lands in the catch.
                        duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } finally {
                        retriever.release();
                    }
                    // The delete result is not checked. The copy already exists, so a failed
                    // delete leaves the video in both places.
                    file.delete();

                    Uri uri;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        uri = FileProvider.getUriForFile(context, "com.talrera.freeplayer.videoplayer.provider",
                                new File(file.getAbsolutePath()));
                    } else {
                        uri = Uri.fromFile(new File(file.getAbsolutePath()));
                    }

                    // Removes any MediaStore row whose DATA column equals the hidden file's
                    // absolute path.
                    context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Video.Media.DATA + "=?", new String[]{file.getAbsolutePath()});

                    // The restored file gets a fresh row. DATE_TAKEN comes from the new copy's
                    // lastModified in milliseconds, and DURATION is in milliseconds as the
                    // retriever reports it, or null.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.DATA, outputFile.getPath());
                    values.put(MediaStore.Video.Media.DATE_TAKEN, outputFile.lastModified());
                    values.put(MediaStore.Video.Media.DURATION, duration);

                    // The row is inserted with the new path, so the video list can show the file
                    // again.
                    context.getContentResolver().insert(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                    Uri uri2;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri2 = FileProvider.getUriForFile(context,
                                "com.talrera.freeplayer.videoplayer.provider",
                                outputFile);
                    } else {
                        uri2 = Uri.fromFile(outputFile);
                    }

                    // Observers of the restored file's URI are told it changed. From N on the URI
                    // is built through FileProvider with the app's provider authority.
                    context.getContentResolver().notifyChange(uri2, null);

                    // Only the in-memory map loses the entry here. This task never writes the map
                    // to preferences; the saved JSON is rewritten only in HideVideosTask's result
                    // step.
                    if (hiddenPaths != null) {
                        hiddenPaths.remove(videos.get(i).getName());
                    }
                    publishProgress(i);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (src != null) {
                        try {
                            src.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (dst != null) {
                        try {
                            dst.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
                    mediaScanIntent.setData(contentUri);
                    context.sendBroadcast(mediaScanIntent);
                }
            } else {
                {
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
            }
            Toast.makeText(context, "UnHide videos successfully.", Toast.LENGTH_SHORT).show();
            MyApplication.selectedVideos.clear();
            MyApplication.selectionCleared = true;
            VideoFragment.refreshHandler.sendMessage(new Message());
            FolderFragment.refreshHandler.sendMessage(new Message());
            HiddenVideoActivity.reloadHandler.sendMessage(new Message());
            MyApplication.selectedVideos.clear();
            // The selection is emptied before this message is sent, so selectionHandler takes its
            // empty branch and restores the normal toolbar.
            selectionHandler.sendMessage(new Message());

            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                progressDialog.dismiss();
            }

            try {
                // Any failure while showing the interstitial is ignored, after the list refreshes
                // have been queued.
                showInterstitialAd(context);
            } catch (Exception e) {
            }
        }
    }

    // Moves the given videos into the hidden ".vidplayer" folder and remembers their original folders.
    @SuppressLint("StaticFieldLeak")
    public static class HideVideosTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Delegates to showHideResult, which calls super.onPostExecute itself.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            showHideResult(aVoid);
        }

        /**
         * Delegates to showHideProgress, which calls super.onProgressUpdate itself.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            showHideProgress(values);
        }

        ProgressDialog progressDialog;
        Activity context;
        ArrayList<VideoItem> videos = new ArrayList<>();

        /**
         * The spinner is created and shown in the constructor, on the thread that builds the task.
         * From the hide button that is the UI thread, inside the dialog's OK callback, before
         * execute is called.
         */
        public HideVideosTask(ArrayList<VideoItem> videos, Activity activity) {
            this.videos = videos;
            this.context = activity;

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Hidding...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            FileChannel src = null;
            FileChannel dst = null;
            // Every hidden video goes into one flat .vidplayer folder at the external storage
            // root. It is created once before the loop.
            File output = new File(Environment.getExternalStorageDirectory() + "/.vidplayer");
            if (!output.exists()) output.mkdirs();

            for (int i = 0; i < videos.size(); i++) {
                // FileOutputStream truncates, so a file of the same name already in .vidplayer is
                // replaced by this copy. It takes the file's own name, the folder record's key.
                outputFile = new File(output, new File(videos.get(i).getPath()).getName());
                try {
                    // Progress is published as i + 1 before the copy, so three videos show 1, 2
                    // and 3. The count advances even for a video whose copy then fails.
                    publishProgress(i + 1);
                    src = new FileInputStream(videos.get(i).getPath()).getChannel();
                    dst = new FileOutputStream(outputFile).getChannel();
                    dst.transferFrom(src, 0, src.size());

                    File file = new File(videos.get(i).getPath());

                    // The original is deleted only after the copy returns. An IOException from
                    // opening or copying jumps to the catch first, so that original stays in place
                    // and no map entry is written.
                    file.delete();

                    Uri uri;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        uri = FileProvider.getUriForFile(context,
                                "com.talrera.freeplayer.videoplayer.provider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }

                    // Removes the MediaStore row whose DATA column equals the path as held by the
                    // VideoItem.
                    context.getContentResolver().delete(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Video.Media.DATA + "=?", new String[]{file.getPath()});
                    context.getContentResolver().notifyChange(uri, null);

                    // Records where the video lived, keyed by its file name. For
                    // /storage/emulated/0/Movies/a.mp4 the map gets "a.mp4" ->
                    // "/storage/emulated/0/Movies", and UnhideVideosTask later recreates that
                    // folder and copies a.mp4 back into it.
                    String hiddenFolderName = new File(videos.get(i).getPath()).getParent();
                    Log.e("TAG", "doInBackground: " + hiddenFolderName);

                    if (hiddenPaths != null) {
                        hiddenPaths.put(new File(videos.get(i).getPath()).getName(), hiddenFolderName);
                    } else {
                        // The map is null when initViews found no saved JSON, so the first hidden
                        // video creates a new one.
                        hiddenPaths = new HashMap<>();
                        hiddenPaths.put(new File(videos.get(i).getPath()).getName(), hiddenFolderName);
                    }
                } catch (IOException e) {
                    Log.e("TAG", "IOException: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (src != null) {
                        try {
                            src.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (dst != null) {
                        try {
                            dst.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Shows the count published by doInBackground, which is 1-based here.
         */
        protected void showHideProgress(Integer... values) {
            super.onProgressUpdate(values);
            if (progressDialog != null) {
                progressDialog.setProgress(values[0]);
                progressDialog.setMessage("Hiding Videos.. " + values[0]);
            }
        }

        protected void showHideResult(Void aVoid) {
            super.onPostExecute(aVoid);

            // The whole map, including entries earlier removed by UnhideVideosTask, is saved as
            // JSON only when it has at least one entry. An empty map leaves the stored JSON
            // untouched.
            if (hiddenPaths != null && hiddenPaths.size() > 0) {
                PreferenceHelper.saveHiddenPaths(context, gson.toJson(hiddenPaths));
            }

            // The same whole-storage scan broadcast as in UnhideVideosTask, split by API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
                    mediaScanIntent.setData(contentUri);
                    context.sendBroadcast(mediaScanIntent);
                }
            } else {
                {
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
            }

            Toast.makeText(context, "Hide videos successfully.", Toast.LENGTH_SHORT).show();
            // The refreshes and the selection reset happen only when the shared selection is
            // non-empty. Because the task holds that same list object, this is true whenever it
            // was started with a non-empty selection.
            if (MyApplication.selectedVideos.size() != 0) {
                VideoFragment.refreshHandler.sendMessage(new Message());
                FolderFragment.refreshHandler.sendMessage(new Message());
                MyApplication.selectedVideos.clear();
                MyApplication.selectionCleared = true;
                selectionHandler.sendMessage(new Message());
            }
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                progressDialog.dismiss();
            }

            try {
                showInterstitialAd(context);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Static and shared by both task classes, which overwrite it on each loop pass with the file
     * they are currently writing.
     */
    static File outputFile;
    /**
     * One Gson instance, used by initViews to read the hidden-folder map and by HideVideosTask to
     * write it.
     */
    static Gson gson = new Gson();
    /**
     * A TypeToken is needed because the map's String type arguments are erased at run time; with
     * it Gson builds a HashMap<String, String> instead of a generic map.
     */
    Type mapType = new TypeToken<HashMap<String, String>>() {
    }.getType();
    // Hidden file name -> folder the video originally lived in.
    static HashMap<String, String> hiddenPaths = new HashMap<>();

    /**
     * Both tasks call this after their work is done. It asks the InterstitialAds singleton to show
     * its ad, ignores the context argument, and swallows any exception.
     */
    public static void showInterstitialAd(Activity context) {
        try {
            InterstitialAds.getInstance().showAd();
        } catch (Exception ignored) {
        }
    }

    /**
     * Tracks the select-all toggle for the current selection. selectionHandler resets it to false
     * whenever the selection becomes empty, so the next tap selects everything again.
     */
    boolean allSelected = false;

    int loadDelayMs = 1500;

    public static boolean isInitialized = false;
}
