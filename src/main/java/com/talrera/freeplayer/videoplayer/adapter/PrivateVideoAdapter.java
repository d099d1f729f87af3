/*
 * Backs a RecyclerView that shows video rows (type 1) mixed with ad rows (any other type), where
 * every video row can be played, selected, or acted on from a bottom-sheet menu. Selection is
 * shared state: each VideoItem carries its own selected flag, MyApplication.selectedVideos holds
 * the chosen items, and HiddenVideoActivity.buttonsHandler gets an empty message whenever that
 * selection changes. Outside selection mode a tap copies the whole list into
 * MyApplication.videoList and opens PlayerActivity at the tapped index. The options sheet shares a
 * file through a FileProvider URI, hides or unhides it through MainActivity tasks, deletes it with
 * DeleteVideosTask, or shows a details dialog.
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
import com.talrera.freeplayer.videoplayer.Activity.HiddenVideoActivity;
import com.talrera.freeplayer.videoplayer.Activity.MainActivity;
import com.talrera.freeplayer.videoplayer.Activity.PlayerActivity;
import com.talrera.freeplayer.videoplayer.MyApplication;
import com.talrera.freeplayer.videoplayer.R;
import com.talrera.freeplayer.videoplayer.Utils.DeleteVideosTask;
import com.talrera.freeplayer.videoplayer.models.VideoItem;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PrivateVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so every new adapter replaces it with its own callback; messages sent here act on
     * the most recently built adapter's list.
     */
    public static Handler selectionHandler;
    private Activity activity;
    /**
     * videos is the live backing list that every bind, click and handler message reads by index.
     */
    private ArrayList<VideoItem>videos,videosCopy;
    /**
     * While true, a tap toggles a row's selection instead of starting playback.
     */
    private boolean selectionMode;
    /**
     * Only handed on to DeleteVideosTask from the delete option.
     */
    private Handler handler;

    public PrivateVideoAdapter(Activity activity, ArrayList<VideoItem> videos,Handler handler) {
        this.activity = activity;
        this.videos = videos;
        this.videosCopy=new ArrayList<>(videos);
        this.handler=handler;
        // Message 100 selects every video item; any other message clears the selection.
        selectionHandler=new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what==100){
                    selectionMode=true;
                    MyApplication.selectedVideos.clear();
                    // Only type-1 items are marked, so ad rows never enter
                    // MyApplication.selectedVideos.
                    for (int i=0;i<videos.size();i++){
                        if (videos.get(i).getType()==1){
                            videos.get(i).setSelected(true);
                            MyApplication.selectedVideos.add(videos.get(i));
                            notifyItemChanged(i);
                        }
                    }
                }
                else {
                    for (int i=0;i<videos.size();i++){
                        if (videos.get(i).isSelected()){
                            videos.get(i).setSelected(false);
                            notifyItemChanged(i);
                        }
                    }
                    selectionMode=false;
                    // The shared selection is reset to a new empty list after all flags are
                    // cleared, then the activity is told to refresh its buttons.
                    MyApplication.selectedVideos=new ArrayList<>();
                    HiddenVideoActivity.buttonsHandler.sendMessage(new Message());
                }

                // Returning false lets Handler fall through to its own handleMessage, which does
                // nothing for a plain Handler.
                return false;
            }
        });

    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than 1 is treated as an ad row, so view type 2 covers every non-video
        // item.
        if (videos.get(position).getType()==1){
            return 1;
        }
        return 2;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemprivate_videolist, parent, false);
            return new VideoViewHolder(view);
        }
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ads, parent, false);
            return new AdsViewHolder(view);
        }
        else {
            // getItemViewType only yields 1 or 2, so this runs only for a view type that did not
            // come from it.
            throw new RuntimeException("The type has to be ONE or TWO");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Ad holders get no binding, so they show the inflated ad layout as it is.
        if (holder.getItemViewType()==1){
            // The Handler is created on the binding thread's looper, so the views are filled on a
            // later pass of that loop, not during onBindViewHolder itself.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                final ImageView videoThumb=holder.itemView.findViewById(R.id.privatevideoThumb);
                final ImageView moreOptions=holder.itemView.findViewById(R.id.privatevideolistmoreOption);
                TextView videoName=holder.itemView.findViewById(R.id.privatevideoName);
                TextView videoSize=holder.itemView.findViewById(R.id.privatevideoSize);
                TextView videoDuration=holder.itemView.findViewById(R.id.privatevideoDuration);
                RelativeLayout videoLayout=holder.itemView.findViewById(R.id.privatevideoLayout);
                RelativeLayout selectLayout=holder.itemView.findViewById(R.id.privateselectLayout);
                // The thumbnail is loaded from the file path, and DiskCacheStrategy.ALL keeps both
                // the source and the transformed image in Glide's disk cache.
                Glide.with(activity)
                        .load(videos.get(position).getPath())
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(videoThumb);
                videoName.setText(videos.get(position).getName());
                // getSize must hold a decimal byte count; for example "1536" parses to 1536 and
                // shows as "1.50 kb".
                videoSize.setText(formatSize(Long.parseLong(videos.get(position).getSize())));
                // If the duration is missing or not numeric, the view stays blank.
                videoDuration.setText("");
                try {
                    videoDuration.setText(formatDuration(Long.parseLong(videos.get(position).getDuration())));
                }
                catch (Exception e){
                }
                // The overlay visibility is set from the item's flag on every bind, so a recycled
                // row never keeps another item's selection mark.
                if(videos.get(position).isSelected()){
                    selectLayout.setVisibility(View.VISIBLE);
                }else {
                    selectLayout.setVisibility(View.GONE);
                }
                videoLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press always enters selection mode, even when the row was already
                        // selected.
                        selectionMode=true;
                        // A video already selected is not added again.
                        if (!videos.get(position).isSelected()){
                            MyApplication.selectedVideos.add(videos.get(position));
                        }
                        videos.get(position).setSelected(true);
                        PrivateVideoAdapter.this.notifyItemChanged(position);
                        HiddenVideoActivity.buttonsHandler.sendMessage(new Message());
                        // Consumed, so lifting the finger does not also tap the row.
                        return true;
                    }
                });
                videoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggling keeps the item's flag and its membership in
                        // MyApplication.selectedVideos in step, and notifyItemChanged rebinds the
                        // row so the overlay follows.
                        if (selectionMode){
                            if (videos.get(position).isSelected()){
                                MyApplication.selectedVideos.remove(videos.get(position));
                                videos.get(position).setSelected(false);
                                PrivateVideoAdapter.this.notifyItemChanged(position);
                            }
                            else {
                                MyApplication.selectedVideos.add(videos.get(position));
                                videos.get(position).setSelected(true);
                                PrivateVideoAdapter.this.notifyItemChanged(position);
                            }
                        }
                        else {
                            // The full list, ad items included, is copied, so the position passed
                            // to the player indexes the same element it does here.
                            MyApplication.videoList.clear();
                            MyApplication.videoList.addAll(videos);
                            Intent videoIntent=new Intent(activity,PlayerActivity.class);
                            videoIntent.setAction("video_list");
                            videoIntent.putExtra("position",position);
                            activity.startActivity(videoIntent);
                        }
                        // Checked after every tap: once the last selection is removed, selection
                        // mode ends and the activity is told to update its buttons; with nothing
                        // selected this also runs after the player is started.
                        if (MyApplication.selectedVideos.size()==0){
                            selectionMode=false;
                            MyApplication.selectedVideos.clear();
                            HiddenVideoActivity.buttonsHandler.sendMessage(new Message());
                        }
                    }
                });
                moreOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The path and position are taken when the row was bound.
                        showMoreOptions(videos.get(position).getPath(),position);
                    }
                });
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    /**
     * Holds no view references, so each bind looks its views up again with findViewById.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {

        VideoViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
    /**
     * Like VideoViewHolder it only wraps the inflated view; nothing is bound into it.
     */
    private class AdsViewHolder extends RecyclerView.ViewHolder {


        AdsViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
    /**
     * String.format with no Locale uses the device default, which the annotation tells lint to
     * accept.
     */
    @SuppressLint("DefaultLocale")
    private String formatDuration(long millis) {
        // Each field is the remainder after the larger unit; for example 3725000 ms gives 1 hour,
        // 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, shown as "01:02:05". Hours are not
        // capped at 24.
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

    }

    private String formatSize(long size) {
        double kb = (double)size / 1024;
        double mb = kb / 1024;
        double gb = mb / 1024;
        double tb = gb / 1024;
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String result;
        // Each unit wins only when strictly above 1, so 1024 bytes gives kb = 1.0 and prints
        // "1024.00 b", while 1536 gives kb = 1.5 and prints "1.50 kb".
        result = kb > 1 ? decimalFormat.format(kb).concat(" kb") : decimalFormat.format(size).concat(" b");
        result = mb > 1 ? decimalFormat.format(mb).concat(" mb") : result;
        result = gb > 1 ? decimalFormat.format(gb).concat(" gb") : result;
        // Later checks overwrite earlier ones, so the largest unit whose value exceeds 1 is the
        // one returned.
        result = tb > 1 ? decimalFormat.format(tb).concat(" tb") : result;
        return result;
    }
    /**
     * Builds the per-video options sheet; every action first dismisses it, and hide, unhide and
     * delete wait for a confirmation dialog before doing anything.
     */
    private void showMoreOptions(final String videoPath, final int position){
        final BottomSheetDialog dialog =new BottomSheetDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_private_moreoption);
        LinearLayout shareLayout=dialog.findViewById(R.id.privateshareLayout);
        LinearLayout hideLayout=dialog.findViewById(R.id.privatehideLayout);
        LinearLayout unhideLayout=dialog.findViewById(R.id.privateunhideLayout);
        LinearLayout deleteLayout=dialog.findViewById(R.id.privatedeleteLayout);
        LinearLayout videoDetailLayout=dialog.findViewById(R.id.privaterenameLayout);
        // The unhide option is switched on explicitly for this list.
        unhideLayout.setVisibility(View.VISIBLE);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try{
                    // The authority is the package name plus ".provider" and has to match a
                    // declared FileProvider; if the file lies outside its configured paths,
                    // getUriForFile throws and the toast is shown instead.
                    Uri uri= FileProvider.getUriForFile(activity,activity.getPackageName() + ".provider", new File(videoPath));
                    Intent shareIntent=new Intent(Intent.ACTION_SEND);
                    // The chooser is started with the new-task flag set on the share intent it
                    // wraps.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
                    shareIntent.setType("video/*");
                    activity.startActivity(Intent.createChooser(shareIntent,"Share with"));
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(activity, "Can't share this video", Toast.LENGTH_SHORT).show();
                }
            }
        });
        hideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                AlertDialog.Builder alertDialog=new AlertDialog.Builder(activity);
                alertDialog.setTitle("Confirmation")
                        .setMessage("Do you want to Hide this video?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The shared selection list is reused as the task's input, so any
                                // multi-selection is replaced by just this one item.
                                MyApplication.selectedVideos.clear();
                                MyApplication.selectedVideos.add(videos.get(position));
                                new MainActivity.HideVideosTask(MyApplication.selectedVideos,activity).execute();
                            }
                        })
                        .setNegativeButton("Cancel",null)
                        .create()
                        .show();
            }
        });
        unhideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                AlertDialog.Builder alertDialog=new AlertDialog.Builder(activity);
                alertDialog.setTitle("Confirmation")
                        .setMessage("Do you want to Unhide this video?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // As with hide, the shared selection is overwritten with this
                                // single item before the unhide task runs.
                                MyApplication.selectedVideos.clear();
                                MyApplication.selectedVideos.add(videos.get(position));
                                new MainActivity.UnhideVideosTask(MyApplication.selectedVideos,activity).execute();
                            }
                        })
                        .setNegativeButton("Cancel",null)
                        .create()
                        .show();
            }
        });
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                AlertDialog.Builder alertDialog=new AlertDialog.Builder(activity);
                alertDialog.setTitle("Confirmation")
                        .setMessage("Do you want to Delete this video?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                final ArrayList<File>files=new ArrayList<>();
                                files.add(new File(videoPath));
                                // Deletion works on the File built from the path captured when the
                                // sheet opened, not on videos.get(position).
                                new DeleteVideosTask(activity,files,handler).execute();
                            }
                        })
                        .setNegativeButton("Cancel",null)
                        .create()
                        .show();
            }
        });
        videoDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Any parse, file or metadata failure below is caught. The dialog is shown
                // first, so the fields after a failure stay blank.
                try {
                BottomSheetDialog detailDialog=new BottomSheetDialog(activity);
                detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                detailDialog.setContentView(R.layout.dialog_private_videodetail);
                detailDialog.show();
                TextView nameDetail=detailDialog.findViewById(R.id.privatenameDetail);
                TextView pathDetail=detailDialog.findViewById(R.id.privatepathDetail);
                TextView durationDetail=detailDialog.findViewById(R.id.privatedurationDetail);
                TextView sizeDetail=detailDialog.findViewById(R.id.privatesizeDetail);
                TextView resolutionDetail=detailDialog.findViewById(R.id.privateresolutionDetail);
                TextView dateDetail=detailDialog.findViewById(R.id.privatedateDetail);
                nameDetail.setText("Name : "+videos.get(position).getName());
                pathDetail.setText("Path : "+videos.get(position).getPath());
                // Size and duration are parsed without their own guards here; a bad value throws
                // and ends the filling of the remaining fields.
                sizeDetail.setText("Size : "+formatSize(Long.parseLong(videos.get(position).getSize())));
                durationDetail.setText("Duration : "+formatDuration(Long.parseLong(videos.get(position).getDuration())));
                File videoFile=new File(videos.get(position).getPath());
                // File.lastModified returns 0 for a file that cannot be read, which formats as the
                // epoch date rather than failing.
                dateDetail.setText("Date : "+new SimpleDateFormat("MMM dd,yyyy").format(new Date(videoFile.lastModified())));
                MediaMetadataRetriever mediaMetadataRetriever=new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(videos.get(position).getPath());
                    // extractMetadata returns null when a key is absent, and Integer.valueOf(null)
                    // then throws NumberFormatException, which the outer catch absorbs after the
                    // finally block runs.
                    int videoWidth=Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    int videoHeight=Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    // Prints width and height joined by an asterisk, for example "Resolution
                    // :1920*1080".
                    resolutionDetail.setText("Resolution :"+videoWidth+"*"+videoHeight);
                } finally {
                    // Releasing in finally frees the retriever whether or not setDataSource or the
                    // parsing succeeded.
                    mediaMetadataRetriever.release();
                }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // The sheet is shown only after all five listeners are attached.
        dialog.show();
    }


}
