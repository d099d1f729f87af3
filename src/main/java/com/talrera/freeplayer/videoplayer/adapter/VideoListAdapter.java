/*
 * Lists videos in a RecyclerView with ad rows interleaved, and handles search, multi-selection and
 * a per-video options sheet. The constructor inserts type-2 ad placeholders into the list it is
 * given and keeps an ad-free copy in allVideos; adOffsets maps each adapter position back to an
 * index in that copy. filterVideos rebuilds the shown list from allVideos. Selection state is
 * split between each item's selected flag, selectionMode and MyApplication.selectedVideos, and
 * MainActivity.selectionHandler is messaged when selection mode may have changed. A tap outside
 * selection mode fills MyApplication.videoList and starts PlayerActivity at the mapped position.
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
import android.support.annotation.NonNull;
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

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so each new adapter's constructor replaces it and messages reach only the latest
     * adapter. what 100 selects every video row; any other value clears the selection.
     */
    public static Handler selectionHandler;
    private Activity activity;
    /**
     * This is the caller's own list object, so ad rows inserted here also appear in the caller's
     * list.
     */
    private ArrayList<VideoItem> videos;
    private ArrayList<VideoItem> allVideos;
    private Handler callbackHandler;
    /**
     * While true, a tap toggles a row's selection instead of opening the player.
     */
    private boolean selectionMode;

    //ad
    private HashMap<Integer, Integer> adOffsets = new HashMap<>();
    /**
     * Ad rows land where position % 6 == 1, that is at positions 1, 7, 13 and so on.
     */
    int adInterval = 6;

    public VideoListAdapter(Activity activity, final ArrayList<VideoItem> videos, Handler callbackHandler) {
        this.activity = activity;
        this.videos = videos;
        // Copied before ads are inserted, so it holds only videos; the VideoItem objects are
        // shared, so a selected flag set on a row also shows in this copy.
        this.allVideos = new ArrayList<>(videos);

        //ad feature
        if (videos != null && videos.size() > 0) {
            int counterAddedItems = 0;
            // The loop bound is re-read each pass, so it also walks the items shifted right by
            // each insertion. With seven videos A to G the list becomes A, ad, B, C, D, E, F, ad,
            // G.
            for (int i = 0; i < videos.size(); i++) {
                if (i % adInterval == 1) {
                    VideoItem videoItem = new VideoItem();
                    videoItem.setType(2);
                    videos.add(i, videoItem);
                    counterAddedItems += 1;
                }
                // Records how many ad rows sit at or before position i, so i minus the count is
                // the video's index in allVideos; for position 8 (G) the count is 2, giving 6.
                adOffsets.put(i, counterAddedItems);
            }
        }

        this.callbackHandler = callbackHandler;
        VideoListAdapter.selectionHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 100) {
                    selectionMode = true;
                    // Cleared first so selecting all again adds no duplicates.
                    MyApplication.selectedVideos.clear();
                    for (int i = 0; i < videos.size(); i++) {
                        // Only type-1 rows are videos; ad rows are never selected.
                        if (videos.get(i).getType()==1) {
                            videos.get(i).setSelected(true);
                            MyApplication.selectedVideos.add(videos.get(i));
                            notifyItemChanged(i);
                        }
                    }
                } else {
                    // Any other what clears every selected row and leaves selection mode.
                    for (int i = 0; i < videos.size(); i++) {
                        if (videos.get(i).isSelected()) {
                            videos.get(i).setSelected(false);
                            notifyItemChanged(i);
                        }
                    }
                    selectionMode = false;
                    MyApplication.selectedVideos = new ArrayList<>();
                    // Lets MainActivity update once selection mode has ended.
                    MainActivity.selectionHandler.sendMessage(new Message());
                }
                return false;
            }
        });

    }

    /**
     * Empty text restores every video with ads re-inserted by the constructor's rule. Other text
     * keeps case-insensitive name matches with no ad rows. isSearching marks that filtered rows
     * are shown: it is reset to false on restore and set true on a match. A search with no match
     * leaves it unchanged.
     */
    public void filterVideos(String text) {
        // videos is cleared in place and refilled from allVideos, which is why that copy must stay
        // a separate list.
        videos.clear();
        if (text.length() == 0) {
            videos.addAll(allVideos);
            if (videos != null && videos.size() > 0) {
                int counterAddedItems = 0;
                for (int i = 0; i < videos.size(); i++) {
                    if (i % adInterval == 1) {
                        VideoItem videoItem = new VideoItem();
                        videoItem.setType(2);
                        videos.add(i, videoItem);
                        counterAddedItems += 1;
                    }
                    adOffsets.put(i, counterAddedItems);
                }
            }
            MyApplication.isSearching=false;
        } else {
            for (VideoItem item : allVideos) {
                try {
                    // An item whose name cannot be read, such as a null name, throws here and is
                    // skipped.
                    if (item.getName().toLowerCase().contains(text.toLowerCase())) {
                        videos.add(item);
                        MyApplication.isSearching=true;
                    }
                } catch (Exception e) {

                }
            }
        }
        notifyDataSetChanged();
    }


    private class VideoViewHolder extends RecyclerView.ViewHolder {

        VideoViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than 1 is treated as an ad row.
        if (videos.get(position).getType() == 1) {
            return 1;
        }
        else {
            return 2;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_videolist, parent, false);
            return new VideoViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ads, parent, false);
            return new AdViewHolder(view);

        } else {
            // Not reached through getItemViewType, which only returns 1 or 2.
            throw new RuntimeException("The type has to be ONE or TWO");
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Ad rows need no binding; their ad is loaded when the holder is created.
        if (holder.getItemViewType() == 1) {

            // Binding runs later on the binding thread's looper, so the list may have changed
            // meanwhile; the size check below skips a position that no longer exists.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (videos != null && position < videos.size()) {
                        final ImageView videoThumb = holder.itemView.findViewById(R.id.videoThumb);
                        final ImageView moreOption = holder.itemView.findViewById(R.id.videolistmoreOption);
                        final TextView videoName = holder.itemView.findViewById(R.id.videoName);
                        final TextView videoSize = holder.itemView.findViewById(R.id.videoSize);
                        final TextView videoDuration = holder.itemView.findViewById(R.id.videoDuration);
                        final RelativeLayout videoLayout = holder.itemView.findViewById(R.id.videoLayout);
                        final RelativeLayout selectLayout = holder.itemView.findViewById(R.id.selectLayout);

                        try {
                            // Glide loads a thumbnail from the video path; load errors are
                            // ignored.
                            Glide.with(activity)
                                    .load(videos.get(position).getPath())
                                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                                    .into(videoThumb);
                        } catch (Exception ignored) {
                        }
                        videoName.setText(videos.get(position).getName());
                        // Cleared first so a recycled row never shows another video's size or
                        // duration when parsing below fails.
                        videoSize.setText("");
                        videoDuration.setText("");
                        try {
                            // Size is a byte count and duration is in milliseconds, both stored as
                            // strings; if the size fails to parse, the duration is skipped too,
                            // since both share one try.
                            videoSize.setText(formatSize(Long.parseLong(videos.get(position).getSize())));
                            videoDuration.setText(formatDuration(Long.parseLong(videos.get(position).getDuration())));
                        } catch (Exception e) {
                        }
                        if (videos.get(position).isSelected()) {
                            selectLayout.setVisibility(View.VISIBLE);
                        } else {
                            selectLayout.setVisibility(View.GONE);
                        }

                        // Enters selection mode with this video selected and tells MainActivity to
                        // update. A video already selected is not added again, and the press is
                        // consumed, so lifting the finger does not also tap the row.
                        videoLayout.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                selectionMode = true;
                                if (!videos.get(position).isSelected()) {
                                    MyApplication.selectedVideos.add(videos.get(position));
                                }
                                videos.get(position).setSelected(true);
                                notifyItemChanged(position);
                                MainActivity.selectionHandler.sendMessage(new Message());
                                return true;
                            }
                        });

                        videoLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // In selection mode a tap toggles this row, keeping selectedVideos
                                // in step with the row's flag.
                                if (selectionMode) {
                                    if (videos.get(position).isSelected()) {
                                        // Rows with a null path are never toggled.
                                        if (videos.get(position).getPath() != null) {
                                            MyApplication.selectedVideos.remove(videos.get(position));
                                            videos.get(position).setSelected(false);
                                            notifyItemChanged(position);
                                        }
                                    } else {
                                        if (videos.get(position).getPath() != null) {
                                            MyApplication.selectedVideos.add(videos.get(position));
                                            videos.get(position).setSelected(true);
                                            notifyItemChanged(position);
                                        }
                                    }
                                } else {
                                    // The player receives the shown list while searching,
                                    // otherwise the ad-free full list, so the position passed must
                                    // index that list.
                                    MyApplication.videoList.clear();

                                    if (MyApplication.isSearching) {
                                        MyApplication.videoList.addAll(videos);
                                    } else {
                                        MyApplication.videoList.addAll(allVideos);
                                    }

                                    Intent intent = new Intent(activity, PlayerActivity.class);
                                    intent.setAction("video_list");
                                    if (!MyApplication.isSearching) {
                                        // Outside search, ad rows shift positions, so the count
                                        // from adOffsets is subtracted: tapping position 8 passes
                                        // 6. The map is empty only before any non-empty list has
                                        // been scanned, and then the position is passed as is.
                                        if (adOffsets.size() > 0) {
                                            intent.putExtra("position", position - adOffsets.get(position));
                                        } else {
                                            intent.putExtra("position", position);
                                        }
                                    } else {
                                        // Filtered results have no ad rows, so positions already
                                        // match.
                                        intent.putExtra("position", position);
                                    }
                                    activity.startActivity(intent);
                                }

                                // Also runs after a tap that opens the player, so MainActivity is
                                // messaged whenever nothing is selected.
                                if (MyApplication.selectedVideos.size() == 0) {
                                    selectionMode = false;
                                    MyApplication.selectedVideos.clear();
                                    MainActivity.selectionHandler.sendMessage(new Message());
                                }

                            }
                        });

                        moreOption.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The path is read at tap time, while position stays the one
                                // captured at bind.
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
        // Counts ad rows as well as videos.
        return videos.size();
    }

    @SuppressLint("DefaultLocale")
    private String formatDuration(long milliseconds) {
        // Each unit is the remainder after the larger one: 3,725,000 ms gives 1 h, 62 - 60 = 2 min
        // and 3,725 - 3,720 = 5 s, shown as 01:02:05. Hours are not capped at 24.
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(milliseconds),
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    /**
     * Picks the largest 1024-based unit whose value is strictly above 1: 1,572,864 bytes is 1536
     * kb and 1.5 mb, so it prints 1.50 mb, while exactly 1024 bytes gives 1.0 kb, not above 1, and
     * prints 1024.00 b.
     */
    private String formatSize(long size) {
        double sizeDoubleBytes = size;
        double sizeDoubleKiloBytes = sizeDoubleBytes / 1024;
        double sizeDoubleMegaBytes = sizeDoubleKiloBytes / 1024;
        double sizeDoubleGigaBytes = sizeDoubleMegaBytes / 1024;
        double sizeDoubleTeraBytes = sizeDoubleGigaBytes / 1024;

        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String format;

        if (sizeDoubleTeraBytes > 1) {
            format = decimalFormat.format(sizeDoubleTeraBytes).concat(" tb");
        } else if (sizeDoubleGigaBytes > 1) {
            format = decimalFormat.format(sizeDoubleGigaBytes).concat(" gb");
        } else if (sizeDoubleMegaBytes > 1) {
            format = decimalFormat.format(sizeDoubleMegaBytes).concat(" mb");
        } else if (sizeDoubleKiloBytes > 1) {
            format = decimalFormat.format(sizeDoubleKiloBytes).concat(" kb");
        } else {
            format = decimalFormat.format(sizeDoubleBytes).concat(" b");
        }

        return format;

    }

    /**
     * Builds a bottom sheet for one row with share, hide or unhide, delete and details actions,
     * and each action first dismisses the sheet. path and position are captured when the sheet
     * opens, and position indexes the shown list, ads included.
     */
    private void showMoreOptions(final String path, final int position) {

        final BottomSheetDialog bottomSheet = new BottomSheetDialog(activity);
        bottomSheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheet.setContentView(R.layout.dialog_videolist_moreoption);
        final LinearLayout shareLayout = bottomSheet.findViewById(R.id.videolistshareLayout);
        final LinearLayout hideLayout = bottomSheet.findViewById(R.id.hideLayout);
        final LinearLayout unhideLayout = bottomSheet.findViewById(R.id.unhideLayout);
        final LinearLayout deleteLayout = bottomSheet.findViewById(R.id.videodeleteLayout);
        final LinearLayout videoDetailLayout = bottomSheet.findViewById(R.id.folderrenameLayout);

        // When MainActivity.viewPager.getCurrentItem() returns 2 only Unhide is offered, otherwise only Hide.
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
                bottomSheet.dismiss();
                try {
                    // The URI authority is the package name plus .provider; getUriForFile throws
                    // for a file outside the provider's configured paths, which ends in the toast
                    // below.
                    Uri share = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, share);
                    shareIntent.setType("video/*");
                    activity.startActivity(Intent.createChooser(shareIntent, "Share with"));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "Can't share this video", Toast.LENGTH_SHORT).show();
                }

            }
        });

        hideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheet.dismiss();
                new AlertDialog.Builder(activity)
                        .setTitle("Confirmation")
                        .setMessage("Do you want to Hide this video?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The shared selection list is emptied and given just this video,
                                // so any multi-selection in progress is dropped before the task
                                // runs.
                                MyApplication.selectedVideos.clear();
                                MyApplication.selectedVideos.add(videos.get(position));
                                new MainActivity.HideVideosTask(MyApplication.selectedVideos, activity).execute();
                            }
                        })
                        .setNegativeButton("Cancel", null).create().show();
            }
        });

        unhideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheet.dismiss();
                new AlertDialog.Builder(activity)
                        .setTitle("Confirmation")
                        .setMessage("Do you want to Unhide this video?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Same single-video reuse of the shared selection list as Hide.
                                MyApplication.selectedVideos.clear();
                                MyApplication.selectedVideos.add(videos.get(position));
                                new MainActivity.UnhideVideosTask(MyApplication.selectedVideos, activity).execute();
                            }
                        })
                        .setNegativeButton("Cancel", null).create().show();
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheet.dismiss();
                new AlertDialog.Builder(activity)
                        .setTitle("Confirmation")
                        .setMessage("Do you want to Delete this video?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletion works from the path alone and reports to
                                // callbackHandler when the task finishes.
                                ArrayList<File> files = new ArrayList<>();
                                files.add(new File(path));
                                new DeleteVideosTask(activity, files, callbackHandler).execute();
                            }
                        })
                        .setNegativeButton("Cancel", null).create().show();
            }
        });

        videoDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheet.dismiss();
                try {
                    // This sheet shadows the outer one, which is already dismissed above.
                    final BottomSheetDialog bottomSheet = new BottomSheetDialog(activity);
                    bottomSheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    bottomSheet.setContentView(R.layout.dialog_videodetail);
                    // Shown first, so a field that can't be read below is left blank.
                    bottomSheet.show();

                    TextView nameDetail = bottomSheet.findViewById(R.id.nameDetail);
                    TextView pathDetail = bottomSheet.findViewById(R.id.pathDetail);
                    TextView durationDetail = bottomSheet.findViewById(R.id.durationDetail);
                    TextView sizeDetail = bottomSheet.findViewById(R.id.sizeDetail);
                    TextView resolutionDetail = bottomSheet.findViewById(R.id.resolutionDetail);
                    TextView dateDetail = bottomSheet.findViewById(R.id.dateDetail);

                    nameDetail.setText("Name : " + videos.get(position).getName());
                    pathDetail.setText("Path : " + videos.get(position).getPath());
                    // A parse or metadata failure anywhere below jumps to the catch, and the
                    // fields after it stay blank.
                    sizeDetail.setText("Size : " + formatSize(Long.parseLong(videos.get(position).getSize())));
                    durationDetail.setText("Duration : " + formatDuration(Long.parseLong(videos.get(position).getDuration())));

                    File file = new File(videos.get(position).getPath());
                    // The month name follows the device's default locale.
                    SimpleDateFormat format = new SimpleDateFormat("MMM dd,yyyy");
                    String finalDate = format.format(new Date(file.lastModified()));
                    dateDetail.setText("Date : " + finalDate);

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(videos.get(position).getPath());
                        // extractMetadata can return null, which makes valueOf throw; the finally
                        // still releases the retriever, and the outer catch leaves Resolution
                        // blank.
                        int videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        int videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                        resolutionDetail.setText("Resolution :" + videoWidth + "*" + videoHeight);
                    } finally {
                        retriever.release();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // The options sheet is shown only after all listeners are attached.
        bottomSheet.show();

    }

    /**
     * A native ad is loaded once per holder, in its constructor; since ad rows skip binding, a
     * recycled holder keeps the ad it already has.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {
        AdViewHolder(@NonNull View itemView) {
            super(itemView);
            RelativeLayout adsLayout = itemView.findViewById(R.id.adsLayout);
            NativeAds.loadAdmobNative(activity, adsLayout);
        }
    }
}
