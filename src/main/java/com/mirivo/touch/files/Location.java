package com.mirivo.touch.files;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.board.TaskQueue;
import com.mirivo.touch.FolderPanel.FileLoader;

import java.io.Serializable;

/**
 * Base for a storage location. The worker and the thumbnail queue are transient, so they are never
 * serialized and start out null again after deserialization.
 */
public abstract class Location implements Serializable {
    public String title;
    public boolean visible, selectable, writable, hidden;
    /**
     * Created on first use by getThumbnailQueue, including after deserialization.
     */
    private transient TaskQueue thumbnailQueue;

    public Location(int titleId) {
        this(FileManagerActivity.instance.getString(titleId));
    }

    public Location(String title) {
        this.title = title;
        visible = true;
        selectable = true;
        writable = true;
        hidden = false;
    }

    protected transient FileLoader worker;

    // Returns the running worker if it is the same as the given one, otherwise stops it and keeps the new one.
    public final FileLoader swapWorker(FileLoader loader) {
        FileLoader prev = null;
        // A finished worker is replaced without being interrupted. equals decides whether loader counts
        // as the running job.
        if(worker != null && worker.isAlive()) {
            if(worker.equals(loader))
                prev = worker;
            else {
                try {
                    worker.interrupt();
                } catch (Exception e) {}
                worker = loader;
            }
        }
        else
            worker = loader;
        // Non-null only when the running worker was kept and loader was not stored.
        return prev;
    }

    public abstract int getType();

    public void showNotice(final String text){
        // The notice opens the location's editor, a popup, so it runs on the UI thread; listings
        // that fail run on loader threads.
        FileManagerActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                new ServerListPopup(Location.this, text);
            }
        });
    }

    public abstract boolean isEditable();

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if(obj instanceof Location) {
            Location other = (Location)obj;
            // Two locations are equal when they have the same type and the same title.
            equal = getType() == other.getType() && other.title.equals(title);
        }
        return equal;
    }

    public String getTitle() {
        return title;
    }

    public TaskQueue getThumbnailQueue() {
        if(thumbnailQueue == null)
            thumbnailQueue = new TaskQueue();
        return thumbnailQueue;
    }

    public long getFreeSpace(){
        // By default there is no known free-space limit.
        return Long.MAX_VALUE;
    }

    public boolean isSupported() {
        return true;
    }
}
