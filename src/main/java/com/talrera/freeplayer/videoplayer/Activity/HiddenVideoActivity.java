/*
 * Scans a hidden folder on external storage on a background task, builds a VideoItem for each file
 * with its size and metadata duration, and shows them in a RecyclerView through
 * PrivateVideoAdapter, or an empty layout if none are found. The static handlers let other code
 * reach this screen: reloadHandler reruns the scan, and buttonsHandler shows or hides the
 * select-all and unhide buttons from the shared MyApplication.selectedVideos list. Unhiding asks
 * for confirmation and then starts MainActivity.UnhideVideosTask on that same shared selection.
 */
package com.talrera.freeplayer.videoplayer.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrera.freeplayer.videoplayer.MyApplication;
import com.talrera.freeplayer.videoplayer.R;
import com.talrera.freeplayer.videoplayer.adapter.PrivateVideoAdapter;
import com.talrera.freeplayer.videoplayer.models.VideoItem;

import java.io.File;
import java.util.ArrayList;

public class HiddenVideoActivity extends AppCompatActivity {
    /**
     * Any message to this handler starts a fresh load, which replaces videoList and the adapter;
     * it is also handed to every new PrivateVideoAdapter.
     */
    public static Handler reloadHandler;
    /**
     * Messages carry no data; the callback only reads the current size of
     * MyApplication.selectedVideos to set button visibility.
     */
    public static Handler buttonsHandler;
    ArrayList<VideoItem> videoList;
    RecyclerView recyclerView;
    PrivateVideoAdapter adapter;
    private ProgressDialog progressDialog;
    ImageView selectAllButton, unhideButton;
    /**
     * Tracks which icon the select-all button shows, and which message its next tap sends; it is
     * forced back to false whenever the selection becomes empty.
     */
    boolean allSelected = false;
    /**
     * Built once per instance from the external storage root, so the scan always lists this one
     * folder.
     */
    private String hiddenFolderPath = Environment.getExternalStorageDirectory() + "/.vidplayer/";
    private LinearLayout emptyView;

    public static Handler selectionHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hidden_video);
        findViewById(R.id.backArrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        reloadHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                new LoadHiddenVideosTask().execute(new String[0]);
                return false;
            }
        });
        selectAllButton = findViewById(R.id.selectall);
        unhideButton = findViewById(R.id.unhideSelectedVideo);
        emptyView = findViewById(R.id.privatenovideolayout);
        recyclerView = findViewById(R.id.privaterecyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));


        // Runs only after every view is bound, because showVideos writes to emptyView and
        // recyclerView.
        new LoadHiddenVideosTask().execute(new String[0]);


        buttonsHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (MyApplication.selectedVideos.size() != 0) {
                    selectAllButton.setVisibility(View.VISIBLE);
                    unhideButton.setVisibility(View.VISIBLE);
                } else {
                    selectAllButton.setVisibility(View.GONE);
                    unhideButton.setVisibility(View.GONE);
                    // Resets the icon and flag while hidden, so the next time selection starts the
                    // first tap selects all.
                    selectAllButton.setImageResource(R.drawable.ic_unselectall);
                    allSelected = false;
                }
                return false;
            }
        });
        unhideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = new AlertDialog.Builder(HiddenVideoActivity.this)
                        .setTitle("Confirmation")
                        .setMessage("Do you want to Unhide the video?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The shared selection list is passed as is, with this activity as
                                // the context.
                                new MainActivity.UnhideVideosTask(MyApplication.selectedVideos, HiddenVideoActivity.this).execute();

                            }
                        })

                        .setNegativeButton("Cancel",null)
                        .create();
                dialog.show();
            }
        });
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!allSelected) {
                    selectAllButton.setImageResource(R.drawable.ic_selectall);
                    allSelected = true;
                    Message message = new Message();
                    // Select-all sends what 100; the other branch sends a blank Message whose what
                    // is 0, so the two requests differ only in that field.
                    message.what = 100;
                    PrivateVideoAdapter.selectionHandler.sendMessage(message);
                } else {
                    selectAllButton.setImageResource(R.drawable.ic_unselectall);
                    allSelected = false;
                    PrivateVideoAdapter.selectionHandler.sendMessage(new Message());
                }
            }
        });
    }

    /**
     * onPreExecute shows a blocking progress dialog, doInBackground fills videoList, and
     * onPostExecute dismisses the dialog and binds the list.
     */
    private class LoadHiddenVideosTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            return loadVideos(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            // The result is always null; showVideos reads videoList instead.
            showVideos(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is made for each load and overwrites the field, so showVideos dismisses
            // only the latest one.
            progressDialog = new ProgressDialog(HiddenVideoActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            if (!HiddenVideoActivity.this.isFinishing() && progressDialog != null)
                progressDialog.show();

        }

        protected String loadVideos(String... strings) {

            // A fresh list is built off the main thread and is read only afterwards, in
            // onPostExecute.
            videoList = new ArrayList<>();

            try {

                File hiddenVideosFolder = new File(hiddenFolderPath);

                // If the folder is missing, listFiles returns null and files.length throws; the
                // outer catch then leaves videoList empty, so the empty layout is shown.
                File[] files = hiddenVideosFolder.listFiles();

                if (files.length > 0) {

                    for (File videoFile : files) {
                        if (videoFile.exists()) {

                            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                            // A file whose duration can't be read is listed with 0, and the scan
                            // goes on.
                            long duration = 0;
                            try {
                                // extractMetadata returns null when no duration is found, and
                                // Long.parseLong(null) throws NumberFormatException, which the
                                // catch below handles.
                                mediaMetadataRetriever.setDataSource(HiddenVideoActivity.this, Uri.fromFile(videoFile));
                                duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            } finally {
                                // The retriever is released on every path, including failures.
                                mediaMetadataRetriever.release();
                            }

                            VideoItem item = new VideoItem();
                            item.setName(videoFile.getName());
                            item.setPath(videoFile.getAbsolutePath());
                            // Size is the byte length stored as a decimal string, so a 1 MiB file
                            // gives "1048576".
                            item.setSize(String.valueOf(videoFile.length()));
                            item.setDuration(String.valueOf(duration));
                            item.setType(1);

                            videoList.add(item);
                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The list is not returned because it is shared through the videoList field.
            return null;
        }

        protected void showVideos(String s) {

            if (progressDialog != null && !HiddenVideoActivity.this.isFinishing() && progressDialog.isShowing())
                progressDialog.dismiss();

            // Chooses between the list and the empty layout. The adapter is rebuilt on every load,
            // so earlier adapter state does not carry over.
            if (videoList.size() > 0) {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter = new PrivateVideoAdapter(HiddenVideoActivity.this, videoList,reloadHandler);
                recyclerView.setAdapter(adapter);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

        }

    }


}
