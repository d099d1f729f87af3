/*
 * Shows one row per entry of a folder-name array, each with a fixed folder icon. Tapping a row
 * sends the owner's handler a Message whose what is 100 and whose obj is that folder name. Views
 * are filled in a Runnable posted to the current thread's looper, so each row is populated just
 * after binding returns.
 */
package com.talrera.freeplayer.videoplayer.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrera.freeplayer.videoplayer.R;

public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private String[] folderNames;
    private Handler handler;

    public FolderAdapter(Activity activity, String[] folderNames, Handler handler) {
        this.activity = activity;
        this.folderNames = folderNames;
        this.handler = handler;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // viewType is ignored; every row uses the same layout.
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because createHolder only builds FolderViewHolder.
        bindFolder((FolderViewHolder) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        // One row per array entry; there are no extra header or ad rows.
        return folderNames.length;
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {

        FolderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public FolderViewHolder createHolder(ViewGroup parent, int viewType) {

        return new FolderViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_folderlist, null));
    }

    public void bindFolder(final FolderViewHolder holder, final int position) {

        // new Handler() attaches to the binding thread's looper, and the Runnable runs after
        // onBindViewHolder has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                final ImageView folderThumb = holder.itemView.findViewById(R.id.folderThumb);
                final TextView folderName = holder.itemView.findViewById(R.id.folderName);
                final TextView totalVideo = holder.itemView.findViewById(R.id.totalVideo);
                final RelativeLayout folderLayout = holder.itemView.findViewById(R.id.folderLayout);


                // position is the final value captured at bind time, and both the label and the
                // click handler read that same index.
                folderName.setText(folderNames[position]);
                folderThumb.setImageResource(R.drawable.ic_folder);

                folderLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Message message = new Message();
                        // 100 marks a folder tap for the receiving handler; obj carries the tapped
                        // folder's name.
                        message.what = 100;
                        message.obj = folderNames[position];
                        handler.sendMessage(message);

                    }
                });
            }
        });
    }
}
