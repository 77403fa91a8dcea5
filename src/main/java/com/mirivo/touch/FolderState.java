/*
 * Holds one panel's persisted navigation state: its home and current history entries and whether
 * it shows folder content. It reads and writes this with Java serialization in an app-private
 * file.
 */
package com.mirivo.touch;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FolderState implements Serializable {
    public RecentHistory.HistoryEntry home;             //jump to
    public RecentHistory.HistoryEntry current;          //folder panel
    boolean inFolder = false;

    private FolderState() {
        current = home;
    }

    static FolderState load(Context context, String fileName) {
        FolderState state = null;
        // Any failure, such as a missing file on first start or an unreadable object, yields a
        // fresh state with no current entry.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            state = (FolderState) in.readObject();
        } catch (Exception e) {
            state = new FolderState();
        }
        return state;
    }

    public boolean save(Context context, String fileName) {
        boolean success = true;
        // MODE_PRIVATE replaces the file's contents. Errors are printed and reported as false.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }
}
