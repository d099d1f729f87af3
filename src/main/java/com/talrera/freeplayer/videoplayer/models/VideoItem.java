/*
 * Plain data holder for one list row, filled either by the full constructor or by setters after
 * the no-argument one. type tells a video row from an ad placeholder, and selected carries the
 * row's multi-selection state. Every other value is kept as given, as strings, with no parsing or
 * validation.
 */
package com.talrera.freeplayer.videoplayer.models;

/**
 * One row of a list: a video (type 1) or an ad placeholder (type 2).
 */
public class VideoItem {
    private String id;
    private String name;
    private String path;
    private String folder;
    private String dateTaken;
    private String duration;
    private String resolution;
    private String size;
    /**
     * Stays 0 after the no-argument constructor until setType is called; the full constructor sets
     * 1.
     */
    private int type;
    /**
     * Starts false; only setSelected changes it.
     */
    private boolean selected;

    public VideoItem() {
    }

    /**
     * folder, dateTaken and resolution can be set only here, since none has a setter. dateTaken
     * and resolution also have no getter.
     */
    public VideoItem(String id, String name, String path, String folder, String dateTaken,
                     String duration, String resolution, String size) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.folder = folder;
        this.dateTaken = dateTaken;
        this.duration = duration;
        this.resolution = resolution;
        this.size = size;
        this.type = 1;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFolder() {
        return folder;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
