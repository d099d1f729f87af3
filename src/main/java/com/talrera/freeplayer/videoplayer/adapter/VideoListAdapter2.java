/*
 * Shows videos in a RecyclerView with ad rows mixed in, and handles taps, multi-selection and a
 * per-video options sheet. The constructor and filter() build one shared list. videos holds the
 * rows on screen, with an ad item inserted at each index i where i % 6 == 1. allVideos keeps the
 * ad-free items in their first order, and positionOffsets maps a row to the number of ad rows at
 * or before it. Selection state lives in three places: each item's selected flag,
 * MyApplication.selectedVideos and selectionMode. It is kept in step with MainActivity through the
 * two static selectionHandler fields. Playing a video copies allVideos, or the filtered rows while
 * searching, into MyApplication.videoList and gives PlayerActivity an index into that list.
 */
package com.talrera.freeplayer.videoplayer.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talrera.freeplayer.videoplayer.Activity.MainActivity;
import com.talrera.freeplayer.videoplayer.Activity.PlayerActivity;
import com.talrera.freeplayer.videoplayer.MyApplication;
import com.talrera.freeplayer.videoplayer.NativeAds;
import com.talrera.freeplayer.videoplayer.R;
import com.talrera.freeplayer.videoplayer.Utils.DeleteVideosTask;
import com.talrera.freeplayer.videoplayer.models.VideoItem;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class VideoListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Activity activity;
    /**
     * These are the rows on screen. It is the list object given to the constructor, modified in
     * place, with ad items of type 2 inserted. filter() clears and refills this same object, so
     * the selection handler, which holds the constructor argument, keeps seeing the current rows.
     */
    private ArrayList<VideoItem> videos;
    /**
     * Copied before any ad is inserted. It holds the same VideoItem objects as videos, so selected
     * flags set through videos show here too. filter() reads it but never changes it.
     */
    private ArrayList<VideoItem> allVideos;
    /**
     * While true, a tap toggles a row's selection instead of playing it.
     */
    private boolean selectionMode;
    private Handler deleteHandler;
    /**
     * Static and reassigned by every constructor call, so messages reach only the most recently
     * built adapter.
     */
    public static Handler selectionHandler;// handler to handle selection between fragment
    /**
     * Keyed by row index of the unfiltered list. Subtracting the value from the row gives the
     * index of that video in allVideos.
     */
    private HashMap<Integer,Integer> positionOffsets=new HashMap<Integer, Integer>();
    /**
     * With this value, ads land at rows 1, 7, 13 and so on, one row after each multiple of 6.
     */
    int adInterval=6;
    public VideoListAdapter2(final Activity activity, ArrayList<VideoItem> videos, Handler deleteHandler) {
        this.activity = activity;
        this.videos = videos;
        this.allVideos = new ArrayList<>(videos);
        if (videos!=null&&videos.size()>0) {
            int offset = 0;
            // The bound is read on each pass, so it grows as ads are added and the loop walks the
            // rows with ads in place. Trace for v0..v7: i=1 inserts an ad before v1 (offset 1),
            // and i=7 inserts one before v6 (offset 2). Row 8 then holds v6, and 8 - 2 = 6 is its
            // index in allVideos. A single video gets no ad, since the loop stops at i=0.
            for (int i=0;i<videos.size();i++){

                if (i % adInterval==1){
                    VideoItem item=new VideoItem();
                    item.setType(2);

                    this.videos.add(i,item);
                    offset++;
                }
                // An offset is recorded for every row, ad rows included; an ad row's own count
                // includes itself.
                positionOffsets.put(i,offset);
            }


        }
        this.deleteHandler = deleteHandler;
        // Runs on the looper of the thread that builds the adapter. A message with what 100
        // selects every video row; any other value clears all selection and tells MainActivity
        // that selection ended.
        selectionHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 100) { // check that the message is to start the selection or end
                    selectionMode = true;
                    MyApplication.selectedVideos.clear(); // clear the old selected videos
                    // Ad rows (type 2) are skipped, so they never enter the selected list.
                    for (int i = 0; i < videos.size(); i++) {
                        if (videos.get(i).getType()==1) { // if the type is video

                            videos.get(i).setSelected(true); // enable selection view in the holder
                            MyApplication.selectedVideos.add(videos.get(i)); // add the video to the selected list
                            notifyItemChanged(i);
                        }
                    }
                } else { // selection end
                    // Only rows whose flag is set are redrawn.
                    for (int i = 0; i < videos.size(); i++) {
                        if (videos.get(i).isSelected()) {
                            videos.get(i).setSelected(false);
                            notifyItemChanged(i);
                        }
                    }
                    selectionMode = false;
                    // The shared list is replaced by a fresh empty list rather than cleared, so a
                    // holder of the old list object keeps its contents.
                    MyApplication.selectedVideos = new ArrayList<>();
                    MainActivity.selectionHandler.sendMessage(new Message()); // notify the main activity that the selection ended
                }
                // Returning false lets Handler go on to its own handleMessage, which does nothing
                // on a plain Handler.
                return false;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than 1 is drawn as an ad row.
        if (videos.get(position).getType()==1){
            return 1;
        }else {
            return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_videolist, parent, false);
            return new VideoViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ads, parent, false);
            return new AdsViewHolder(view);

        } else
            throw new RuntimeException("The type has to be ONE or TWO");
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {


            // Ad rows get no binding here; their ad is requested once, when the holder is created.
            if (holder.getItemViewType() == 1) {
                // The binding is posted to run later on this thread's looper, so the list may have
                // changed by the time it runs. The size check below keeps a list shrunk by
                // filter() from throwing.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Views are looked up on each bind, because the holders keep no
                        // references.
                        if (videos != null && position < videos.size()) {
                            final ImageView thumb = holder.itemView.findViewById(R.id.videoThumb);
                            final ImageView moreOption = holder.itemView.findViewById(R.id.videolistmoreOption);
                            final TextView name = holder.itemView.findViewById(R.id.videoName);
                            final TextView size = holder.itemView.findViewById(R.id.videoSize);
                            final TextView duration = holder.itemView.findViewById(R.id.videoDuration);
                            final RelativeLayout videoLayout = holder.itemView.findViewById(R.id.videoLayout);
                            final RelativeLayout selectLayout = holder.itemView.findViewById(R.id.selectLayout);

                            try {
                                // The thumbnail is loaded from the video file itself and cached on
                                // disk. Any exception from Glide here is ignored.
                                Glide.with(activity).load(videos.get(position).getPath())
                                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                                        .into(thumb);
                            } catch (Exception e) {

                            }
                            name.setText(videos.get(position).getName());
                            // A size or duration that is not a number throws here; what it would
                            // have set stays blank, not the text of the row bound here before.
                            size.setText("");
                            duration.setText("");
                            try {
                                size.setText(formatSize(Long.parseLong(videos.get(position).getSize())));
                                duration.setText(formatDuration(Long.parseLong(videos.get(position).getDuration())));
                            } catch (Exception e) {

                            }
                            // The selection overlay follows the item's flag, so a recycled row
                            // shows the state of the item now bound to it.
                            if (videos.get(position).isSelected()) { // check if the video is selected
                                selectLayout.setVisibility(View.VISIBLE);
                            } else {
                                selectLayout.setVisibility(View.GONE);
                            }


                            // Every bind replaces this row's listeners, and each listener captures
                            // the bind-time position.
                            videoLayout.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    selectionMode = true; // set the selection mode on
                                    // Starts selection mode with the long-pressed video as the
                                    // first one selected; a video already selected is not added again.
                                    if (!videos.get(position).isSelected()) {
                                        MyApplication.selectedVideos.add(videos.get(position)); // add current long clicked video to the selected list
                                    }
                                    videos.get(position).setSelected(true); // show the selection layout
                                    notifyItemChanged(position);
                                    MainActivity.selectionHandler.sendMessage(new Message()); // notify the main activity that the selection mode started
                                    // Consumed, so lifting the finger does not also tap the row.
                                    return true;
                                }
                            });

                            videoLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // In selection mode a tap toggles the row, and selectedVideos
                                    // grows or shrinks with the flag.
                                    if (selectionMode) { // check if the selection mode is on
                                        if (videos.get(position).isSelected()) { // if the video is already selected
                                            if (videos.get(position).getPath() != null) { // only items with a path are handled
                                                MyApplication.selectedVideos.remove(videos.get(position)); // remove the video from the selected list
                                                videos.get(position).setSelected(false); // hide the selection layout
                                                notifyItemChanged(position);
                                            }
                                        } else { // if the video is not select (this when the user click on un selected video to select it)
                                            if (videos.get(position).getPath() != null) {
                                                MyApplication.selectedVideos.add(videos.get(position)); // add the video to the selected list
                                                videos.get(position).setSelected(true);
                                                notifyItemChanged(position);
                                            }

                                        }
                                    } else { // if the selection mode is not enabled, play the clicked video
                                        // The player gets its own copy of the rows. When not
                                        // searching, the copy comes from allVideos, so ad items
                                        // never reach it.
                                        MyApplication.videoList.clear();
                                        // isSearching is set by filter() while a search is active;
                                        // the filtered list holds no ad rows, so the position is
                                        // already a list index.
                                        if (MyApplication.isSearching) {// if it is search list
                                            MyApplication.videoList.addAll(videos);

                                        } else {
                                            MyApplication.videoList.addAll(allVideos); // prepare the list of videos before play it
                                        }
                                        // The action string tells PlayerActivity that an index
                                        // into MyApplication.videoList is coming.
                                        Intent intent = new Intent(activity, PlayerActivity.class);
                                        intent.setAction("video_list");
                                        if (!MyApplication.isSearching) {
                                            if (positionOffsets.size() > 0) {
                                                // Turns the row index into an allVideos index; row 8
                                                // with offset 2 gives 6.
                                                intent.putExtra("position", position - positionOffsets.get(position));
                                            } else {
                                                intent.putExtra("position", position); // prepare the clicked video position
                                            }
                                        } else {
                                            // While searching, the filtered list has no ad rows,
                                            // so the row index is used as is.
                                            intent.putExtra("position", position);
                                        }
                                        activity.startActivity(intent); // start that video
                                    }
                                    /*
                                     * check if the user deselected all the videos he selected before from this list then
                                     * finish the selection mode
                                     */
                                    if (MyApplication.selectedVideos.size() == 0) { // finish the selection

                                        // This check also runs after a tap that plays a video, so
                                        // when nothing is selected MainActivity is sent the end
                                        // message then as well.
                                        selectionMode = false;
                                        MyApplication.selectedVideos.clear();
                                        MainActivity.selectionHandler.sendMessage(new Message());
                                    }
                                }
                            });
                            moreOption.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Passes the bind-time row index, which the sheet's hide,
                                    // unhide and detail actions use to read videos again.
                                    showMoreOptions(videos.get(position).getPath(), position);
                                }
                            });
                        }
                    }
                });

            }

    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    /**
     * Holds no view references; onBindViewHolder looks views up each time.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {

        public VideoViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The native ad is requested when the holder is created, not on bind, so a recycled ad row
     * keeps the ad it already loaded.
     */
    private class AdsViewHolder extends RecyclerView.ViewHolder {

        public AdsViewHolder(View itemView) {
            super(itemView);
            RelativeLayout adsLayout=itemView.findViewById(R.id.adsLayout);
            NativeAds.loadAdmobNative(activity,adsLayout);
        }
    }
    /**
     * Turns milliseconds into hh:mm:ss by taking whole hours out of the minutes and whole minutes
     * out of the seconds. For 3723000 ms that gives 1 h, 62 - 60 = 2 min and 3723 - 3720 = 3 s, so
     * "01:02:03". Hours above 99 print with more digits.
     */
    @SuppressLint("DefaultLocale")
    private String formatDuration(long duration) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
    }

    /**
     * Each unit is 1024 times the one below. The method picks the largest unit whose value is
     * strictly above 1 and shows two decimals in the default locale's format. 1536 bytes gives
     * "1.50 kb", but exactly 1024 bytes gives "1024.00 b", since kb is then 1.0 and not above 1.
     */
    private String formatSize(long filesize) {
        double kb = filesize / 1024.0;
        double mb = kb / 1024;
        double gb = mb / 1024;
        double tb = gb / 1024;
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        if (tb > 1) {
            String tbFormat = decimalFormat.format(tb);
            return tbFormat.concat(" tb");
        }
        if (gb > 1) {
            String gbFormat = decimalFormat.format(gb);
            return gbFormat.concat(" gb");
        }
        if (mb > 1) {
            String mbFormat = decimalFormat.format(mb);
            return mbFormat.concat(" mb");
        }
        if (kb > 1) {
            String kbFormat = decimalFormat.format(kb);
            return kbFormat.concat(" kb");
        }

        // Reached for sizes up to 1024 bytes, including zero, which gives "0.00 b".
        String bFormat = decimalFormat.format((double) filesize);
        return bFormat.concat(" b");
    }

    /**
     * Opens a bottom sheet of actions for one row. videoPath is used by share and delete, while
     * hide, unhide and details read videos at position again when they are tapped.
     */
    private void showMoreOptions(final String videoPath, final int position) {
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_videolist_moreoption);
        LinearLayout shareLayout = dialog.findViewById(R.id.videolistshareLayout);
        LinearLayout hideLayout = dialog.findViewById(R.id.hideLayout);
        LinearLayout unhideLayout = dialog.findViewById(R.id.unhideLayout);
        LinearLayout deleteLayout = dialog.findViewById(R.id.videodeleteLayout);
        LinearLayout videoDetailLayout = dialog.findViewById(R.id.folderrenameLayout);


        // When MainActivity.viewPager.getCurrentItem() returns 2, only unhide is shown; in every other case
        // only hide is shown.
        if (MainActivity.viewPager.getCurrentItem() == 2) {

            unhideLayout.setVisibility(View.VISIBLE);
            hideLayout.setVisibility(View.GONE);
        } else {
            unhideLayout.setVisibility(View.GONE);
            hideLayout.setVisibility(View.VISIBLE);
        }

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {


                    // The authority is the package name plus ".provider". A path that the provider
                    // doesn't cover makes getUriForFile throw, which lands in the catch below and
                    // shows the toast.
                    Uri videoURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(videoPath));

                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    share.putExtra(Intent.EXTRA_STREAM, videoURI);
                    share.setType("video/*");
                    activity.startActivity(Intent.createChooser(share, "Share with"));

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "Can't share this video", Toast.LENGTH_SHORT).show();
                }

            }
        });
        hideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Nothing is hidden until the user confirms with OK.
                new AlertDialog.Builder(activity).setTitle("Confirmation")
                        .setMessage("Do you want to Hide this video?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The shared selection list is reused to pass only this video, so
                                // any earlier selection in it is dropped.
                                MyApplication.selectedVideos.clear();
                                MyApplication.selectedVideos.add(videos.get(position));
                                new MainActivity.HideVideosTask(MyApplication.selectedVideos, activity).execute();
                            }
                        }).setNegativeButton("Cancel", null)
                        .create()
                        .show();

            }
        });
        unhideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();


                new AlertDialog.Builder(activity).setTitle("Confirmation")
                        .setMessage("Do you want to Unhide this video?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // As with hide, the shared list is emptied and filled with only
                                // this video before the task runs.
                                MyApplication.selectedVideos.clear();
                                MyApplication.selectedVideos.add(videos.get(position));
                                new MainActivity.UnhideVideosTask(MyApplication.selectedVideos, activity).execute();

                            }
                        }).setNegativeButton("Cancel", null)
                        .create()
                        .show();
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                new AlertDialog.Builder(activity).setTitle("Confirmation")
                        .setMessage("Do you want to Delete this video?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes by the path captured when the sheet opened, in a
                                // one-file list. deleteHandler is passed through to the task.
                                ArrayList<File> files = new ArrayList<>();
                                files.add(new File(videoPath));
                                new DeleteVideosTask(activity, files, deleteHandler).execute();

                            }
                        }).setNegativeButton("Cancel", null)
                        .create()
                        .show();

            }
        });


        // Opens a second sheet with the video's details. The inner dialog variable hides the outer
        // one, which is already dismissed.
        videoDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {

                    final BottomSheetDialog dialog = new BottomSheetDialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_videodetail);
                    // Shown first, so a field that can't be read below is left blank.
                    dialog.show();

                    final TextView nameDetail = dialog.findViewById(R.id.nameDetail);
                    TextView pathDetail = dialog.findViewById(R.id.pathDetail);
                    TextView durationDetail = dialog.findViewById(R.id.durationDetail);
                    TextView sizeDetail = dialog.findViewById(R.id.sizeDetail);
                    TextView resolutionDetail = dialog.findViewById(R.id.resolutionDetail);
                    TextView dateDetail = dialog.findViewById(R.id.dateDetail);

                    nameDetail.setText("Name : " + videos.get(position).getName());
                    pathDetail.setText("Path : " + videos.get(position).getPath());
                    // Long.parseLong throws on a size that isn't a number. That skips every line
                    // after this one, so the duration, date and resolution stay blank.
                    sizeDetail.setText("Size : " + formatSize(Long.parseLong(videos.get(position).getSize())));
                    durationDetail.setText("Duration : " + formatDuration(Long.parseLong(videos.get(position).getDuration())));


                    // The file is opened only to read its modified time for the date line.
                    File file = new File(videos.get(position).getPath());

                    // File.lastModified returns 0 for a file that can't be read, which prints as
                    // the epoch date in the device's time zone.
                    dateDetail.setText("Date : " + new SimpleDateFormat("MMM dd,yyyy").format(new Date(file.lastModified())));


                    // Reads width and height from the file's own metadata, since VideoItem carries
                    // no resolution.
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    try {
                        metaRetriever.setDataSource(videos.get(position).getPath());
                        // Missing width or height metadata makes valueOf throw, and the
                        // resolution stays blank.
                        int width = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        int height = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        resolutionDetail.setText("Resolution :" + width + "*" + height);
                    } finally {
                        // Released in finally, so the retriever is freed even when a dimension is
                        // missing and valueOf throws.
                        metaRetriever.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // The sheet is shown only after all its listeners are set.
        dialog.show();
    }


    /**
     * Rebuilds the shown rows in place. An empty query restores every video from allVideos with
     * ads and fresh offsets. Any other text keeps the videos whose name contains it, ignoring
     * case, with no ad rows added.
     */
    public void filter(String text) {
        videos.clear();
        if (text.length() == 0) {
            videos.addAll(allVideos);
            if (videos!=null&&videos.size()>0) {
                int offset = 0;
                for (int i=0;i<videos.size();i++){

                    // Same ad insertion as the constructor. Each put overwrites the old offset for
                    // that index.
                    if (i % adInterval==1){
                        VideoItem item=new VideoItem();
                        item.setType(2);

                        this.videos.add(i,item);
                        offset++;
                    }
                    positionOffsets.put(i,offset);
                }

            }
            // Cleared so that a tap turns rows back into allVideos indexes through
            // positionOffsets.
            MyApplication.isSearching = false;
        } else {
            // Set before matching; the row tap handler reads it to decide which list to hand the
            // player.
            MyApplication.isSearching = true;
            for (VideoItem video : allVideos
            ) {
                // An item with a null name throws here and is skipped rather than stopping the
                // search.
                try {
                    if (video.getName().toLowerCase().contains(text.toLowerCase())) {
                        videos.add(video);
                    }
                } catch (Exception e) {

                }
            }
        }
        // The whole list is redrawn, because rows, ads and positions all shift.
        notifyDataSetChanged();
    }



}
