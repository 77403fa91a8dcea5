/*
 * Orders FileItem entries for listings; the raw compare casts both arguments, so passing anything
 * other than a FileItem throws ClassCastException.
 */
package com.mirivo.touch.files;

import java.util.Comparator;

public class FileComparator implements Comparator{

    @Override
    public int compare(Object left, Object right) {
        return compareItems((FileItem)left, (FileItem)right);
    }

    // Directories first, then by name ignoring case
    public int compareItems(FileItem lo, FileItem ro){
        boolean leftDir = lo.isDirectory();
        if(leftDir == ro.isDirectory())
            return lo.getName().compareToIgnoreCase(ro.getName());

        // The kinds differ here, so a directory on the left yields -1 and sorts first.
        return leftDir ? -1: 1;
    }
}
