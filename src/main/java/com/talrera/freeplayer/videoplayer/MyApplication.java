package com.talrera.freeplayer.videoplayer;

import android.app.Application;

import com.talrera.freeplayer.videoplayer.models.VideoItem;

import java.util.ArrayList;

/**
 * The Application named in the manifest; holds the state that the screens share.
 */
public class MyApplication extends Application {
    /**
     * Videos chosen in the current selection.
     */
    public static ArrayList<VideoItem> selectedVideos = new ArrayList<>();
    /**
     * The list that PlayerActivity plays from.
     */
    public static ArrayList<VideoItem> videoList = new ArrayList<>();
    /**
     * True while a folder of the Folder tab is open.
     */
    public static boolean isFolderOpen = false;
    /**
     * True while a search filters the shown list.
     */
    public static boolean isSearching = false;
    /**
     * Set whenever MainActivity clears the selection; nothing reads it.
     */
    public static boolean selectionCleared = false;
}
