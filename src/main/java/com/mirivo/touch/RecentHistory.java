/*
 * Keeps up to five recently visited folders, newest first, each tagged with the panel it came
 * from. find restores saved scroll positions for an entry, pop feeds the fallback after a failed
 * load, and reopen sends an entry back to its own panel.
 */
package com.mirivo.touch;

import com.mirivo.touch.files.FileItem;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Recently visited folders of both panels
 */
class RecentHistory implements Serializable {
    /**
     * Index 0 is the newest entry; add keeps the list at five or fewer.
     */
    protected ArrayList<PanelHistoryEntry> entries = new ArrayList<PanelHistoryEntry>(6);

    /**
     * including current position of folder scroller
     */
    static class HistoryEntry implements Serializable {
        int posFile, posFolder;
        FileItem file;

        HistoryEntry(int inFile, int inFolder, FileItem item) {
            posFile = inFile;
            posFolder = inFolder;
            file = item;
        }

        HistoryEntry(FileItem item) {
            file = item;
        }

        /**
         * Base entries compare by file only, ignoring scroll positions.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof HistoryEntry ? ((HistoryEntry) o).file.equals(file) : false;
        }

        @Override
        public String toString() {
            return file.getName() + " posFile=" + posFile + " posFolder=" + posFolder;
        }
    }

    static class PanelHistoryEntry extends HistoryEntry {

        private boolean inLeftPanel;

        PanelHistoryEntry(FileItem item, int inFolder, FolderPanel panel, int inFile) {
            super(inFile, inFolder, item);
            // The side is fixed at creation by comparing against the activity's left panel
            // instance.
            inLeftPanel = FileManagerActivity.leftPanel == panel;
        }

        void reopen() {
            if (inLeftPanel)
                FileManagerActivity.leftPanel.open(this, false, true);
            else
                FileManagerActivity.rightPanel.open(this, false, true);
        }

        @Override
        public boolean equals(Object o) {
            boolean equal = false;
            if (o instanceof PanelHistoryEntry) {
                PanelHistoryEntry panelHistory = (PanelHistoryEntry) o;
                // Equal only when both entries belong to the same side and hold equal files, so
                // one folder can appear once for each panel.
                if (inLeftPanel == panelHistory.inLeftPanel) {
                    equal = file == panelHistory.file ? true : file.equals(panelHistory.file);
                }
            }
            return equal;
        }
    }

    /**
     * Prefers an entry from the same panel, then one from any panel, and returns current itself
     * when nothing matches.
     */
    public HistoryEntry find(HistoryEntry current, FolderPanel panel) {
        for (PanelHistoryEntry entry : entries) {
            if (entry.inLeftPanel == (FileManagerActivity.leftPanel == panel) && entry.file.equals(current.file))
                return entry;
        }
        for (PanelHistoryEntry entry : entries) {
            if (entry.file.equals(current.file))
                return entry;
        }
        return current;
    }

    void add(FileItem folder, int inFolder, FolderPanel panel, int inFile) {
        PanelHistoryEntry entry = new PanelHistoryEntry(folder, inFolder, panel, inFile);
        // indexOf uses PanelHistoryEntry.equals, so a repeat from the same panel is moved to the
        // front instead of being duplicated.
        int index = entries.indexOf(entry);
        if (index > -1) {
            entries.remove(index);
        } else {
            int size = entries.size();
            // Example: with five entries and a new folder, index 4 is dropped and the new entry is
            // inserted at 0, leaving five.
            if (size > 4) entries.remove(size - 1);
        }
        entries.add(0, entry);
    }

    boolean hasEntries() {
        return !entries.isEmpty();
    }

    /**
     * Removes and returns the newest entry; the list must not be empty, so callers check
     * hasEntries first.
     */
    PanelHistoryEntry pop() {
        PanelHistoryEntry entry = entries.get(0);
        entries.remove(0);
        return entry;
    }
}
