/*
 * Deletes a list of files off the main thread while a non-cancelable progress dialog is shown, in
 * AsyncTask order: onPreExecute shows the dialog, doInBackground deletes each file and its
 * MediaStore video row, onProgressUpdate relabels the dialog, and onPostExecute dismisses it. When
 * all files are done it sends empty messages to the static refresh handlers of VideoFragment and
 * FolderFragment and to the caller's handler, then shows an interstitial ad.
 */
package com.talrera.freeplayer.videoplayer.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.talrera.freeplayer.videoplayer.InterstitialAds;
import com.talrera.freeplayer.videoplayer.fragment.FolderFragment;
import com.talrera.freeplayer.videoplayer.fragment.VideoFragment;

import java.io.File;
import java.util.ArrayList;

public class DeleteVideosTask extends AsyncTask<Void, Integer, Void> {

    private Activity activity;
    private ArrayList<File> files;
    private Handler handler;
    private ProgressDialog progressDialog;

    public DeleteVideosTask(Activity activity, ArrayList<File> files, Handler handler) {
        this.activity = activity;
        this.files = files;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        if (!activity.isFinishing() && progressDialog != null) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Deleting...");
            progressDialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        for (int i = 0; i < files.size(); i++) {

            File file = files.get(i);
            // The result of delete is not checked; the MediaStore removal below runs whether or
            // not the file went away.
            file.delete();

            Uri fileUri;
            // On Android N and later the notify URI comes from FileProvider with a fixed
            // authority; earlier versions use a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                fileUri = FileProvider.getUriForFile(activity, "com.talrera.freeplayer.videoplayer.provider", file);
            else
                fileUri = Uri.fromFile(file);

            // Any resolver error is swallowed so one failing row does not stop the remaining
            // files.
            try {
                activity.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{file.getPath()});
                activity.getContentResolver().notifyChange(fileUri, null);
            } catch (Exception e) {
            }
            // The index is zero-based, so the dialog reads "Deleting... 0" after the first file.
            publishProgress(i);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressDialog.setMessage("Deleting... " + values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        try {
            // Dismissed only while the activity is not finishing; any dismiss error is ignored.
            if (!activity.isFinishing() && progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            // One exception here skips the sends after it and the ad, since the whole block shares
            // one catch.
            VideoFragment.refreshHandler.sendMessage(new Message());
            FolderFragment.refreshHandler.sendMessage(new Message());
            handler.sendMessage(new Message());
            showInterstitialAd();

        }
        catch (Exception ignored){

        }
    }

    /**
     * Only shows an interstitial ad.
     */
    public void showInterstitialAd() {
        InterstitialAds.getInstance().showAd();

    }
}
